/*
 * Defines one card attack: its numeric type, damage, animation, basic and special costs, and
 * per-language names and descriptions. The type constants sit in numeric blocks, and dealsDamage
 * and isSupport sort the stored attackType against those values. Name and description lookups fall
 * back to the "en" entry when the requested language is missing.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.Map;

public class CardAttack {
	public static final int CARDATTACK_SINGLEATTACK = 1;
	public static final int CARDATTACK_SINGLEATTACKSELFHURT = 2;
	public static final int CARDATTACK_MULTIATTACK = 3;
	public static final int CARDATTACK_MULTIATTACKSELFHURT = 4;
	public static final int CARDATTACK_ALLENEMYHIT = 5;
	public static final int CARDATTACK_ALLENEMYHITSELFHURT = 6;
	public static final int CARDATTACK_ALLUNITHIT = 7;
	
	public static final int CARDATTACK_SINGLEATTACKSTEALENERGY = 8;
	public static final int CARDATTACK_SINGLEATTACKREMOVEENERGY = 9;
	public static final int CARDATTACK_SINGLEATTACKSELFHEAL = 10;
	public static final int CARDATTACK_SELFHEAL = 11;
	public static final int CARDATTACK_SINGLEATTACKCONFUSE = 12;
	public static final int CARDATTACK_UNITHEAL = 13;
	public static final int CARDATTACK_ALLHEAL = 14;
	
	public static final int CARDATTACK_SELFPROTECT = 20;
	public static final int CARDATTACK_UNITPROTECT = 21;
	public static final int CARDATTACK_ALLPROTECT = 22;
	public static final int CARDATTACK_UNITENFORCE = 31;
	public static final int CARDATTACK_ALLENFORCE = 32;
	
	public static final int CARDATTACK_AUTOHURT = 100;
	public static final int CARDATTACK_AUTOHEAL = 101;
	
	/**
	 * 30 sits next to UNITENFORCE (31) and ALLENFORCE (32), yet dealsDamage treats it as a
	 * damaging attack, not as support.
	 */
	public static final int CARDATTACK_SINGLEATTACKSELFENFORCE = 30;
	public static final int CARDATTACK_SINGLEATTACKPARALYZE = 40;
	public static final int CARDATTACK_SINGLEATTACKSENDBANK = 50;
	public static final int CARDATTACK_SINGLEATTACKALLBANK = 52;
	public static final int CARDATTACK_SINGLEATTACKBLOCK = 70;
	
	/**
	 * PICKBASIC is 61 though it is declared after PICKENERGY (62), so compare against the
	 * constants, not their declaration order.
	 */
	public static final int CARDATTACK_PICKCARD = 60;
	public static final int CARDATTACK_PICKENERGY = 62;
	public static final int CARDATTACK_PICKBASIC = 61;
	
	/**
	 * A boxed Long, so it is null until setId is called.
	 */
	private Long id;
	protected int attackAnimation;
	protected int attackDmg;
	protected int attackType;
	protected int costBasic;
	protected int costSpecial;
	protected int costSpecialType;
	/**
	 * Defaults to false; nothing in this class derives it from costSpecial or attackType.
	 */
	protected boolean special = false;
	
	protected Map<String, String> names = new HashMap<String, String>();
	protected Map<String, String> desc = new HashMap<String, String>();

	public void setName(String lang, String name){
		names.put(lang, name);
	}
	public void setDesc(String lang, String cdesc){
		desc.put(lang, cdesc);
	}
	/**
	 * Tries lang first, then the "en" entry, and returns null if both are missing. Example:
	 * getName("de") on an attack with only an "en" name returns the English text.
	 */
	public String getName(String lang){
		String ret = names.get(lang);
		return ret == null ? names.get("en"):ret;
	}
	public String getDesc(String lang){
		String ret = desc.get(lang);
		return ret == null ? desc.get("en"):ret;
	}
	public int getAttackAnimation() {
		return attackAnimation;
	}
	public void setAttackAnimation(int attackAnimation) {
		this.attackAnimation = attackAnimation;
	}
	public int getAttackDmg() {
		return attackDmg;
	}
	public void setAttackDmg(int attackDmg) {
		this.attackDmg = attackDmg;
	}
	public int getAttackType() {
		return attackType;
	}
	public void setAttackType(int attackType) {
		this.attackType = attackType;
	}
	public int getCostBasic() {
		return costBasic;
	}
	public void setCostBasic(int costBasic) {
		this.costBasic = costBasic;
	}
	public int getCostSpecial() {
		return costSpecial;
	}
	public void setCostSpecial(int costSpecial) {
		this.costSpecial = costSpecial;
	}
	public int getCostSpecialType() {
		return costSpecialType;
	}
	public void setCostSpecialType(int costSpecialType) {
		this.costSpecialType = costSpecialType;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public boolean isSpecial() {
		return special;
	}
	public void setSpecial(boolean special) {
		this.special = special;
	}
	/**
	 * True for every type at or below 10, including 0 and negative values since only an upper
	 * bound is checked, and for 12, 30, 40, 50, 51 and 70. Example: SELFHEAL (11) gives false,
	 * SINGLEATTACKCONFUSE (12) gives true, and ALLUNITHIT (7) passes through the range check.
	 */
	public boolean dealsDamage(){
		int type = this.attackType;
		if(type <= CARDATTACK_SINGLEATTACKSELFHEAL)return true;
		if(type == CARDATTACK_SINGLEATTACKCONFUSE)return true;
		if(type == CARDATTACK_SINGLEATTACKSELFENFORCE)return true;
		if(type == CARDATTACK_SINGLEATTACKPARALYZE)return true;
		if(type == CARDATTACK_SINGLEATTACKSENDBANK)return true;
		// attack type 51 has no named constant
		if(type == 51)return true;
		if(type == CARDATTACK_SINGLEATTACKBLOCK)return true;
		return false;
	}
	/**
	 * True only for the six unit and all heal, protect and enforce types (13, 14, 21, 22, 31, 32).
	 * No type passes both this and dealsDamage, while some, such as SELFHEAL (11), SELFPROTECT
	 * (20), 60-62 and 100-101, pass neither.
	 */
	public boolean isSupport(){
		int type = this.attackType;
		if(type == CARDATTACK_UNITHEAL)return true;
		if(type == CARDATTACK_ALLHEAL)return true;
		if(type == CARDATTACK_UNITPROTECT)return true;
		if(type == CARDATTACK_ALLPROTECT)return true;
		if(type == CARDATTACK_UNITENFORCE)return true;
		if(type == CARDATTACK_ALLENFORCE)return true;
		return false;
	}
}
