/*
 * Image that can swap in a texture decoded from downloaded bytes and owns that texture. It
 * disposes the texture when setDrawable replaces it or, once flagged as downloaded, when the actor
 * is removed. success decodes the bytes on the calling thread and hands texture creation to the
 * render thread.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import de.belrivex.zombiewars.util.NetworkImageListener;

/**
 * Image whose texture is set from downloaded image data
 */
public class NetworkImage extends Image implements NetworkImageListener {

    protected boolean isDownloaded = false;
    private Texture dlTex;

    public NetworkImage() {
        super();
    }

    public NetworkImage(Texture texture) {
        super(texture);
    }

    public NetworkImage(TextureRegion textureRegion) {
        super(textureRegion);
    }

    @Override
    public boolean remove() {
        if (isDownloaded)
            dlTex.dispose();

        return super.remove();
    }

    public void setTexture(Texture dlTex) {
        setDrawable(new TextureRegionDrawable(new TextureRegion(dlTex)));
        this.dlTex = dlTex;
    }

    @Override
    public void setDrawable(Drawable drawable) {

        // Any drawable change releases the texture held so far and clears the flag, which is why
        // setTexture calls this before storing its new texture.
        if (dlTex != null)
            dlTex.dispose();
        dlTex = null;
        isDownloaded = false;

        super.setDrawable(drawable);
    }

    @Override
    public void success(final byte[] result) {
        final Pixmap pixmap = new Pixmap(result, 0, result.length);
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                // GL textures must be created on the rendering thread, hence postRunnable.
                // isDownloaded is set only after setTexture, because setDrawable resets it.
                setTexture(new Texture(pixmap));
                pixmap.dispose();
                isDownloaded = true;

            }
        });
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }
}
