/*
 * Shop entry with a group, a price, and deck, card and pack ids; ids that are never set stay 0.
 */
package de.belrivex.zombiewars.pojo;

public class ShopItem {
	public long id;
	public String group;
	public long deck;
	public long card;
	public long pack;
	public int price;
}
