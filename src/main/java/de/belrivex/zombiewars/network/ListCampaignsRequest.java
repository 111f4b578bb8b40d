/*
 * Posts hero id with action list to campaigns.php; a null heroId throws.
 */
package de.belrivex.zombiewars.network;

public class ListCampaignsRequest extends SecuredRequest {
    public ListCampaignsRequest(Long heroId, NetworkResponse listener) {
        super("campaigns.php", listener, "hero", heroId.toString(), "action", "list");
    }
}
