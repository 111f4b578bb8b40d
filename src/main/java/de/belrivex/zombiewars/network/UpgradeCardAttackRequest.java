/*
 * Blocking request that posts hero, card, attack, what and to, with action upgradeAttack, to
 * hero.php, showing progress on the given context.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class UpgradeCardAttackRequest extends BlockingRequest {
    public UpgradeCardAttackRequest(AndroidLauncher context, String heroId, String cardId, String attack, String what, String to, NetworkResponse listener) {
        super(context, "hero.php", listener, "hero", heroId, "card", cardId, "attack", attack, "what", what, "to", to, "action", "upgradeAttack");
    }
}
