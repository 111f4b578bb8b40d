/*
 * Places a particle effect actor according to a position, angle, rotation and scale that
 * CardActions animates. Each update rebuilds a transform, moves the actor and its effect to the
 * position, applies any scale change, and steps the effect by the delta stored by the action.
 * finish removes the actor. pe must be set before the first update.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import de.belrivex.zombiewars.screens.components.ParticleEffectActor;

public class EffectHolder {
	
	public float angle;
	public float rotation;
	public float scale=1;
	public Vector3 position;
	private Matrix4 worldTransform=new Matrix4();
	protected Vector3 positionUpdater = new Vector3();
	public ParticleEffectActor pe;
	protected float delta;
	private float appliedScale = 1;

	public EffectHolder(Vector3 vector3) {
		position = new Vector3(vector3);
		angle = 0;
		rotation = 0;
		scale =1;
	}

	public void update() {
		// z is taken from the angle before it is wrapped, and each wrap moves by only one
		// 360-degree step per call.
		float z = position.z + Math.abs(MathUtils.sinDeg(angle)) * .5f;
		if(angle > 360) {
			angle = angle - 360;
		}
		if(angle<0) {
			angle = angle + 360;
		}
		worldTransform.setToRotation(Vector3.Z, rotation);
		if (angle != 0) {
			Matrix4 temp = new Matrix4();
			worldTransform.mul(temp.setToRotation(Vector3.Y, angle));
		}
		if (scale != 1) {
			Matrix4 temp = new Matrix4();
			worldTransform.mul(temp.setToScaling(scale, scale,1f));
		}
		worldTransform.trn(position.x, position.y, z);
		worldTransform.getTranslation(positionUpdater);
		pe.setPosition(position.x, position.y);
		pe.particleEffect.setPosition(position.x, position.y);
		// scaleEffect multiplies the effect's current scale, so only the change since the last
		// update is applied.
		if(scale!=appliedScale) {
			// For example, going from scale 1 to 2 applies a factor of 2, and going back from 2 to
			// 1 applies 0.5.
			pe.particleEffect.scaleEffect(scale / appliedScale);
			appliedScale = scale;
		}
		pe.particleEffect.update(delta);
	}

	public void finish() {
		pe.remove();
	}

}
