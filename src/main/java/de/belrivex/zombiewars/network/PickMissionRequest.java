/*
 * Blocking request that posts hero id with action pick to missions.php, showing progress on the
 * given context.
 */
package de.belrivex.zombiewars.network;

import de.belrivex.zombiewars.AndroidLauncher;

public class PickMissionRequest extends BlockingRequest {
    public PickMissionRequest(AndroidLauncher context, Long heroId, NetworkResponse listener) {
        super(context, "missions.php", listener, "hero", heroId.toString(), "action", "pick");
    }
}
