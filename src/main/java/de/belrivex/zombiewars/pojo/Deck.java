/*
 * Deck record that holds its cards in a map keyed by each DeckCard's id.
 */
package de.belrivex.zombiewars.pojo;

import java.util.HashMap;
import java.util.Map;

public class Deck {
	public long id;
	public long hero;
	public String name;
	public int layout;
	public boolean basic;
	public boolean active;
	public boolean custom;
	public Map<Long, DeckCard> cards = new HashMap<Long, DeckCard>();
	/**
	 * Adding a DeckCard whose id is already present replaces the earlier entry instead of adding a
	 * second one.
	 */
	public void addCard(DeckCard card){
		cards.put(card.id, card);
	}
}
