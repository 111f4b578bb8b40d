/*
 * Posts the given JSON text under key json to postBuy.php.
 */
package de.belrivex.zombiewars.network;

public class SendJsonRequest extends SecuredRequest {
    public SendJsonRequest(String jsonData, NetworkResponse listener) {
        super("postBuy.php", listener, "json", jsonData);
    }
}
