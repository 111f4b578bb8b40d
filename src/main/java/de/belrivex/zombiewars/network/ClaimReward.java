/*
 * Posts hero id, JSON text and action claim to hero.php.
 */
package de.belrivex.zombiewars.network;

public class ClaimReward extends SecuredRequest {
    public ClaimReward(String heroId, String json, NetworkResponse listener) {
        super("hero.php", listener, "hero", heroId, "json", json, "action", "claim");
    }
}
