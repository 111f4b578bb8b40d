/*
 * Blocking request that posts hero id, the deck as JSON text and action saveDeck to hero.php.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class SaveDeckRequest extends BlockingRequest {
    public SaveDeckRequest(AndroidLauncher context, String heroId, String json, NetworkResponse listener) {
        super(context, "hero.php", listener, "hero", heroId, "json", json, "action", "saveDeck");
    }
}
