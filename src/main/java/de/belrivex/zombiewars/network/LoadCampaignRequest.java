/*
 * Posts the campaign id as camp with action load to campaigns.php.
 */
package de.belrivex.zombiewars.network;

public class LoadCampaignRequest extends SecuredRequest {
    public LoadCampaignRequest(Long campId, NetworkResponse listener) {
        super("campaigns.php", listener, "camp", campId.toString(), "action", "load");
    }
}
