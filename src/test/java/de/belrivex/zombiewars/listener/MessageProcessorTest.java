/*
 * Runs MessageProcessor without a device. The MessageSender records each sent string in sent and
 * ignores leaveGame, and receive feeds a message's wire form in as UTF-8 bytes. Each new processor
 * sends its own PickNumber, which lastNumber reads back, so a test can answer with a number above,
 * below or equal to it.
 */
package de.belrivex.zombiewars.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.listener.messages.MessageFactory;
import de.belrivex.zombiewars.listener.messages.PickNumber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The processor's host election and the moves of its state by the messages and the deck choice. */
public class MessageProcessorTest {
	private final List<String> sent = new ArrayList<String>();

	private MessageProcessor processor() {
		return new MessageProcessor(new MessageSender() {
			@Override
			public void sendToPlayers(String s) {
				sent.add(s);
			}

			@Override
			public void leaveGame() {
			}
		});
	}

	private int lastNumber() {
		// Parses the newest sent string; the cast fails if that string is not a PickNumber.
		return ((PickNumber) MessageFactory.createMessage(sent.get(sent.size() - 1))).getNumber();
	}

	private static void receive(MessageProcessor processor, Object message) {
		processor.receive(message.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theLowerNumberMakesTheOtherSideHostAndEqualNumbersDrawAgain() {
		MessageProcessor low = processor();
		receive(low, new PickNumber(lastNumber() + 1));
		assertFalse(low.isHost());
		MessageProcessor high = processor();
		receive(high, new PickNumber(lastNumber() - 1));
		assertTrue(high.isHost());
		MessageProcessor tie = processor();
		int before = sent.size();
		receive(tie, new PickNumber(lastNumber()));
		// A tie makes the processor draw again and send exactly one new number.
		assertEquals(before + 1, sent.size());
		// Answering the new number from below makes this processor host.
		receive(tie, new PickNumber(lastNumber() - 1));
		assertTrue(tie.isHost());
	}

	@Test
	public void theMatchStartsOnceBothSidesHaveChosenTheirDeckInEitherOrder() {
		// Creates the ZombieWars instance in which the processor stores the opponent, read back at
		// the end.
		new ZombieWars(null);
		HeroIntroduction intro = new HeroIntroduction("Rival", 1, 1, 1, 9L, null);
		MessageProcessor introFirst = processor();
		receive(introFirst, new PickNumber(lastNumber() + 1));
		receive(introFirst, intro);
		// Having the intro without a chosen deck is not enough to start.
		assertFalse(introFirst.canStart());
		introFirst.onSelectedDeck();
		assertTrue(introFirst.canStart());
		MessageProcessor deckFirst = processor();
		receive(deckFirst, new PickNumber(lastNumber() + 1));
		deckFirst.onSelectedDeck();
		assertFalse(deckFirst.canStart());
		receive(deckFirst, intro);
		assertTrue(deckFirst.canStart());
		assertEquals("Rival", ZombieWars.instance.getPvpOpponent().getName());
	}
}
