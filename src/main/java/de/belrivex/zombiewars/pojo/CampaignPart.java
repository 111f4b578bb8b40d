/*
 * One campaign part: time, kill target, XP and coin payout, an optional card and deck, and names
 * and descriptions stored per language code.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.Map;

public class CampaignPart {
	public long id;
	public int minutes;
	public int neededKills;
	public int xp;
	public int coins;
	public long previous;
	public TcgeCard card;
	public Deck deck;
	public String image;
	
	protected Map<String, String> names = new HashMap<String, String>();
	protected Map<String, String> desc = new HashMap<String, String>();

	public void setName(String lang, String name){
		names.put(lang, name);
	}
	public void setDesc(String lang, String cdesc){
		desc.put(lang, cdesc);
	}
	/**
	 * Same lookup as Campaign: null when lang has no entry, with no fallback language.
	 */
	public String getName(String lang){
		return names.get(lang);
	}
	public String getDesc(String lang){
		return desc.get(lang);
	}
	
	
}
