/*
 * Works like SendToBank with only two values, the card's game id and its tcgeCard id, read from a
 * JsonValue or a Card3D and written back by toString through libGDX Json.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class SendToSupport implements PvpMessage {
    protected String t = "sts";

    private long gameid;

    private long tcge;

    public SendToSupport(JsonValue value) {
        this.gameid = value.getLong("gameid");
        this.tcge = value.getLong("tcge");
    }

    public SendToSupport(Card3D card) {
        this.tcge = card.tcgeCard.id;
        this.gameid = card.getId();

    }

    public String toString() {
        return new Json().toJson(this);
    }

    public long getGameid() {
        return gameid;
    }

    public long getTcge() {
        return tcge;
    }
}
