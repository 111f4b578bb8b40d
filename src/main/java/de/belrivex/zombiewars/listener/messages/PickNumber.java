/*
 * Carries the number that both players compare to elect the host.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.JsonValue;

public class PickNumber implements PvpMessage {

    private final String content;

    public PickNumber(int number) {
        super();
        this.content = Integer.toString(number);
    }

    public PickNumber(JsonValue jsonValue) {
        super();
        // The value is kept as text and parsed only when getNumber is called, where a non-numeric
        // value throws NumberFormatException.
        this.content = jsonValue.getString("v");
    }

    @Override
    public String toString() {
        // A number 42 is sent as {t:pm,v:42}.
        return "{t:pm,v:" + content + "}";
    }

    public int getNumber() {
        return Integer.parseInt(content);
    }


}
