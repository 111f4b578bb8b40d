/*
 * Packs every card in the set into one shared mesh each time renderables are requested, and hands
 * out two renderables per card. The first draws the front half of the card's indices with a
 * material carrying the card's own texture; the second draws the back half with the deck material.
 * Each card supplies its own eight vertices, twelve indices and a transform; the batch only copies
 * the vertices and rebases the indices. Front materials are cached per texture. The batch owns the
 * mesh, and dispose frees it.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Pool;

/**
 * A set of cards drawn together. Each card's front shows its own texture, its back the texture of
 * the material (the deck); both take the material's other attributes.
 */
public class CardBatch extends ObjectSet<Card> implements RenderableProvider, Disposable {
	/**
	 * Floats per vertex: 3 for position, 3 for the normal and 2 for texture coordinates, matching
	 * the mesh's attributes.
	 */
	private static final int VERTEX_SIZE = 8;
	private static final int CARD_VERTICES = 8;
	/**
	 * Each card is drawn as two parts of six indices each (two triangles apiece), front first and
	 * then back.
	 */
	private static final int CARD_INDICES = 12;

	private final Material material;
	private final ObjectMap<Texture, Material> frontMaterials = new ObjectMap<Texture, Material>();
	private Mesh mesh;
	private float[] vertices = new float[0];
	private short[] indices = new short[0];

	public CardBatch(Material material) {
		this.material = material;
	}

	@Override
	public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
		if (size == 0)
			return;
		// The mesh only grows. It is rebuilt, together with both arrays, when the set holds more
		// cards than it can take, and it is kept when cards are removed.
		if (mesh == null || mesh.getMaxVertices() < size * CARD_VERTICES) {
			if (mesh != null)
				mesh.dispose();
			mesh = new Mesh(false, size * CARD_VERTICES, size * CARD_INDICES, VertexAttribute.Position(),
					VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
			vertices = new float[size * CARD_VERTICES * VERTEX_SIZE];
			indices = new short[size * CARD_INDICES];
		}
		int i = 0;
		for (Card card : this) {
			// Card i's vertices start at float offset i*64 (8 vertices × 8 floats).
			System.arraycopy(card.vertices, 0, vertices, i * CARD_VERTICES * VERTEX_SIZE, CARD_VERTICES * VERTEX_SIZE);
			for (int j = 0; j < CARD_INDICES; j++)
				indices[i * CARD_INDICES + j] = (short) (card.indices[j] + i * CARD_VERTICES);
			i++;
		}
		mesh.setVertices(vertices, 0, size * CARD_VERTICES * VERTEX_SIZE);
		mesh.setIndices(indices, 0, size * CARD_INDICES);
		// Both loops iterate the same unchanged set, so they visit the cards in the same order and
		// i matches the index range written above.
		i = 0;
		for (Card card : this) {
			renderables.add(part(pool, card, i * CARD_INDICES, frontMaterial(card.frontTexture)));
			// The back face uses the card's second six indices and the shared deck material.
			renderables.add(part(pool, card, i * CARD_INDICES + CARD_INDICES / 2, material));
			i++;
		}
	}

	private Renderable part(Pool<Renderable> pool, Card card, int offset, Material m) {
		Renderable renderable = pool.obtain();
		// Every part draws 6 indices from the shared mesh, starting at its own offset.
		renderable.meshPart.set("card", mesh, offset, CARD_INDICES / 2, GL20.GL_TRIANGLES);
		renderable.material = m;
		renderable.worldTransform.set(card.transform);
		return renderable;
	}

	/**
	 * A null front texture uses the deck material unchanged. Otherwise the front gets a copy of
	 * the deck material with its diffuse texture replaced, created once per texture and then
	 * reused.
	 */
	private Material frontMaterial(Texture front) {
		if (front == null)
			return material;
		Material m = frontMaterials.get(front);
		if (m == null) {
			m = material.copy();
			m.set(TextureAttribute.createDiffuse(front));
			frontMaterials.put(front, m);
		}
		return m;
	}

	@Override
	public void dispose() {
		if (mesh != null)
			mesh.dispose();
		mesh = null;
		// Only the cached materials are dropped; the textures and the deck material are not
		// disposed here. The next getRenderables call builds a fresh mesh, so the batch can still
		// be used.
		frontMaterials.clear();
	}
}
