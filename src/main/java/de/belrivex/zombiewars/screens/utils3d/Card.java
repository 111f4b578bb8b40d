/*
 * Builds a two-sided card quad from a front and a back sprite and places it in 3D. The constructor
 * or changeTexture turns the sprites' 2D corners into eight 3D vertices and twelve indices. update
 * rebuilds transform from rotation, angle and position, and isMeshIntersected ray-tests the stored
 * vertices.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import de.belrivex.zombiewars.pojo.TcgeCard;

public class Card {
    public TcgeCard tcgeCard;
    /**
     * Eight vertices of eight floats each: position x, y, z, normal x, y, z, then u, v; the first
     * four form the front quad, the last four the back.
     */
    public float[] vertices;
    public short[] indices;
    public Texture frontTexture;
    public Texture backTexture;
    public Matrix4 transform = new Matrix4();
    public Vector3 position = new Vector3();
    /**
     * Degrees about the Y axis, used for flipping; rotation below is degrees about the Z axis.
     */
    public float angle;
    public float rotation;
    /**
     * Reused by update so a flip does not allocate a matrix on every call.
     */
    protected Matrix4 angleTransform = new Matrix4();

    public Card(TcgeCard card, Sprite back, Sprite front) {
        // Width 1 and height 4/3, then centred on the origin so rotations turn the card about its
        // middle.
        front.setSize(1, 4f / 3f);
        back.setSize(1, 4f / 3f);
        front.setPosition(-front.getWidth()/2f, -front.getHeight()/2f);
        back.setPosition(-back.getWidth()/2f, -back.getHeight()/2f);
        this.tcgeCard = card;
        vertices = convert(front.getVertices(), back.getVertices());
        // Two triangles per face: 0-1-2 and 2-3-0 for the front, 4-5-6 and 6-7-4 for the back.
        indices = new short[]{0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
        frontTexture = front.getTexture();
        backTexture = back.getTexture();
    }

    /**
     * Unlike the constructor, only the front sprite is resized and centred here; back is used with
     * whatever size and position it already has.
     */
    public void changeTexture(TcgeCard card, Sprite back, Sprite front) {
        front.setSize(1, 4f / 3f);
        front.setPosition(-front.getWidth()/2f, -front.getHeight()/2f);
        this.tcgeCard = card;
        vertices = convert(front.getVertices(), back.getVertices());
        indices = new short[]{0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
        frontTexture = front.getTexture();
        backTexture = back.getTexture();
    }

    /**
     * Sprite vertices are five floats each (x, y, packed colour, u, v); the colour is dropped, so
     * front[3] and front[4] are the first corner's u and v. The front sits at z 0.01 facing +Z,
     * the back at z -0.01 facing -Z with corners taken as 1, 0, 3, 2, which reverses the winding.
     */
    private static float[] convert (float[] front, float[] back) {
        float[] verts = {
                /*X*/ front[0],/*Y*/ front[1], 0.01f, 0, 0, 1, front[3], front[4],
                /*X*/front[5],/*Y*/front[6], 0.01f, 0, 0, 1, front[8], front[9],
                /*X*/front[10],/*Y*/front[11], 0.01f, 0, 0, 1, front[13], front[14],
                /*X*/front[15],/*Y*/front[16], 0.01f, 0, 0, 1, front[18], front[19],

                /*X*/ back[5],/*Y*/ back[6], -0.01f, 0, 0, -1, back[8], back[9],
                /*X*/back[0],/*Y*/back[1], -0.01f, 0, 0, -1, back[3], back[4],
                /*X*/back[15],/*Y*/back[16], -0.01f, 0, 0, -1, back[18], back[19],
                /*X*/back[10],/*Y*/back[11], -0.01f, 0, 0, -1, back[13], back[14]
        };

        return verts;
    }

    public void update () {
        // Lifts the card by up to 0.5 while it flips: 0 at angle 0 or 180, 0.5 at 90.
        float z = position.z + Math.abs(MathUtils.sinDeg(angle)) * 0.5f;
        // setToRotation clears any old translation, so trn below leaves the translation at exactly
        // (x, y, lifted z).
        transform.setToRotation(Vector3.Z,  rotation);
        if (angle != 0) {
            angleTransform.setToRotation(Vector3.Y, angle);
            transform.mul(angleTransform);
        }
        transform.trn(position.x, position.y, z);
    }

    public void dispose () {

    }

    public Card isMeshIntersected(Ray ray) {
        Vector3 intersection = new Vector3();
        // The ray is tested against the stored vertices with a stride of 8 floats; transform is
        // not applied here.
        if(ray != null && Intersector.intersectRayTriangles(ray, vertices, indices, 8, intersection)) {
            return this;
        } else {
            return null;
        }
    }
}
