/*
 * Scene2d actor that draws one texture region at its own size through an affine transform, not as
 * a plain axis-aligned draw.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class SkewImage extends Actor {

    private Affine2 affine = new Affine2();

    private Matrix3 rotation = new Matrix3();
    private float angle = 45f;
    private TextureRegion tex;

    public SkewImage(TextureRegion tex) {
        this.tex = tex;
        setWidth(this.tex.getRegionWidth());
        setHeight(this.tex.getRegionHeight());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Affine2.set keeps the top two rows of this rotation about Y, so x is scaled by cos 45°
        // (about 0.71) with height unchanged; translate passes the position through that
        // transform.
        rotation.setToRotation(Vector3.Y, 45f);
        affine.set(rotation);
        affine.translate(getX(), getY());
        batch.draw(tex, this.getWidth(), this.getHeight(), affine);
    }
}
