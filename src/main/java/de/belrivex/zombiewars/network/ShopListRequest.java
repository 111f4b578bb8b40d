/*
 * Posts only the session key and server to shop.php.
 */
package de.belrivex.zombiewars.network;

public class ShopListRequest extends SecuredRequest {
    public ShopListRequest(NetworkResponse listener) {
        super("shop.php", listener);
    }
}
