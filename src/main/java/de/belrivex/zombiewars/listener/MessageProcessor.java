/*
 * Runs the pre-game handshake for a two-player match over a MessageSender. On creation it draws a
 * random number and sends it, and the first differing number received from the opponent decides
 * who hosts. After that, two events must both happen, in either order, before canStart is true: a
 * HeroIntroduction arrives and the local player calls onSelectedDeck. Every other decoded message,
 * including any PickNumber outside the first phase, is forwarded to the game.
 */
package de.belrivex.zombiewars.listener;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.listener.messages.MessageFactory;
import de.belrivex.zombiewars.listener.messages.PickNumber;
import de.belrivex.zombiewars.listener.messages.PvpMessage;

public class MessageProcessor {

    /**
     * States: 1 waits for the opponent's number, 2 waits for both the opponent's introduction and
     * the local deck choice, 3 has the introduction and waits for the deck, 4 has the deck and
     * waits for the introduction, 5 can start, and 10 has started.
     */
    private static final int STATE_WAIT_FOR_LOADED = 2;
    private static final int STATE_WAIT_FOR_NUMBER = 1;
    private static final int STATE_CANSTART = 5;
    private static final int STATE_SELECTDECK = 3;
    private static final int STATE_WAIT_FOR_SELECTDECK = 4;
    private static final int STATE_STARTED = 10;
    protected int state = STATE_WAIT_FOR_NUMBER;
    private final MessageSender sender;
    private int number;
    private boolean host;

    public MessageProcessor(MessageSender sender) {
        super();
        this.sender = sender;
        // The number is sent from the constructor, so the sender must already be able to reach the
        // other player.
        pickNumber();
        sendToPlayers(new PickNumber(number).toString());
    }

    private void pickNumber() {
        // MathUtils.random(100) yields a value from 0 to 100 inclusive.
        number = MathUtils.random(100);
    }

    public void receive(byte[] bytes) {
        String s = null;
        try {
            // Any failure from decoding, parsing or the game's handler lands in the catch below
            // and is only logged.
            s = new String(bytes, "UTF-8");

            PvpMessage o = MessageFactory.createMessage(s);

            if (o == null) {
                if (ZombieWars.doDebug) {
                    Gdx.app.log("ZombieWars", "Received undecodeable message " + s);
                }
                return;
            }

            if (o instanceof PickNumber && state == STATE_WAIT_FOR_NUMBER) {
                int num = ((PickNumber)o).getNumber();
                // Equal numbers elect no host: both draw again.
                if (num == number) {
                    pickNumber();
                    sendToPlayers(new PickNumber(number).toString());
                    return;
                }

                // the player with the higher number hosts the game
                if (num < number) {
                    // For example, local 70 against remote 42 makes this side host; the other side
                    // compares its 42 against 70 and does not host.
                    host = true;
                } else {
                    host = false;
                }

                if (state == STATE_WAIT_FOR_NUMBER) {
                    state = STATE_WAIT_FOR_LOADED;
                }

            } else {

                // The state changes before the message is forwarded. An introduction that arrives
                // while numbers are still being exchanged is forwarded without changing state.
                if (o instanceof HeroIntroduction) {
                    if (state == STATE_WAIT_FOR_LOADED) {
                        state = STATE_SELECTDECK;
                    } else if (state == STATE_WAIT_FOR_SELECTDECK) {
                        state = STATE_CANSTART;
                    }
                }

                ZombieWars.instance.receivePvpMessage(o);

            }
        } catch (Exception e) {
            Gdx.app.log("ZombieWars", e.getMessage(), e);
        }
    }

    public void leaveGame() {
        sender.leaveGame();
    }

    public void sendToPlayers(String s) {
        sender.sendToPlayers(s);
    }

    public void sendToPlayers(PvpMessage msg) {
       sendToPlayers(msg.toString());
    }

    /**
     * Called for the local deck choice; in any state other than 2 or 3 it has no effect.
     */
    public void onSelectedDeck() {
        if (state == STATE_WAIT_FOR_LOADED) {
            state = STATE_WAIT_FOR_SELECTDECK;
        } else if (state == STATE_SELECTDECK) {
            state = STATE_CANSTART;
        }
    }

    public boolean canStart() {
        return state == STATE_CANSTART;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isStarted() {
        return state == STATE_STARTED;
    }

    /**
     * Sets the state directly, without checking canStart.
     */
    public void start() {
        state = STATE_STARTED;
    }
}
