/*
 * Describes one card being used on another. The ids and tcgeCard ids of source and target come
 * either from a parsed JsonValue or from two Card3D objects, and toString turns all fields, t
 * included, into JSON with libGDX Json.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.screens.utils3d.Card3D;

public class UseCard implements PvpMessage {
    protected String t = "uc";

    private long sourceId;

    private long sourceTcge;

    private long targetId;

    private long targetTcge;

    public UseCard(JsonValue value) {
        this.sourceId = value.getLong("sourceId");
        this.sourceTcge = value.getLong("sourceTcge");
        this.targetId = value.getLong("targetId");
        this.targetTcge = value.getLong("targetTcge");
    }

    public UseCard(Card3D source, Card3D target) {
        this.sourceId = source.getId();
        this.sourceTcge = source.tcgeCard.id;
        // A null target leaves targetId and targetTcge at 0, so the JSON then carries 0 for both.
        if(null != target) {
            this.targetId = target.getId();
            this.targetTcge = target.tcgeCard.id;
        }
    }

    public String toString() {
        return new Json().toJson(this);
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
}
