/*
 * Player settings held in public fields: music and sound volume default to 0.5, lives start at 5,
 * and login, tutorial and hero-selection values sit alongside them.
 */
package de.belrivex.zombiewars.pojo;

public class ZWSettings {
	public float musicVolume = 0.5f;
	public float soundVolume = 0.5f;
	public long lastLive = 0;
	public int plombium = 0;
	public int lives = 5;
	public int highestLevel;
	public String fbId = "";
	/**
	 * Starts at 3; fbId starts as an empty string, while username and password start as null.
	 */
	public int facebookReminder = 3;
	public long adFree = 0;
	public String username;
	public String password;
	public boolean signedin;
	public long lastHero = 0;
	public boolean showTutorial = false;
}
