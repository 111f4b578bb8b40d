/*
 * Posts only the session key and server to player.php.
 */
package de.belrivex.zombiewars.network;

public class SyncPlayerRequest extends SecuredRequest {
    public SyncPlayerRequest(NetworkResponse listener) {
        super("player.php", listener);
    }
}
