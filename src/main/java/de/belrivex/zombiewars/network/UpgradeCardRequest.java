/*
 * Blocking request that posts hero and card ids with action upgradeCard to hero.php, showing
 * progress meanwhile.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class UpgradeCardRequest extends BlockingRequest {
    public UpgradeCardRequest(AndroidLauncher context, String heroId, String cardId, NetworkResponse listener) {
        super(context, "hero.php", listener, "hero", heroId, "card", cardId, "action", "upgradeCard");
    }
}
