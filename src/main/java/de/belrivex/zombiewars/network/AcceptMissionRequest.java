/*
 * Posts hero id, mission id and action accept to missions.php; null ids throw on toString.
 */
package de.belrivex.zombiewars.network;

public class AcceptMissionRequest extends SecuredRequest {
    public AcceptMissionRequest(Long heroId, Long missionId, NetworkResponse listener) {
        super("missions.php", listener, "hero", heroId.toString(), "mission", missionId.toString(), "action", "accept");
    }
}
