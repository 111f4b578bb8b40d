/*
 * Pack record with names and descriptions per language; createInventory turns it into an
 * InventoryPack that carries an amount.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.Map;

public class Pack {
	public long id;
	public String image;
	
	protected Map<String, String> names = new HashMap<String, String>();
	protected Map<String, String> desc = new HashMap<String, String>();

	public void setName(String lang, String name){
		names.put(lang, name);
	}
	public void setDesc(String lang, String cdesc){
		desc.put(lang, cdesc);
	}
	public String getName(String lang){
		return names.get(lang);
	}
	public String getDesc(String lang){
		return desc.get(lang);
	}
	/**
	 * Copies id and image but shares the names and desc maps by reference. A later setName or
	 * setDesc on either the pack or the inventory copy therefore changes both. The amount is
	 * stored as given, with no range check.
	 */
	public InventoryPack createInventory(int amount){
		InventoryPack ret = new InventoryPack();
		ret.id = id;
		ret.image = image;
		ret.names = names;
		ret.desc = desc;
		ret.amount = amount;
		return ret;
	}
}
