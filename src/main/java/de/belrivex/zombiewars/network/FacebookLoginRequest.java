/*
 * Login variant that sends username, timestamp, challenge, fbid, email and action fb to login.php
 * through LoginRequest's body constructor, and keeps the challenge in a public field for the
 * listener.
 */
package de.belrivex.zombiewars.network;

public class FacebookLoginRequest extends LoginRequest {
    public String challenge;

    public FacebookLoginRequest(
            String username,
            String timestamp,
            String challenge,
            String fbid,
            String email,
            NetworkResponse listener
    ) {
        super(
                createJO(
                        "username", username,
                        "timestamp", timestamp,
                        "challenge", challenge,
                        "fbid", fbid,
                        "email", email,
                        "action", "fb"
                ),
                listener
        );
        this.challenge = challenge;
    }
}
