/*
 * Outcome for one mission in BattleRewards.missionRes: whether it finished, how much was added,
 * which mission, and the hero's level-up and XP range.
 */
package de.belrivex.zombiewars.pojo;

public class MissionResult {
	public boolean missionFinished = false;
	public int missionAdded = 0;
	public long missionId = 0;
	
	public boolean heroLevelUp = false;
	public int heroXpStart = 0;
	/**
	 * Defaults to 0, unlike BattleRewards.xpMax, which defaults to 100.
	 */
	public int heroXpMax = 0;
}
