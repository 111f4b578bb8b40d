/*
 * Posts hero, inventory id and action use to inventory.php, with a millisecond timestamp taken at
 * construction.
 */
package de.belrivex.zombiewars.network;

public class UseItemRequest extends SecuredRequest {
    public UseItemRequest(Long heroid, Long id, NetworkResponse listener) {
        super("inventory.php", listener, "hero", heroid.toString(),
                "invid", id.toString(), "action", "use", "timestamp", Long.toString(System.currentTimeMillis()));
    }
}
