/*
 * Posts the caller-chosen action name to ranking.php, along with the session key and server.
 */
package de.belrivex.zombiewars.network;

public class RankingRequest extends SecuredRequest {
    public RankingRequest(String actionName, NetworkResponse listener) {
        super("ranking.php",
                listener,
                "action", actionName
        );
    }
}
