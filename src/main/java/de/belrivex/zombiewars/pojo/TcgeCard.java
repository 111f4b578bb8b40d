/*
 * Card definition: element, card type and subtype codes, hp, weakness, resistence and withdraw
 * values, front and back images, per-language text and an ordered list of attacks. Name and
 * description lookups fall back to the "en" entry, and isSupporter checks each attack with
 * CardAttack.isSupport.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TcgeCard {
	public static final int ELEMENT_NONE = 0;
	public static final int ELEMENT_MEAT = 1;
	public static final int ELEMENT_BLOOD = 2;
	public static final int ELEMENT_PSYCHO = 3;
	public static final int ELEMENT_CYBORG = 4;
	public static final int ELEMENT_MANKIND = 5;
	public static final int ELEMENT_GHOST = 6;
	
	public static final int CARDTYPE_HERO = 1;
	public static final int CARDTYPE_HEROLV2 = 2;
	public static final int CARDTYPE_HEROLV3 = 3;
	public static final int CARDTYPE_RAREHERO = 9;
	public static final int CARDTYPE_BASIC_ENERGY = 20;
	public static final int CARDTYPE_BASIC_2XENERGY = 30;
	public static final int CARDTYPE_TRAINER = 40;
	public static final int CARDTYPE_SPECIAL = 50;
	public static final int CARDTYPE_STADIUM = 60;
	public static final int CARDTYPE_TROOPUPGRADE = 70;
	
	/**
	 * Each subtype value sits just above the card type it follows: 41-45 after TRAINER (40), 51-58
	 * after SPECIAL (50), and 71-72 after TROOPUPGRADE (70).
	 */
	public static final int CARDSUBTYPE_REVIVE = 41;
	public static final int CARDSUBTYPE_HEAL60 = 42;
	public static final int CARDSUBTYPE_FIND2ENERGY = 43;
	public static final int CARDSUBTYPE_REVIVE2ENERGY = 44;
	public static final int CARDSUBTYPE_REVIVE2TRAINER = 45;
	public static final int CARDSUBTYPE_HEAL30 = 51;
	public static final int CARDSUBTYPE_FINDBASICTROOP = 52;
	public static final int CARDSUBTYPE_FINDANYTROOP = 53;
	public static final int CARDSUBTYPE_PICK2CARDS = 54;
	public static final int CARDSUBTYPE_CHANGECARDS = 55;
	public static final int CARDSUBTYPE_HEAL10MULTI = 56;
	public static final int CARDSUBTYPE_PICKSPECIAL = 57;
	public static final int CARDSUBTYPE_PICKTRAINER = 58;
	public static final int CARDSUBTYPE_ADD20DEFENSE = 72;
	public static final int CARDSUBTYPE_ADD20POWER = 71;
	
	public long id;
	public long upgradesTo;
	public long comesFrom;
	public long hero;
	public int element;
	public int cardType;
	public int cardSubType;
	public String front;
	public String back;
	public int hp;
	public int weakness;
	public int resistence;
	public int withdraw;
	
	protected Map<String, String> names = new HashMap<String, String>();
	protected Map<String, String> desc = new HashMap<String, String>();
	
	/**
	 * A LinkedList keeps attacks in insertion order and accepts the same CardAttack more than
	 * once.
	 */
	protected List<CardAttack> attacks = new LinkedList<CardAttack>();
	
	public void setName(String lang, String name){
		names.put(lang, name);
	}
	public void setDesc(String lang, String cdesc){
		desc.put(lang, cdesc);
	}
	/**
	 * Returns the "en" entry when lang is missing, and null if neither exists.
	 */
	public String getName(String lang){
		String ret = names.get(lang);
		return ret == null ? names.get("en"):ret;
	}
	public String getDesc(String lang){
		String ret = desc.get(lang);
		return ret == null ? desc.get("en"):ret;
	}
	/**
	 * Returns the live list rather than a copy, so changes made through it alter this card's
	 * attacks.
	 */
	public List<CardAttack> getAttacks(){
		return attacks;
	}
	public void addAttack(CardAttack a){
		attacks.add(a);
	}
	/**
	 * Returns true at the first support attack, and false for a card with no attacks. Example:
	 * attacks of types 1 and 21 give true through the second one.
	 */
	public boolean isSupporter(){
		for(CardAttack ca : getAttacks()){
			if(ca.isSupport())return true;
		}
		return false;
	}
}
