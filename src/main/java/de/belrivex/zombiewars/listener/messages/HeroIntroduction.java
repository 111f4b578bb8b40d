/*
 * Carries a player's profile to the opponent: name, portrait, level, layout, hero id, and a list
 * of rare cards with their attacks. One constructor builds the message from local values, and the
 * other rebuilds it from the JSON that toString produces. MessageProcessor treats its arrival as
 * one of the two steps needed before a match can start.
 */
package de.belrivex.zombiewars.listener.messages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.util.LinkedList;
import java.util.List;

public class HeroIntroduction implements PvpMessage {

    /**
     * Starts empty, and the JSON constructor leaves it empty when the key rares is absent.
     */
    protected List<TcgeCard> rares = new LinkedList<>();

    /**
     * Fields n, p, l, lv and hero hold the name, portrait, layout, level and hero values passed to
     * the local constructor.
     */
    protected String n;

    protected int p;

    protected int l;

    protected int lv;

    protected long hero;

    protected String t = "hi";

    /**
     * n, p, l, lv and hero are required; a missing one throws out of the constructor and
     * MessageFactory returns null. Rare cards are optional and are parsed under their own catch.
     */
    public HeroIntroduction(JsonValue jsonValue) {
        super();

        this.n = jsonValue.getString("n");
        this.p = jsonValue.getInt("p");
        this.l = jsonValue.getInt("l");
        this.lv = jsonValue.getInt("lv");
        this.hero = jsonValue.getLong("hero");

        try {
            if (jsonValue.has("rares")) {
            // Expects rares.items as an array of cards. A card is added only after it parses
            // fully, so a failure keeps the earlier cards and drops the failing one and all after
            // it. If the third of five cards lacks front, rares holds two cards and the message is
            // still delivered.
            for (int i = 0; i < jsonValue.get("rares").get("items").size; i++) {
                TcgeCard card = new TcgeCard();
                JsonValue jv = jsonValue.get("rares").get("items").get(i);
                card.id = jv.getLong("id");
                // id, cardType and front are required; the other card fields fall back to 0, and
                // back falls back to null.
                card.cardType = jv.getInt("cardType");
                card.back = jv.getString("back", null);
                card.front = jv.getString("front");
                card.cardSubType = jv.getInt("cardSubType", 0);
                card.comesFrom = jv.getInt("comesFrom", 0);
                card.element = jv.getInt("element", 0);
                card.hp = jv.getInt("hp", 0);
                card.resistence = jv.getInt("resistence", 0);
                card.weakness = jv.getInt("weakness", 0);
                card.withdraw = jv.getInt("withdraw", 0);
                card.upgradesTo = jv.getInt("upgradesTo", 0);

                // Each child's key becomes the name key and its text becomes the value. An entry
                // keyed class is skipped so it is not stored as a name. A card without names, desc
                // or attacks fails here.
                JsonValue names = jv.get("names");
                for (int j = 0; j < names.size; j++) {
                    String name = names.get(j).name;
                    String val = names.get(j).asString();
                    if (!"class".equals(name)) {
                        card.setName(name, val);
                    }
                }

                JsonValue desc = jv.get("desc");
                for (int j = 0; j < desc.size; j++) {
                    String name = desc.get(j).name;
                    String val = desc.get(j).asString();
                    if (!"class".equals(name)) {
                        card.setDesc(name, val);
                    }
                }

                for (int j = 0; j < jv.get("attacks").get("items").size; j++) {
                    JsonValue jv2 = jv.get("attacks").get("items").get(j);
                    CardAttack ca = new CardAttack();
                    ca.setAttackAnimation(jv2.getInt("attackAnimation", 0));
                    ca.setAttackDmg(jv2.getInt("attackDmg", 0));
                    ca.setAttackType(jv2.getInt("attackType", 0));
                    // costBasic and id are required for each attack; the other attack values
                    // default to 0.
                    ca.setCostBasic(jv2.getInt("costBasic"));
                    ca.setCostSpecialType(jv2.getInt("costSpecialType", 0));
                    ca.setCostSpecial(jv2.getInt("costSpecial", 0));
                    ca.setId(jv2.getLong("id"));

                    JsonValue names2 = jv2.get("names");
                    for (int k = 0; k < names2.size; k++) {
                        String name = names2.get(k).name;
                        String val = names2.get(k).asString();
                        if (!"class".equals(name)) {
                            ca.setName(name, val);
                        }
                    }

                    JsonValue desc2 = jv2.get("desc");
                    for (int k = 0; k < desc2.size; k++) {
                        String name = desc2.get(k).name;
                        String val = desc2.get(k).asString();
                        if (!"class".equals(name)) {
                            ca.setDesc(name, val);
                        }
                    }

                    card.addAttack(ca);
                }

                this.rares.add(card);
            }
            }
        } catch (Exception e) {
            Gdx.app.log("ZombieWars", e.getMessage(), e);
        }
    }

    public HeroIntroduction(String name, int portrait, int level, int layout, long hero,
            List<TcgeCard> rares) {
        super();

        this.n = name;
        this.p = portrait;
        this.lv = level;
        this.l = layout;
        this.hero = hero;

        // The caller's cards are copied into this message's own list, so later changes to the
        // caller's list do not affect it; a null list gives an empty one.
        this.rares.clear();
        if (rares != null) {
            this.rares.addAll(rares);
        }
    }

    @Override
    public String toString() {
        // This string is the wire form sent to the opponent. Fields at their default value are
        // written too, since the parse needs them.
        Json json = new Json();
        json.setUsePrototypes(false);
        String msg = json.toJson(this);

        if (ZombieWars.doDebug) {
            Gdx.app.log("ZombieWars", "Sending introduction " + msg);
        }

        return msg;
    }

    public int getLevel() {
        return lv;
    }

    public int getLayout() {
        return l;
    }

    public String getName() {
        return n;
    }

    public int getPortrait() {
        return p;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<TcgeCard> getRares() {
        return rares;
    }

    public long getHero() {
        return hero;
    }
}
