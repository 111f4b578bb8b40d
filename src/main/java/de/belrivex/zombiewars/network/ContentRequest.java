/*
 * Blocking request that posts the client's timestamp to content.php while a progress dialog shows.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class ContentRequest extends BlockingRequest {
    public ContentRequest(AndroidLauncher launcher, String timestamp, NetworkResponse listener) {
        super(launcher, "content.php", listener, "timestamp", timestamp);
    }
}
