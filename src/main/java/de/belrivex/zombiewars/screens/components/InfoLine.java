/*
 * Banner group, 960 by 100, with a caption centred over a strip of scrolling blocks. It slides in
 * from above and then either retracts and removes itself or stays.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import de.belrivex.zombiewars.ZombieWars;

public class InfoLine extends Group {
    private final ZombieWars game;
    protected Image[] img;
    protected Label label;

    public InfoLine(ZombieWars g, String text) {
        this.game = g;
        this.setWidth(960);
        this.setHeight(100);

        // Eleven blocks 100 apart span 1100, so the 960-wide banner stays covered while each block
        // shifts left by one block width.
        img = new Image[11];
        for (int i = 0; i < 11; i++) {
            img[i] = new Image(g.lineblock);
            img[i].setX(i * 100);
            // Moving left 100 over 0.75s and then jumping back instantly makes the strip look like
            // it scrolls without end.
            img[i].addAction(Actions.forever(Actions.sequence(Actions.moveBy(-100, 0, 0.75f), Actions.moveBy(100, 0))));
            this.addActor(img[i]);

        }

        label = new Label(text, g.whiteFontStyle);
        label.setWidth(960);
        label.setAlignment(Align.center);
        label.setY(20);

        this.addActor(label);
    }

    public void show(Stage stage) {
        this.setY(2000);
        // Slides from y 2000 to 1000 in 0.5s, holds 2.5s, slides back in 0.5s and then detaches
        // itself, about 3.5s in all.
        this.addAction(Actions.sequence(Actions.moveTo(0, 1000, 0.5f, Interpolation.swingOut), Actions.delay(2.5f), Actions.moveTo(0, 2000, 0.5f, Interpolation.swingIn), Actions.run(new Runnable() {
            @Override
            public void run() {
                InfoLine.this.remove();
            }
        })));
        stage.addActor(this);
    }

    public void showForever(Stage stage) {
        this.setY(2000);
        this.addAction(Actions.sequence(Actions.moveTo(0, 1000, 0.5f, Interpolation.swingOut)));
        stage.addActor(this);
    }
}
