/*
 * Blocking request that posts hero and deck ids with action upgradeDeck to hero.php, showing
 * progress meanwhile.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class UpgradeDeckRequest extends BlockingRequest {
    public UpgradeDeckRequest(AndroidLauncher context, String heroId, String deckId, NetworkResponse listener) {
        super(context, "hero.php", listener, "hero", heroId, "deck", deckId, "action", "upgradeDeck");
    }
}
