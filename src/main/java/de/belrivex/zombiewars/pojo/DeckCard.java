/*
 * Pairs a card with an amount under its own id, the key Deck uses for its card map.
 */
package de.belrivex.zombiewars.pojo;

public class DeckCard {
	public long id;
	public int amount;
	public TcgeCard card;
}
