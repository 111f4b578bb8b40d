/*
 * Draws a card attack's image as a textured quad pair that follows a pose of its own, starting
 * from the pose of the given 3D card. The constructor builds the sprite, material and mesh once,
 * and update turns position, angle and rotation into the world transform. The owner must call
 * dispose to free the mesh.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import de.belrivex.zombiewars.pojo.CardAttack;

/** Renders a card attack's texture region using a {@link Sprite} on a quad mesh. */
public class CardAttack3D extends Renderable {
	protected CardAttack attack;
	final private Card3D card;
	final private TextureRegion region;
	final private float dy;

	final private Sprite back;
	public final Vector3 position;
	public float angle, rotation;
	private float[] vertices;
	private short[] indices;
	protected Mesh mesh;

	 
	

	public CardAttack3D(Card3D card, CardAttack attack, TextureRegion region, float dy) {
		super();
		this.attack = attack;
		this.card = card;
		this.region = region;
		this.dy = dy;
		back = new Sprite(region);

		Gdx.app.log("ZombieWars", "RegionHeight:"+region.getRegionHeight() + ", RegionWidth:" + region.getRegionWidth());
		// Width is fixed at 1 and height keeps the region's aspect ratio. For example, a 200x300
		// region gives a 1x1.5 quad, which the next step centres on the origin.
		back.setSize(1f, region.getRegionHeight() /(float) region.getRegionWidth() * 1f);

		position = new Vector3(card.position);
		angle = card.angle;
		rotation = card.rotation;

		back.setPosition(-back.getWidth() * .5f, -back.getHeight() * .5f);

		// Uses alpha testing at 0.5 with blending disabled, so texels under half opacity are cut
		// out rather than blended.
		material = new Material(TextureAttribute.createDiffuse(back.getTexture()), new BlendingAttribute(false, 1f),
				FloatAttribute.createAlphaTest(.5f));

		vertices = Card3D.convert(back.getVertices(), back.getVertices());

		indices = new short[] { 0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4 };

		// Holds 8 vertices and 12 indices: two quads of two triangles each, matching the index
		// list above.
		mesh = new Mesh(true, 8, 12, VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute.TexCoords(0));

		meshPart.mesh = mesh;
		meshPart.mesh.setVertices(vertices);
		meshPart.mesh.setIndices(indices);
		meshPart.offset = 0;
		meshPart.size = meshPart.mesh.getNumIndices();
		meshPart.primitiveType = GL20.GL_TRIANGLES;

		meshPart.update();
	}

	public void dispose() {
		if (mesh != null) {
			mesh.dispose();
		}
	}

	public void update() {
		// Lifts the quad towards the viewer as it turns about Y. At 90 degrees it rises by 0.5,
		// and at 0 or 180 degrees it does not rise.
		float z = position.z + Math.abs(MathUtils.sinDeg(angle)) * .5f;

		worldTransform.setToRotation(Vector3.Z, rotation);
		if (angle != 0) {
			Matrix4 temp = new Matrix4();
			worldTransform.mul(temp.setToRotation(Vector3.Y, angle));
		}
		// dy shifts only the drawn position vertically. The position field itself is left alone.
		worldTransform.trn(position.x, position.y + dy, z);
	}

}
