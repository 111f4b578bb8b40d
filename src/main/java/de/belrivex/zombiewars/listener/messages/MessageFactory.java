/*
 * Turns received JSON text into the matching PvpMessage by reading the key t and calling that
 * class's JSON constructor. An unknown t value returns null without logging. A missing t or a
 * constructor failure is logged and also returns null.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class MessageFactory {

    /**
     * One reader is shared by every call.
     */
    protected static JsonReader reader = new JsonReader();

    public static PvpMessage createMessage(String jsonText) {
        // Parsing happens outside the try, so malformed text throws to the caller instead of
        // returning null.
        JsonValue v = reader.parse(jsonText);

        try {
            if ("pm".equals(v.getString("t"))) {
                return new PickNumber(v);
            } else if ("hi".equals(v.getString("t"))) {
                return new HeroIntroduction(v);
            } else if ("pna".equals(v.getString("t"))) {
                return new PickNewAttacker(v);
            } else if ("stb".equals(v.getString("t"))) {
                return new SendToBank(v);
            } else if ("sts".equals(v.getString("t"))) {
                return new SendToSupport(v);
            } else if ("etm".equals(v.getString("t"))) {
                return new EndTurnMessage(v);
            } else if ("pcm".equals(v.getString("t"))) {
                return new PickedCardMessage(v);
            } else if ("uc".equals(v.getString("t"))) {
                return new UseCard(v);
            } else if ("ha".equals(v.getString("t"))) {
                return new HealAction(v);
            } else if ("pa".equals(v.getString("t"))) {
                return new PerformAction(v);
            } else if ("rm".equals(v.getString("t"))) {
                return new RetreatMessage(v);
            }
        } catch (Exception e) {
            Gdx.app.log("ZombieWars", "Received invalid message:" + jsonText);
            return null;
        }

        return null;
    }

}
