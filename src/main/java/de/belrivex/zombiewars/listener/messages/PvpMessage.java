/*
 * Marker for messages between players; each implementation's toString is its wire text.
 */
package de.belrivex.zombiewars.listener.messages;

public interface PvpMessage {

}
