/*
 * Mission record with getters and setters: a type from the MISSION_ constants, level bounds, a
 * target amount and element, a reward given as a type and an amount, a done count, and XP. Types
 * 1-3 are the PvE variants and 4-6 the matching PvP ones.
 */
package de.belrivex.zombiewars.pojo;

public class Mission {
	public static final int MISSION_PVEDEALDMG = 1;
	public static final int MISSION_PVEUPGRADE = 2;
	public static final int MISSION_PVEKILLENEMY = 3;
	
	public static final int MISSION_PVPDEALDMG = 4;
	public static final int MISSION_PVPUPGRADE = 5;
	public static final int MISSION_PVPKILLENEMY = 6;
	
	/**
	 * Reward codes start at 100, so they cannot collide with the mission type codes 1-6.
	 */
	public static final int MISSIONREWARD_XP = 100;
	public static final int MISSIONREWARD_COIN = 101;
	public static final int MISSIONREWARD_CARD = 102;
	
	/**
	 * A boxed Long that stays null until setId is called, while the primitive fields start at 0.
	 */
	private Long id;
	protected int maxLevel;
	protected int minLevel;
	protected int missionAmount;
	protected int missionElement;
	protected int missionType;
	protected int rewardAmount;
	protected int rewardType;
	/**
	 * A plain int with no check against missionAmount, so callers must keep any bound themselves.
	 */
	protected int done;
	protected int xp;
	public int getDone() {
		return done;
	}
	public void setDone(int done) {
		this.done = done;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public int getMaxLevel() {
		return maxLevel;
	}
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}
	public int getMinLevel() {
		return minLevel;
	}
	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}
	public int getMissionAmount() {
		return missionAmount;
	}
	public void setMissionAmount(int missionAmount) {
		this.missionAmount = missionAmount;
	}
	public int getMissionElement() {
		return missionElement;
	}
	public void setMissionElement(int missionElement) {
		this.missionElement = missionElement;
	}
	public int getMissionType() {
		return missionType;
	}
	public void setMissionType(int missionType) {
		this.missionType = missionType;
	}
	public int getRewardAmount() {
		return rewardAmount;
	}
	public void setRewardAmount(int rewardAmount) {
		this.rewardAmount = rewardAmount;
	}
	public int getRewardType() {
		return rewardType;
	}
	public void setRewardType(int rewardType) {
		this.rewardType = rewardType;
	}
	public int getXp() {
		return xp;
	}
	public void setXp(int xp) {
		this.xp = xp;
	}
}
