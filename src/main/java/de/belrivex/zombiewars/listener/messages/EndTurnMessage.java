/*
 * Marks the end of a turn; it carries no data, so both constructors ignore their input and the
 * wire form is fixed.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.utils.JsonValue;

public class EndTurnMessage implements PvpMessage {

    protected String t = "etm";

    public EndTurnMessage(JsonValue jsonValue) {

    }

    public EndTurnMessage() {

    }

    @Override
    public String toString() {
        return "{t:etm}";
    }

}
