/*
 * Attack message naming the source card, the target card and the attack by id, plus two flags,
 * conf and para. It is built from local Card3D and CardAttack objects or rebuilt from received
 * JSON.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class PerformAction implements PvpMessage {

    protected String t = "pa";

    private long ca;

    private long sourceId;

    private long sourceTcge;

    private long targetId;

    private long targetTcge;

    private boolean conf;

    private boolean para;

    /**
     * conf and para default to false when absent. The source, target and ca keys are required and
     * throw when missing, which makes MessageFactory return null.
     */
    public PerformAction(JsonValue jsonValue) {
        this.sourceId = jsonValue.getLong("sourceId");
        this.sourceTcge = jsonValue.getLong("sourceTcge");
        this.targetId = jsonValue.getLong("targetId");
        this.targetTcge = jsonValue.getLong("targetTcge");
        this.conf = jsonValue.getBoolean("conf", false);
        this.para = jsonValue.getBoolean("para", false);
        this.ca = jsonValue.getLong("ca");
    }

    public PerformAction(Card3D source, CardAttack attack, Card3D target, boolean conf, boolean para) {
        this.sourceId = source.getId();
        this.sourceTcge = source.tcgeCard.id;

        // A null target leaves targetId and targetTcge at 0.
        if (target != null) {
            targetId = target.getId();
            targetTcge = target.tcgeCard.id;
        }

        // Only the attack's id is stored and sent, not the attack itself.
        ca = attack.getId();

        this.para = para;
        this.conf = conf;
    }

    @Override
    public String toString() {
        // Written by libGDX Json reflection, so the field names here are the JSON keys the other
        // constructor reads.
        return new Json().toJson(this);
    }

    public long getCa() {
        return ca;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getSourceTcge() {
        return sourceTcge;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getTargetTcge() {
        return targetTcge;
    }

    public boolean isConf() {
        return conf;
    }

    public boolean isPara() {
        return para;
    }
}
