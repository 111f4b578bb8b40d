/*
 * Actor that plays a pooled particle effect centred on its bounds and removes itself when the
 * effect completes. Pools sit in a static map shared by all instances, one per effect name. Each
 * pool is built the first time its name is used, from an asset loaded as data/<name>.eff and
 * scaled once for that name. Removing the actor returns the effect to its pool and marks it
 * finished.
 */
package de.belrivex.zombiewars.screens.components;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import de.belrivex.zombiewars.ZombieWars;

import java.util.HashMap;
import java.util.Map;

public class ParticleEffectActor extends Actor {
    /**
     * Keyed by effect name; this class never removes entries, so a pool and its scaled template
     * outlive every actor.
     */
    protected static final Map<String, ParticleEffectPool> particlePools = new HashMap<String, ParticleEffectPool>();

    public final ParticleEffectPool.PooledEffect particleEffect;
    Vector2 center = new Vector2();
    protected boolean finished = false;

    public ParticleEffectActor(ZombieWars g, final String particle) {
        if (!particlePools.containsKey(particle)) {
            // The scaling below changes the loaded template itself, so every effect later obtained
            // from the pool inherits it. Names not listed keep their original scale.
            ParticleEffect effect = g.getAssetManager().get("data/" + particle + ".eff", ParticleEffect.class);
            if (particle.equals("explosion")) {
                effect.scaleEffect(2.5f);
            } else if (particle.equals("eff2")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("eff3")) {
                effect.scaleEffect(2f);
                effect.setDuration(2);
            } else if (particle.equals("effstar")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("eff1")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("blood")) {
                effect.scaleEffect(3f);
            } else if (particle.equals("cardwin")) {
                effect.scaleEffect(2f);
                effect.setDuration(2000);
            } else if (particle.equals("bloodsuck")) {
                effect.scaleEffect(3f);
            } else if (particle.equals("scream")) {
                effect.scaleEffect(3f);
            } else if (particle.equals("vomit")) {
                effect.scaleEffect(3f);
            } else if (particle.equals("fire")) {
                effect.scaleEffect(3f);
            } else if (particle.equals("shield")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("scratch")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("bloodbath")) {
                effect.scaleEffect(2f);
            } else if (particle.equals("purplewhirl")) {
                effect.scaleEffect(1.5f);
            } else if (particle.equals("swirl")) {
                effect.scaleEffect(1.5f);
            }

            // The pool starts with room for 5 effects and keeps at most 50 freed ones.
            particlePools.put(particle, new ParticleEffectPool(effect, 5, 50));
        }
        this.particleEffect = particlePools.get(particle).obtain();
        this.particleEffect.reset();

        for (ParticleEmitter e : this.particleEffect.getEmitters()) {
            e.reset();
        }
    }

    @Override
    public void setColor(Color c) {
        for (ParticleEmitter e : this.particleEffect.getEmitters()) {
            e.getTint().setColors(new float[]{c.r, c.g, c.b});
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        this.particleEffect.draw(batch);
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // The effect is positioned in stage coordinates, so the actor's centre is converted on
        // each frame, which lets it follow a moved or nested actor.
        center.set(getWidth() / 2, getHeight() / 2);
        localToStageCoordinates(center);
        this.particleEffect.setPosition(center.x, center.y);
        this.particleEffect.update(delta);
        // A completed effect removes the actor, which also frees the effect back to its pool.
        if (this.particleEffect.isComplete()) {
            remove();
        }
    }

    public void start() {
        this.particleEffect.start();

    }

    public void allowCompletion() {
        this.particleEffect.allowCompletion();
    }

    public void dispose() {
        this.particleEffect.dispose();
    }

    @Override
    public boolean remove() {
        // After freeing, the effect belongs to the pool again and may be handed to another actor.
        this.particleEffect.free();
        finished = true;
        return super.remove();
    }


    public boolean isFinished() {
        return finished;
    }
}
