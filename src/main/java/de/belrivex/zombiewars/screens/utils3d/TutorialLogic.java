/*
 * Stores the battle screen passed at construction and does nothing more with it.
 */
package de.belrivex.zombiewars.screens.utils3d;

import de.belrivex.zombiewars.screens.BattleScreen;

public class TutorialLogic {
    private final BattleScreen screen;

    public TutorialLogic(BattleScreen battleScreen) {
        this.screen = battleScreen;
    }
}
