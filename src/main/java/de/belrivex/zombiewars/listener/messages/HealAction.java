/*
 * Heal message naming the amount plus the source and target cards, each by game id and card id. It
 * is built locally from Card3D objects or rebuilt from received JSON.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class HealAction implements PvpMessage {

    protected String t = "ha";

    private long sourceId;

    private long sourceTcge;

    private long targetId;

    private long targetTcge;

    private int amount;

    public HealAction(int amount, Card3D source, Card3D target) {
        super();

        this.amount = amount;
        this.sourceId = source.getId();
        this.sourceTcge = source.tcgeCard.id;

        // Without a target, both target ids stay 0.
        if (target != null) {
            this.targetId = target.getId();
            this.targetTcge = target.tcgeCard.id;
        }

    }

    /**
     * All five keys are required; getLong or getInt throws on a missing one, which makes
     * MessageFactory return null.
     */
    public HealAction(JsonValue jsonValue) {
        this.sourceId = jsonValue.getLong("sourceId");
        this.sourceTcge = jsonValue.getLong("sourceTcge");
        this.targetId = jsonValue.getLong("targetId");
        this.targetTcge = jsonValue.getLong("targetTcge");
        this.amount = jsonValue.getInt("amount");
    }

    @Override
    public String toString() {
        // libGDX Json writes the fields by reflection, including t, which MessageFactory uses to
        // pick this class.
        return new Json().toJson(this);
    }

    public int getAmount() {
        return amount;
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public long getSourceTcge() {
        return this.sourceTcge;
    }

    public long getTargetId() {
        return this.targetId;
    }

    public long getTargetTcge() {
        return this.targetTcge;
    }

}
