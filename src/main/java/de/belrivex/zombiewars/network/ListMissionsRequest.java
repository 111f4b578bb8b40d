/*
 * Blocking request that posts hero id and action list to missions.php, showing progress on
 * AndroidLauncher.instance.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class ListMissionsRequest extends BlockingRequest {
    public ListMissionsRequest(Long heroId, NetworkResponse listener) {
        super(AndroidLauncher.instance, "missions.php", listener, "hero", heroId.toString(), "action", "list");
    }
}
