/*
 * Public-field hero record: name, level, XP, portrait, upgrade points and a next-mission value.
 */
package de.belrivex.zombiewars.pojo;

public class Hero {
	public long id;
	public String name;
	public int level;
	public int xp;
	public int portrait;
	public int upgradePoints;
	public long nextMission;
}
