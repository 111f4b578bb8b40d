/*
 * Round button: an orb image spins about its centre behind an optional centred icon. Its region
 * comes from the game's orb map as the prefix plus a state suffix. Clicks play the click sound and
 * then run onClick if set. setPressed and setLight each store a flag and redraw through changeOrb.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import de.belrivex.zombiewars.ZombieWars;

public class Orb extends Group {
    protected ZombieWars game;
    protected String imgPrefix;

    protected Image orb, icon;

    protected Runnable onClick;

    private boolean pressed;
    private boolean light;

    public Orb(ZombieWars g, String imgPrefix, Texture icon) {
        this.game = g;
        this.imgPrefix = imgPrefix;

        orb = new Image(g.orbs.get(imgPrefix + "_norm"));
        this.addActor(orb);
        if (icon != null) {
            this.icon = new Image(icon);
            // The icon is centred on the orb and added after it, so it draws on top and does not
            // rotate.
            this.icon.setPosition(orb.getWidth() / 2 - this.icon.getWidth() / 2, orb.getHeight() / 2 - this.icon.getHeight() / 2);
            this.addActor(this.icon);
        }

        // Rotating about the centre keeps the orb in place; each orb gets a random start angle and
        // turns once every 10 seconds.
        orb.setOrigin(orb.getWidth() / 2, orb.getHeight() / 2);
        orb.setRotation(MathUtils.random(360));
        orb.addAction(Actions.forever(Actions.rotateBy(360, 10)));
        // The group takes the orb's size, so the click area matches it.
        this.setWidth(orb.getWidth());
        this.setHeight(orb.getHeight());

        this.setTouchable(Touchable.enabled);
        this.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                game.getSoundManager().play(game.sfxclick);
                if (onClick != null) {
                    onClick.run();
                }
            }
        });
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        changeOrb();
    }

    /**
     * Pressed wins over lit, and lit over normal: with both flags set, the _down region is shown.
     */
    private void changeOrb() {
        if (pressed) {
            orb.setDrawable(new TextureRegionDrawable(game.orbs.get(imgPrefix + "_down")));
        } else if (light) {
            orb.setDrawable(new TextureRegionDrawable(game.orbs.get(imgPrefix + "_lit")));
        } else {
            orb.setDrawable(new TextureRegionDrawable(game.orbs.get(imgPrefix + "_norm")));
        }
    }

    public void setLight(boolean light) {
        this.light = light;
        changeOrb();
    }

    public Runnable getOnClick() {
        return onClick;
    }

    public void setOnClick(Runnable onClick) {
        this.setTouchable(Touchable.enabled);

        this.onClick = onClick;
    }
}
