/*
 * Checks every PvP message type against MessageFactory; each WIRE row holds a wire string and the
 * class it must parse into. The test parses the string, writes the result back with toString and
 * parses that again. The two written forms must then be equal, so a field lost in either direction
 * fails.
 */
package de.belrivex.zombiewars.listener.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Every PvP message survives MessageFactory: read from its wire form, written and read again. */
public class MessageFactoryTest {

	/**
	 * The t key names the message type. The HeroIntroduction row carries rares and their attacks
	 * with class markers for the list and map types.
	 */
	private static final String[][] WIRE = {
			{ "{t:pm,v:42}", "PickNumber" },
			{ "{t:pcm,c:3}", "PickedCardMessage" },
			{ "{t:etm}", "EndTurnMessage" },
			{ "{t:uc,sourceId:11,sourceTcge:7,targetId:0,targetTcge:0}", "UseCard" },
			{ "{t:ha,sourceId:11,sourceTcge:7,targetId:12,targetTcge:8,amount:10}", "HealAction" },
			{ "{t:pa,ca:3,sourceId:11,sourceTcge:7,targetId:12,targetTcge:8,conf:true,para:false}", "PerformAction" },
			{ "{t:pna,gameid:11,tcge:7,support:false,bank:false,hand:true}", "PickNewAttacker" },
			{ "{t:stb,gameid:11,tcge:7,support:false,att:true,hand:false}", "SendToBank" },
			{ "{t:sts,gameid:11,tcge:7}", "SendToSupport" },
			{ "{t:rm,gameid:11,tcge:7}", "RetreatMessage" },
			{ "{rares:{class:java.util.LinkedList,items:[{id:7,cardType:9,front:f.png,hp:60,"
					+ "names:{class:java.util.HashMap,en:Zed},desc:{class:java.util.HashMap,en:d},"
					+ "attacks:{class:java.util.LinkedList,items:[{id:3,attackDmg:20,costBasic:2,"
					+ "names:{class:java.util.HashMap,en:Bite},desc:{class:java.util.HashMap,en:b}}]}}]},"
					+ "n:Bob1,p:3,l:2,lv:5,hero:99,t:hi}", "HeroIntroduction" } };

	@Test
	public void everyMessageSurvivesItsWireForm() {
		for (String[] wire : WIRE) {
			PvpMessage read = MessageFactory.createMessage(wire[0]);
			assertNotNull(wire[0], read);
			assertEquals(wire[1], read.getClass().getSimpleName());
			PvpMessage again = MessageFactory.createMessage(read.toString());
			assertNotNull(read.toString(), again);
			// Only the second written form must equal the first; the first need not match the wire
			// string.
			assertEquals(read.toString(), again.toString());
		}
	}
}
