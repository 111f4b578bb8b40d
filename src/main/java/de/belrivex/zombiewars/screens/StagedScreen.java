/*
 * Base for libGDX screens that each draw one scene2d Stage. Every frame it clears to
 * backgroundColor, then advances and draws the stage that the subclass returns from getStage.
 * Subclasses may override onStart and onEnd. Back presses go to the registered listeners in the
 * order they were registered.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;

import de.belrivex.zombiewars.util.BackListener;

import java.util.LinkedList;
import java.util.List;

public abstract class StagedScreen extends ScreenAdapter {

    protected Color backgroundColor = new Color(0, 0, 0, 1f);
    protected List<BackListener> backListeners = new LinkedList<BackListener>();

    /**
     * Called when the screen should render itself.
     *
     * @param delta The time in seconds since the last render.
     */
    @Override
    public void render(float delta) {
        super.render(delta);

        // Clearing before act and draw makes each frame start from the background colour, with its
        // alpha passed through as well.
        Gdx.gl.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        getStage().act(delta);
        getStage().draw();
    }

    public abstract Stage getStage();

    public void onStart() {

    }

    public void onEnd() {

    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // A subclass's getStage may return null, so the viewport is only updated when a stage
        // exists.
        if (getStage() != null) {
            getStage().getViewport().update(width, height);
        }
    }

    public boolean onBackPressed() {
        // iterate over a copy so listeners may unregister themselves while handling
        LinkedList<BackListener> listeners = new LinkedList<BackListener>(backListeners);
        for (BackListener b : listeners) {
            // The first listener that returns true ends the loop, so later listeners never see
            // that press; false means no listener handled it.
            if (b.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void registerBackListener(BackListener b) {
        backListeners.add(b);
    }

    public void unregisterBackListener(BackListener b) {
        backListeners.remove(b);
    }
}
