/*
 * Public-field holder for one battle's payout: hero XP, level-up flag, coins, a card id, and one
 * MissionResult per mission.
 */
package de.belrivex.zombiewars.pojo;

import java.util.LinkedList;
import java.util.List;

public class BattleRewards {
	public int heroXP = 0;
	public boolean heroLevelUp = false;
	public int coins = 0;
	public long card = 0;
	public List<MissionResult> missionRes = new LinkedList<MissionResult>();
	public int xpStart = 0;
	/**
	 * The XP bar range defaults to 0 of 100.
	 */
	public int xpMax = 100;
}
