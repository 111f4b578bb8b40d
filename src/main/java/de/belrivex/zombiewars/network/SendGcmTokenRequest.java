/*
 * Posts the registration token as token, with action gcm, to player.php.
 */
package de.belrivex.zombiewars.network;

public class SendGcmTokenRequest extends SecuredRequest {
    public SendGcmTokenRequest(String registrationToken, NetworkResponse listener) {
        super("player.php", listener, "action", "gcm", "token", registrationToken);
    }
}
