/*
 * Two-sided battle card that is drawn as a libGDX Renderable and also holds the play state of a
 * card: loaded energy per element, damage, status flags and an attached card. refreshTexture and
 * refreshDeadTexture build the front sprite, material and mesh that update and dispose later use;
 * addDamage, reset and applyCard change state and then call refreshTexture so the front image is
 * rebuilt. update turns angle, rotation, scale and position into worldTransform and, by angle,
 * chooses which face's texture the material shows. canPerform, canRetreat, rateEnergy and
 * removeEnergy read the energy counters.
 */
package de.belrivex.zombiewars.screens.utils3d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.BattleScreen;

import java.util.ArrayList;
import java.util.List;

public class Card3D extends Renderable implements Disposable {
    private final BattleScreen battleScreen;
    /**
     * Data of the card set by applyCard; a later applyCard replaces it.
     */
    public TcgeCard attached;

    private short[] indices;
    private float[] vertices;
    /**
     * Applied to x and y only in update.
     */
    public float scale = 1.0F;
    /**
     * Cleared by every call to reset.
     */
    public boolean cardUsed = false;
    protected Mesh mesh;
    public TcgeCard tcgeCard;
    private Sprite back;
    public Sprite front;
    public Vector3 position;
    /**
     * Energy counters per element; canPerform, canRetreat, rateEnergy and getTotalEnergy read
     * them, and removeEnergy takes one unit at a time.
     */
    public int basicEnergyLoaded = 0;
    public int meatEnergyLoaded = 0;
    public int bloodEnergyLoaded = 0;
    public int psychoEnergyLoaded = 0;
    public int cyborgEnergyLoaded = 0;
    public int mankindEnergyLoaded = 0;
    public int ghostEnergyLoaded = 0;
    public FrameBuffer framebuffer;
    public int damage = 0;
    public boolean paralyzed = false;
    public boolean crazy = false;
    /**
     * Cleared by reset(true) and by refreshDeadTexture.
     */
    public float enforced = 0;
    public float angle;
    public float rotation;
    /**
     * Tracks which texture the material currently holds; it starts false, matching refreshTexture
     * choosing the back texture at first.
     */
    private boolean frontSideVisible = false;
    /**
     * Null until getId or setId assigns it.
     */
    private Long id;


    /**
     * back is set before refreshTexture, which resizes it; position is copied, so moving this card
     * leaves the source Card unchanged.
     */
    public Card3D(Card card, BattleScreen battleScreen) {
        tcgeCard = card.tcgeCard;
        back = new Sprite(card.backTexture);
        position = new Vector3(card.position);
        angle = card.angle;
        rotation = card.rotation;
        this.battleScreen = battleScreen;
        refreshTexture(battleScreen);
    }

    /**
     * With withTexture false no sprite, mesh or material is built; only this branch sets back,
     * which refreshTexture resizes.
     */
    public Card3D(Card card, boolean withTexture, BattleScreen battleScreen) {
        tcgeCard = card.tcgeCard;
        this.battleScreen = battleScreen;
        this.position = new Vector3(card.position);
        this.angle = card.angle;
        this.rotation = card.rotation;
        if (withTexture) {
            back = new Sprite(card.backTexture);
            refreshTexture(battleScreen);
        }
    }

    /**
     * Unlike Card.convert, both faces lie at z 0 and the corner order is swapped: front as 1, 0,
     * 3, 2 and back as 0, 1, 2, 3, with normals +Z and -Z. One material texture covers both faces,
     * so update picks which image is shown.
     */
    public static float[] convert (float[] front, float[] back) {
        float[] verts = {
                /*X*/ front[5],/*Y*/ front[6], 0f, 0, 0, 1, front[8], front[9],
                /*X*/front[0],/*Y*/front[1], 0f, 0, 0, 1, front[3], front[4],
                /*X*/front[15],/*Y*/front[16], 0f, 0, 0, 1, front[18], front[19],
                /*X*/front[10],/*Y*/front[11], 0f, 0, 0, 1, front[13], front[14],

                /*X*/back[0],/*Y*/back[1], 0f, 0, 0, -1, back[3], back[4],
                /*X*/back[5],/*Y*/back[6], 0f, 0, 0, -1, back[8], back[9],
                /*X*/back[10],/*Y*/back[11], 0f, 0, 0, -1, back[13], back[14],
                /*X*/back[15],/*Y*/back[16], 0f, 0, 0, -1, back[18], back[19]
        };

        return verts;
    }

    @Override
    public void dispose() {
        mesh.dispose();
        if (material != null) {
            material.clear();
        }
        // Textures shared with battleScreen.p1Back or p2Back are skipped, so those backs stay
        // usable; only this card's own textures are disposed.
        if(front != null && front.getTexture() != battleScreen.p1Back.getTexture()
                && front.getTexture() != battleScreen.p2Back.getTexture()) {
            front.getTexture().dispose();
        }
        if(back != null && back.getTexture() != battleScreen.p1Back.getTexture()
                && back.getTexture() != battleScreen.p2Back.getTexture()) {
            back.getTexture().dispose();
        }
        if (framebuffer != null) {
            framebuffer.dispose();
        }
    }

    public Card3D isMeshIntersected(Ray ray) {
        Vector3 intersection = new Vector3();
        if(ray != null && Intersector.intersectRayTriangles(ray, vertices, indices, 8, intersection)) {
            return this;
        } else {
            return null;
        }
    }


    public void update () {
        // Lift of up to 0.5 at 90 degrees; taken before wrapping, which the sine ignores.
        float z = position.z + Math.abs(MathUtils.sinDeg(angle)) * 0.5f;
        // Wraps by one step only: 370 becomes 10 and -30 becomes 330; 360 stays 360, and values
        // above 720 or below -360 stay outside 0 to 360.
        if(angle > 360) {
            angle = angle - 360;
        }
        if(angle < 0) {
            angle = angle + 360;
        }
        if(back != null) {
            // Angles from 90 to 270 inclusive show the back texture, others the front; the flag
            // makes material.set run only when the side changes, not every frame.
            if ((angle >= 90 && angle <= 270) && frontSideVisible) {
                material.set(TextureAttribute.createDiffuse(back.getTexture()));
                frontSideVisible = false;
            } else if ((angle < 90 || angle > 270) && !frontSideVisible) {
                material.set(TextureAttribute.createDiffuse(front.getTexture()));
                frontSideVisible = true;
            }
        }
        // The result is Z rotation times Y rotation times scale, so vertices are scaled first,
        // flipped about Y, then turned about Z; setToRotation clears the old translation, so trn
        // sets it to (x, y, lifted z).
        worldTransform.setToRotation(Vector3.Z, rotation);
        if (angle != 0) {
            Matrix4 angleTransform = new Matrix4();
            angleTransform.setToRotation(Vector3.Y, angle);
            worldTransform.mul(angleTransform);
        }
        if(scale != 1) {
            Matrix4 scaleTransform = new Matrix4();
            // z scale stays 1, so only the card's width and height change.
            scaleTransform.setToScaling(scale, scale, 1);
            worldTransform.mul(scaleTransform);
        }
        worldTransform.trn(position.x, position.y, z);
    }

    public void refreshTexture(BattleScreen battleScreen) {
        // The old mesh and front texture are disposed before replacement; the back sprite and its
        // texture are kept and reused.
        if (mesh != null) {
            mesh.dispose();
        }
        if (front != null) {
            front.getTexture().dispose();
        }
        if (material != null) {
            material.clear();
        }

        // Built from this card as it is now, which is why callers change damage, attached or
        // status flags before calling.
        front = new Sprite(ZombieWars.instance.getCardFor(this));
        front.setSize(1, 1.3076923f);
        back.setSize(1, 1.3076923f);
        front.setPosition(-front.getWidth()/2f, -front.getHeight()/2f);
        back.setPosition(-back.getWidth()/2f, -back.getHeight()/2f);
        // Uses the side currently marked visible, so a rebuild does not flip the shown face; with
        // blending off, the 0.5 alpha test discards fragments below half alpha.
        material = new Material(TextureAttribute.createDiffuse(frontSideVisible ? front.getTexture() : back.getTexture()),
                new BlendingAttribute(false, 1f), FloatAttribute.createAlphaTest(0.5f));

        vertices = convert(front.getVertices(), back.getVertices());
        indices = new short[]{0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
        // Static mesh sized for exactly 8 vertices and 12 indices, matching the output of convert
        // and the index array.
        this.mesh = new Mesh(true, 8, 12,
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.TexCoords(0));
        meshPart.mesh = mesh;
        meshPart.mesh.setVertices(vertices);
        meshPart.mesh.setIndices(indices);
        meshPart.offset = 0;
        // Draws all 12 indices as triangles; meshPart.update recomputes the part's bounds from the
        // new vertices.
        meshPart.size = meshPart.mesh.getNumIndices();
        meshPart.primitiveType = GL20.GL_TRIANGLES;
        meshPart.update();
        // Skipped when no screen is passed, so the screen is then not told of the rebuild.
        if (battleScreen != null) {
            battleScreen.checkForRefresh(this);
        }
    }

    public void refreshDeadTexture(BattleScreen battleScreen) {
        // Clears damage and status but keeps loaded energy, the attached card and cardUsed, then
        // rebuilds exactly like refreshTexture.
        damage = 0;
        paralyzed = false;
        crazy = false;
        enforced = 0;
        if (mesh != null) {
            mesh.dispose();
        }
        if (front != null) {
            front.getTexture().dispose();
        }
        if (material != null) {
            material.clear();
        }

        front = new Sprite(ZombieWars.instance.getCardFor(this));
        front.setSize(1, 1.3076923f);
        back.setSize(1, 1.3076923f);
        front.setPosition(-front.getWidth()/2f, -front.getHeight()/2f);
        back.setPosition(-back.getWidth()/2f, -back.getHeight()/2f);
        material = new Material(TextureAttribute.createDiffuse(frontSideVisible ? front.getTexture() : back.getTexture()),
                new BlendingAttribute(false, 1f), FloatAttribute.createAlphaTest(0.5f));

        vertices = convert(front.getVertices(), back.getVertices());
        indices = new short[]{0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
        this.mesh = new Mesh(true, 8, 12,
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.TexCoords(0));
        meshPart.mesh = mesh;
        meshPart.mesh.setVertices(vertices);
        meshPart.mesh.setIndices(indices);
        meshPart.offset = 0;
        meshPart.size = meshPart.mesh.getNumIndices();
        meshPart.primitiveType = GL20.GL_TRIANGLES;
        meshPart.update();
        if (battleScreen != null) {
            battleScreen.checkForRefresh(this);
        }
    }

    public boolean canRetreat() {
        // Energy of any element counts toward the withdraw cost: withdraw 2 with 1 basic and 1
        // ghost loaded returns true.
        int cost = tcgeCard.withdraw;
        int total = basicEnergyLoaded  + meatEnergyLoaded + bloodEnergyLoaded + psychoEnergyLoaded +
                cyborgEnergyLoaded + mankindEnergyLoaded + ghostEnergyLoaded;
        return cost <= total;
    }

    /**
     * Only the element named by the special cost pays it; leftover energy of every element plus
     * basic then pays the basic cost. Example: 2 blood special and 1 basic, loaded 2 blood and 1
     * meat: blood left 0, remaining 0 + 1 meat = 1, enough, so true.
     */
    public boolean canPerform(CardAttack ability) {
        int remainingEnergy = basicEnergyLoaded;
        int meatAmount = meatEnergyLoaded;
        // A special type matching none of the six elements deducts nothing, so only the basic cost
        // is checked.
        meatAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_MEAT ? ability.getCostSpecial() : 0;
        if (meatAmount < 0) {
            return false;
        }
        int bloodAmount = bloodEnergyLoaded;
        bloodAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_BLOOD ? ability.getCostSpecial() : 0;
        if (bloodAmount < 0) {
            return false;
        }
        int psychoAmount = psychoEnergyLoaded;
        psychoAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_PSYCHO ? ability.getCostSpecial() : 0;
        if (psychoAmount < 0) {
            return false;
        }
        int cyborgAmount = cyborgEnergyLoaded;
        cyborgAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_CYBORG ? ability.getCostSpecial() : 0;
        if (cyborgAmount < 0) {
            return false;
        }
        int mankindAmount = mankindEnergyLoaded;
        mankindAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_MANKIND ? ability.getCostSpecial() : 0;
        if (mankindAmount < 0) {
            return false;
        }
        int ghostAmount = ghostEnergyLoaded;
        ghostAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_GHOST ? ability.getCostSpecial() : 0;
        if (ghostAmount < 0) {
            return false;
        }

        remainingEnergy += meatAmount + bloodAmount + psychoAmount + cyborgAmount + mankindAmount + ghostAmount;

        if (remainingEnergy < ability.getCostBasic()) {
            return false;
        }

        return true;
    }

    public Long getId() {
        // Taken from the clock on first call unless setId ran first; it stays fixed until setId
        // changes it.
        if (id == null) {
            id = System.currentTimeMillis();
        }
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTotalEnergy() {
        return basicEnergyLoaded  + meatEnergyLoaded + bloodEnergyLoaded + psychoEnergyLoaded +
                cyborgEnergyLoaded + mankindEnergyLoaded + ghostEnergyLoaded;
    }

    public void addDamage(int damage, BattleScreen battleScreen) {
        this.damage += damage;
        refreshTexture(battleScreen);
    }

    public int getTotalHp() {
        // Not clamped: damage above hp gives a negative result.
        return tcgeCard.hp - damage;
    }

    /**
     * cardUsed is always cleared. resetAll clears only enforced and keeps paralyzed and crazy;
     * otherwise both flags are cleared and enforced stays. The texture is rebuilt only when a set
     * flag was cleared.
     */
    public void reset(boolean resetAll, BattleScreen battleScreen) {
        this.cardUsed = false;
        boolean refresh = false;
        if (resetAll) {
            this.enforced = 0;
            refresh = false;
        } else {
            if (paralyzed || crazy) {
                refresh = true;
            }
            this.paralyzed = false;
            this.crazy = false;
        }

        if (refresh) {
            refreshTexture(battleScreen);
        }
    }

    /**
     * Scores how close loaded energy comes to paying each attack that cannot yet be performed and
     * returns the best score, using background.element to decide which special element counts. It
     * returns 0 when there are no attacks or all can already be performed, and negative scores
     * never win because maxValue starts at 0.
     */
    public float rateEnergy(TcgeCard background) {
        float maxValue = 0;
        float value = 0;
        boolean possible = false;
        for (CardAttack ability : tcgeCard.getAttacks()) {
            if (canPerform(ability)) {
                // Once set, every later non-performable attack in list order has its score scaled
                // by 0.9; earlier ones are not.
                possible = true;
                continue;
            }
            int basicAmount = basicEnergyLoaded;
            int meatAmount = meatEnergyLoaded;
            meatAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_MEAT ? ability.getCostSpecial() : 0;
            int bloodAmount = bloodEnergyLoaded;
            bloodAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_BLOOD ? ability.getCostSpecial() : 0;
            int psychoAmount = psychoEnergyLoaded;
            psychoAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_PSYCHO ? ability.getCostSpecial() : 0;
            int cyborgAmount = cyborgEnergyLoaded;
            cyborgAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_CYBORG ? ability.getCostSpecial() : 0;
            int mankindAmount = mankindEnergyLoaded;
            mankindAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_MANKIND ? ability.getCostSpecial() : 0;
            int ghostAmount = ghostEnergyLoaded;
            ghostAmount -= ability.getCostSpecialType() == TcgeCard.ELEMENT_GHOST ? ability.getCostSpecial() : 0;

            // A special shortfall scores 75 minus 10 per missing unit, only when the special type
            // equals background.element: blood 2 needed with 1 loaded gives 75 - 10 = 65.
            if (ability.getCostSpecial() > 0) {
                if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_MEAT && meatAmount < 0) {
                    value = 75 + (meatAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_BLOOD && bloodAmount < 0) {
                    value = 75 + (bloodAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_PSYCHO && psychoAmount < 0) {
                    value = 75 + (psychoAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_CYBORG && cyborgAmount < 0) {
                    value = 75 + (cyborgAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_MANKIND && mankindAmount < 0) {
                    value = 75 + (mankindAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else if (ability.getCostSpecialType() == background.element && background.element == TcgeCard.ELEMENT_GHOST && ghostAmount < 0) {
                    value = 75 + (ghostAmount * 10);
                    if (possible) {
                        value = (float)(0.9 * value);
                    }
                } else {
                    value = 0;
                }
            } else {
                value = 0;
            }

            // min(0, sum) keeps the full basic cost when the leftover is not negative and adds any
            // deficit on top: cost 1 with a sum of -1 gives 2, scoring 60 - 20 = 40, which loses
            // to a special score of 65.
            int missingBasic = ability.getCostBasic() - Math.min(0, basicAmount + mankindAmount + bloodAmount + meatAmount + psychoAmount + cyborgAmount + ghostAmount);

            if (missingBasic > 0 && (60 - (missingBasic * 10)) > value) {
                value = 60 - (missingBasic * 10);
                if (possible) {
                    value = (float)(0.9 * value);
                }
            }

            if (value > maxValue) {
                maxValue = value;
            }

        }
        return maxValue;
    }

    public List<CardAttack> getPossibleAttacks() {
        List<CardAttack> abilities = new ArrayList<>();
        // Keeps the order of the attack list.
        for (CardAttack ability : tcgeCard.getAttacks()) {
            if (canPerform(ability)) {
                abilities.add(ability);
            }
        }
        return abilities;
    }

    /**
     * Takes one unit: first of the card's own element, else basic; if none was taken, the first
     * available in the order meat, blood, mankind, cyborg, psycho, ghost, basic. Returns 0 basic,
     * 1 meat, 2 blood, 3 psycho, 4 cyborg, 5 mankind, 6 ghost, or -1 when nothing is loaded.
     * Example: a meat card with no meat or basic but 2 blood returns 2 and leaves 1 blood.
     */
    public int removeEnergy() {
        int energyType = -1;
        if (tcgeCard.element == TcgeCard.ELEMENT_GHOST && ghostEnergyLoaded > 0) {
            energyType = 6;
            ghostEnergyLoaded--;
        } else if (tcgeCard.element == TcgeCard.ELEMENT_MEAT && meatEnergyLoaded > 0) {
            energyType = 1;
            meatEnergyLoaded--;
        } else if (tcgeCard.element == TcgeCard.ELEMENT_MANKIND && mankindEnergyLoaded > 0) {
            energyType = 5;
            mankindEnergyLoaded--;
        } else if (tcgeCard.element == TcgeCard.ELEMENT_CYBORG && cyborgEnergyLoaded > 0) {
            energyType = 4;
            cyborgEnergyLoaded--;
        } else if (tcgeCard.element == TcgeCard.ELEMENT_BLOOD && bloodEnergyLoaded > 0) {
            energyType = 2;
            bloodEnergyLoaded--;
        } else if (tcgeCard.element == TcgeCard.ELEMENT_PSYCHO && psychoEnergyLoaded > 0) {
            energyType = 3;
            psychoEnergyLoaded--;
        } else if (basicEnergyLoaded > 0) {
            energyType = 0;
            basicEnergyLoaded--;
        }

        if (energyType < 0 && meatEnergyLoaded > 0) {
            energyType = 1;
            meatEnergyLoaded--;
        } else if (energyType < 0 && bloodEnergyLoaded > 0) {
            energyType = 2;
            bloodEnergyLoaded--;
        } else if (energyType < 0 && mankindEnergyLoaded > 0) {
            energyType = 5;
            mankindEnergyLoaded--;
        } else if (energyType < 0 && cyborgEnergyLoaded > 0) {
            energyType = 4;
            cyborgEnergyLoaded--;
        } else if (energyType < 0 && psychoEnergyLoaded > 0) {
            energyType = 3;
            psychoEnergyLoaded--;
        } else if (energyType < 0 && ghostEnergyLoaded > 0) {
            energyType = 6;
            ghostEnergyLoaded--;
        } else if (energyType < 0 && basicEnergyLoaded > 0) {
            energyType = 0;
            basicEnergyLoaded--;
        }
        return energyType;
    }

    /**
     * Replaces any earlier attached card, then rebuilds the texture from the new state.
     */
    public void applyCard(Card3D card, BattleScreen battleScreen) {
        attached = card.tcgeCard;
        refreshTexture(battleScreen);
    }

    /**
     * Same as the Card3D overload, taking the data from a plain Card.
     */
    public void applyCard(Card card, BattleScreen battleScreen) {
        attached = card.tcgeCard;
        refreshTexture(battleScreen);
    }
}
