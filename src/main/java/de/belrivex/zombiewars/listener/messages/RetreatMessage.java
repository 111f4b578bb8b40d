/*
 * Announces that a card retreats, naming it by game id and card id.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class RetreatMessage implements PvpMessage {

    protected String t = "rm";

    private long gameid;

    private long tcge;

    /**
     * Both keys are required; a missing one throws and MessageFactory returns null.
     */
    public RetreatMessage(JsonValue jsonValue) {
        this.gameid = jsonValue.getLong("gameid");
        this.tcge = jsonValue.getLong("tcge");
    }

    public RetreatMessage(Card3D card) {
        this.tcge = card.tcgeCard.id;
        this.gameid = card.getId();
    }

    @Override
    public String toString() {
        // libGDX Json also writes t, which MessageFactory maps back to this class.
        return new Json().toJson(this);
    }

    public long getGameid() {
        return this.gameid;
    }

    public long getTcge() {
        return tcge;
    }
}
