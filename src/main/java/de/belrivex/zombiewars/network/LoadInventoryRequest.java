/*
 * Posts hero id with action load to inventory.php; heroId must be non-null.
 */
package de.belrivex.zombiewars.network;

public class LoadInventoryRequest extends SecuredRequest {
    public LoadInventoryRequest(Long heroId, NetworkResponse listener) {
        super("inventory.php", listener, "hero", heroId.toString(),
                "action", "load");
    }
}
