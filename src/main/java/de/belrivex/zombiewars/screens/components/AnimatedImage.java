/*
 * Shows a frame animation in a scene2d Image by swapping the drawable's region on each act call,
 * and runs an optional callback once after the first full pass. Built from a plain Texture, it
 * holds no animation and act does nothing. stopAnimation freezes it on frame zero.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class AnimatedImage extends Image {
    protected Animation<TextureRegion> animation = null;

    protected float stateTime = 0f;

    protected boolean finished = false;

    protected Runnable onFinish;

    private boolean stopped = false;

    public AnimatedImage(Texture texture) {
        super(texture);
        animation = null;
    }

    public AnimatedImage(Animation<TextureRegion> animation) {
        super(animation.getKeyFrame(0));
        this.animation = animation;
    }

    public Runnable getOnFinish() {
        return onFinish;
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Override
    public void act(float delta) {
        // Texture-built instances return here, so super.act is skipped and actions added to them
        // never run.
        if (animation == null) {
            return;
        }

        // Frames are fetched in looping mode, so the picture wraps while stateTime keeps growing;
        // with 4 frames of 0.1s the finish check fires at 0.4s while drawing restarts at frame
        // zero.
        if (!stopped) {
            stateTime += delta; // Accumulate elapsed animation time

            ((TextureRegionDrawable) this.getDrawable()).setRegion(animation.getKeyFrame(stateTime, true));
        }

        super.act(delta);
        // Once the animation's time has passed, finished is set and onFinish runs, only once.
        if (!finished && animation.isAnimationFinished(stateTime)) {
            finished = true;
            if (onFinish != null) {
                onFinish.run();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void stopAnimation() {
        // With stateTime at zero and no further accumulation, the finish check below stays false
        // after a stop.
        stopped = true;
        stateTime = 0;
        ((TextureRegionDrawable) this.getDrawable()).setRegion(animation.getKeyFrame(0, true));
    }
}
