/*
 * Posts action play to campaigns.php, with the given JSON object sent as a string under j.
 */
package de.belrivex.zombiewars.network;

import org.json.JSONObject;

public class PlayCampaignRequest extends SecuredRequest {
    public PlayCampaignRequest(JSONObject json, NetworkResponse listener) {
        super("campaigns.php", listener, "action", "play", "j", json.toString());
    }
}
