/*
 * Same as PlayCampaignRequest but with action pvp; the JSON travels as text under j.
 */
package de.belrivex.zombiewars.network;

import org.json.JSONObject;

public class PlayPvpRequest extends SecuredRequest {
    public PlayPvpRequest(JSONObject json, NetworkResponse listener) {
        super("campaigns.php", listener, "action", "pvp", "j", json.toString());
    }
}
