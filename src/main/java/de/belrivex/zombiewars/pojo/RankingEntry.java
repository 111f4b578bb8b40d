/*
 * One ranking row: hero id, hero name and a boxed value, each null until set.
 */
package de.belrivex.zombiewars.pojo;

public class RankingEntry {
	public Long heroId;
	public String heroName;
	public Integer value;
}
