/*
 * A Pack plus an amount, built by Pack.createInventory; the amount defaults to 0.
 */
package de.belrivex.zombiewars.pojo;

public class InventoryPack extends Pack {
	public int amount = 0;
}
