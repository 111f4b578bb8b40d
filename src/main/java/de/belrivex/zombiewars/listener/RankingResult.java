/*
 * Subclasses implement received to act on the rankings stored in result.
 */
package de.belrivex.zombiewars.listener;

import de.belrivex.zombiewars.pojo.RankingEntry;

import java.util.List;

public abstract class RankingResult {
    public List<RankingEntry> result;
    public abstract void received();
}
