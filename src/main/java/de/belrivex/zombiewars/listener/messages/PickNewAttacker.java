/*
 * Announces the card chosen as the new attacker, identified by game id and card id, with three
 * flags for whether it came from hand, bank or support.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class PickNewAttacker implements PvpMessage {

    protected String t = "pna";

    private long gameid;

    private long tcge;

    private boolean support;

    private boolean bank;

    private boolean hand;

    /**
     * All five keys are required, the booleans included; a missing one throws and MessageFactory
     * returns null.
     */
    public PickNewAttacker(JsonValue jsonValue) {
        super();

        this.gameid = jsonValue.getLong("gameid");
        this.tcge = jsonValue.getLong("tcge");
        this.support = jsonValue.getBoolean("support");
        this.bank = jsonValue.getBoolean("bank");
        this.hand = jsonValue.getBoolean("hand");
    }

    /**
     * The flags are taken in the order hand, bank, support, which differs from the field order.
     */
    public PickNewAttacker(Card3D card, boolean hand, boolean bank, boolean support) {
        super();

        this.hand = hand;
        this.bank = bank;
        this.support = support;
        this.tcge = card.tcgeCard.id;
        this.gameid = card.getId();
    }

    @Override
    public String toString() {
        return new Json().toJson(this);
    }

    public boolean isBank() {
        return bank;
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
