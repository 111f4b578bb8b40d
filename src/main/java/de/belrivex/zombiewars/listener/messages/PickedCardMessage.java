/*
 * Sends a count of picked cards. The key c is required when the message is parsed, and a count of
 * 3 is sent as {t:pcm,c:3}.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.JsonValue;

public class PickedCardMessage implements PvpMessage {

    private Integer count;

    public PickedCardMessage(JsonValue jsonValue) {
        this.count = jsonValue.getInt("c");
    }

    public PickedCardMessage(Integer count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "{t:pcm,c:" + count + "}";
    }

    public Integer getCount() {
        return count;
    }
}
