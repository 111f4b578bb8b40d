/*
 * Transport that MessageProcessor uses to send text and leave the match.
 */
package de.belrivex.zombiewars.listener;

public interface MessageSender {
    void leaveGame();

    void sendToPlayers(String s);
}
