/*
 * Posts a body holding only the session key and server to ping.php.
 */
package de.belrivex.zombiewars.network;

public class PingRequest extends SecuredRequest {
    public PingRequest(NetworkResponse listener) {
        super("ping.php", listener);
    }
}
