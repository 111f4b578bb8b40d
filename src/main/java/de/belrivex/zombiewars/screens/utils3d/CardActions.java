/*
 * Moves cards, 3D cards and effect holders from their current pose to a target pose over time,
 * optionally along a curved path. Each animate call takes a pooled CardAction, resets it from the
 * target's current position, angle, rotation and scale, fills in the goals and queues it. Each
 * frame, update advances every queued action. An action whose progress reaches 1 (and whose wait
 * has run out) removes itself and goes back to the pool.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Path;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

public class CardActions {
	/**
	 * Actions are reused, so every field an action reads must be set again in reset; anything not
	 * reset carries over from its last use.
	 */
	Pool<CardAction> actionPool = new Pool<CardAction>() {
		protected CardAction newObject() {
			return new CardAction(CardActions.this);
		};
	};
	Array<CardAction> actions = new Array<CardAction>();

	/**
	 * Walks a copy because actionComplete removes from actions while the loop runs. Every action
	 * queued for this 3D card is dropped at once, leaving the card wherever the last frame put it.
	 */
	public void clearFor(Card3D card3d) {
		for (CardAction ca : new Array<CardActions.CardAction>(actions)) {
			if (ca.card3d == card3d) {
				actionComplete(ca);
			}
		}
	}

	/**
	 * used for effects!!!
	 * 
	 * @param toAngle
	 */
	public void animateThenWait(EffectHolder effectHolder, float x, float y,
			float z, int toAngle, float seconds, float afterwait) {

		CardAction action = actionPool.obtain();
		action.reset(effectHolder);
		action.toPosition.set(x, y, z);
		action.toAngle = toAngle;
		// The value is added to progress once per second of delta, so it is a rate, not a
		// duration. For example, 2 finishes in half a second. The 0.01 floor keeps any move from
		// taking longer than 100 seconds.
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		action.afterwait = afterwait;
		actions.add(action);
	}

	/**
	 * Removal is by identity, and the action is then pooled, so callers must not keep using it
	 * afterwards.
	 */
	public void actionComplete(CardAction action) {
		actions.removeValue(action, true);
		actionPool.free(action);
	}

	public void update(float delta) {
		// Over a copy, so an action that ends and removes itself doesn't make the next one skip
		// this frame.
		for (CardAction ca : new Array<CardActions.CardAction>(actions)) {
			ca.update(delta);
		}
	}

	public void animate(Card 	card, float x, float y, float z, float angle,
			float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		actions.add(action);
	}
	public void animatePath(Card 	card, float x, float y, float z, float angle,
			float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		action.calculatePath();
		actions.add(action);
	}

	public void animate(Card3D card3D, float x, float y, float z, float angle,
			float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card3D);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		actions.add(action);
	}
	public void animatePath(Card3D card3D, float x, float y, float z, float angle,
			float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card3D);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		action.calculatePath();
		actions.add(action);

	}

	/**
	 * used for effect positions
	 */
	public void animatePath(EffectHolder effectHolder, float x, float y, float z,
			float angle, float seconds) {
		
		CardAction action = actionPool.obtain();
		action.reset(effectHolder);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		action.calculatePath();
		actions.add(action);
		
	}

	public void animate(EffectHolder effectHolder , float x, float y, float z,
			float angle, float seconds) {
		
		CardAction action = actionPool.obtain();
		action.reset(effectHolder);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		actions.add(action);
	}

	public void animateRotScale(Card3D card3D, float x, float y, float z,
			float angle, float rotation, float scale, float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card3D);
		action.toPosition.set(x, y, z);
		action.toAngle = angle;
		action.toRotation = rotation;
		action.toScale = scale;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		actions.add(action);
	}
	public void animateRotation(Card card, float x, float y, float z,
			float rotation, float seconds) {
		CardAction action = actionPool.obtain();
		action.reset(card);
		action.toPosition.set(x, y, z);
		action.toRotation = rotation;
		action.speed = seconds < 0.01f ? 0.01f : seconds;
		actions.add(action);
	}

	public static class CardAction {
	

		protected static final int dataSize = 100;
		public final Vector3 fromPosition = new Vector3();
		public final Vector3 toPosition = new Vector3();
		public float fromAngle;
		public float alpha;
		public float speed;
		public float toAngle;
		public float toScale = 1;
		public CardActions parent;
		private Card3D card3d;
		public Card card;
		private EffectHolder effectHolder;
		private float fromScale;
		public float toRotation;
		private float fromRotation;
		private Vector3[] dataSet;
		private Path<Vector3> path;
		public float afterwait;

		public CardAction(CardActions parent) {
			this.parent = parent;
		}
		/**
		 * Builds a Bezier curve through the given points and samples it at 100 evenly spaced
		 * parameters, i/99, from 0 to 1. Only the last sample is read later, as the exact end
		 * point.
		 */
		public void calculatePath(Vector3 ... v) {
			int dataSize = CardAction.dataSize;
			dataSet = new Vector3[dataSize];
			path = new Bezier<Vector3>(v);

			int steps = dataSize - 1;
			for (int i = 0; i < dataSize; i++) {
				dataSet[i] = new Vector3();
				path.valueAt(dataSet[i], i / (float) steps);
			}
		}

		public void calculatePath() {
			if(effectHolder!=null) {
				// The middle control point is chosen by comparing the target with 480 and 800. For
				// example, a target of (100, 900) gives (960, 1200, 0).
				calculatePath(fromPosition,new Vector3(toPosition.x<480?960:0,toPosition.y<800?400:1200,0), toPosition);
			} else {
				calculatePath(fromPosition,new Vector3(0,0,5), toPosition);	
			}
			
		}

		public void reset(Card c) {
			card = c;
			card3d = null;
			effectHolder = null;
			fromPosition.set(c.position);
			fromAngle = c.angle;

			fromRotation = c.rotation;
			// Plain cards have no scale here, so scale is fixed at 1.
			fromScale = 1f;

			alpha = 0;
			path = null;
			toScale = 1f;
			toAngle = fromAngle;
			toRotation = fromRotation;
			afterwait = 0;
		}

		public void reset(Card3D card3d) {
			this.card3d = card3d;
			card = null;
			effectHolder = null;
			fromPosition.set(this.card3d.position);
			fromAngle = this.card3d.angle;
			fromRotation = this.card3d.rotation;
			fromScale = this.card3d.scale;
			alpha = 0;
			path = null;
			toScale = 1f;
			toAngle = fromAngle;
			toRotation = fromRotation;
			afterwait = 0;
		}

		public void reset(EffectHolder effectHolder) {
			card3d = null;
			card = null;
			this.effectHolder = effectHolder;
			fromPosition.set(effectHolder.position);
			fromAngle = effectHolder.angle;

			fromRotation = effectHolder.rotation;
			fromScale = effectHolder.scale;

			alpha = 0;
			path = null;
			toScale = 1f;
			toAngle = fromAngle;
			toRotation = fromRotation;
			// Clears the time step so the effect is not advanced by a stale delta before the first
			// update.
			effectHolder.delta=0;

			afterwait = 0;
		}

		public void update(float delta) {
			alpha += delta * speed;
			if (alpha < 0)
				alpha = 0;
			if (alpha >= 1)
				alpha = 1;
			// With a path, position comes from the curve, and the lerp below is skipped. At alpha
			// 1 the stored end sample is used so the card lands exactly on the curve's end.
			if (path != null) {
				Vector3 out = new Vector3();
				if (alpha >= 1f) {
					out.set(dataSet[CardAction.dataSize - 1]);

				} else {
					path.valueAt(out, alpha);
				}
				if (card != null) {
					card.position.set(out);
				} else if(effectHolder!=null) {
					effectHolder.position.set(out);
				} else {
					card3d.position.set(out);
				}
			}
			if (card != null) {
				if (path == null) {
					card.position.set(fromPosition).lerp(toPosition, alpha);
				}

				card.angle = fromAngle + (toAngle - fromAngle) * alpha;
				card.rotation = fromRotation + (toRotation - fromRotation)
						* alpha;
				card.update();
			} else {
				if(effectHolder!=null) {
					if (path == null) {
						effectHolder.position.set(fromPosition).lerp(toPosition, alpha);
					}

					effectHolder.angle = fromAngle + (toAngle - fromAngle) * alpha;
					effectHolder.rotation = fromRotation + (toRotation - fromRotation)
							* alpha;
					effectHolder.scale = fromScale + (toScale - fromScale) * alpha;
					effectHolder.delta=delta;
					effectHolder.update();
				} else if (card3d != null) {
					if (path == null) {
						card3d.position.set(fromPosition).lerp(toPosition, alpha);
					}

					card3d.angle = fromAngle + (toAngle - fromAngle) * alpha;
					card3d.rotation = fromRotation + (toRotation - fromRotation)
							* alpha;
					card3d.scale = fromScale + (toScale - fromScale) * alpha;
					card3d.update();
					// Only logs. The position is not clamped.
					if(card3d.position.x<-15 || card3d.position.x>15) {
						Gdx.app.log("ZombieWars", "Warning: position.x>15 for " + (card3d==null?card.tcgeCard.getName("de"):card3d.tcgeCard.getName("en")));
					}
				}
			}

			if (alpha >= 1) {
				// afterwait counts down by real frame time once the move is done, so completion
				// waits one more frame after it reaches zero or below.
				if (afterwait > 0) {
					afterwait -= delta;
				} else {
					parent.actionComplete(this);
					if(effectHolder!=null) {
						effectHolder.finish();
					}
				}
			}
		}
	}
}
