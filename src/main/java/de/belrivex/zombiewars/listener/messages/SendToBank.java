/*
 * Carries one card move as a PvP message. One constructor reads it back from a parsed libGDX
 * JsonValue; the other fills it from a Card3D and three flags. toString uses libGDX Json to write
 * every instance field, t included, back out as JSON text.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class SendToBank implements PvpMessage {
    /**
     * Fixed for each message class; the JsonValue constructor never reads it, so it keeps this
     * value on both paths.
     */
    protected String t = "stb";

    private long gameid;

    private long tcge;

    private boolean support;

    private boolean att;

    private boolean hand;

    public SendToBank(JsonValue value) {
        this.gameid = value.getLong("gameid");
        this.tcge = value.getLong("tcge");
        this.support = value.getBoolean("support");
        this.att = value.getBoolean("att");
        this.hand = value.getBoolean("hand");
    }

    public SendToBank(Card3D card, boolean hand, boolean att, boolean support) {
        this.hand = hand;
        this.att = att;
        this.support = support;
        this.tcge = card.tcgeCard.id;
        this.gameid = card.getId();
    }

    public String toString() {
        return new Json().toJson(this);
    }

    public boolean isAtt() {
        return att;
    }

    public long getGameid() {
        return gameid;
    }

    public boolean isHand() {
        return hand;
    }

    public boolean isSupport() {
        return support;
    }

    public long getTcge() {
        return tcge;
    }
}
