/*
 * Public-field campaign record whose names and descriptions are stored per language code in two
 * maps.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.Map;

public class Campaign {
	public long id;
	public int min;
	public int max;
	public long last;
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
	 * Returns null when lang has no entry; unlike TcgeCard and CardAttack, there is no English
	 * fallback.
	 */
	public String getName(String lang){
		return names.get(lang);
	}
	public String getDesc(String lang){
		return desc.get(lang);
	}
}
