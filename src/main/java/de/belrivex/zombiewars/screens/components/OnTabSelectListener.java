/*
 * Callback notified with the TabBar whose tab was selected.
 */
package de.belrivex.zombiewars.screens.components;

public interface OnTabSelectListener {
    void tabSelected(TabBar tab);
}
