package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.EffectHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Battle screen between P1 and P2. It keeps each side's attack card, support cards and bank cards,
 * the done piles and the kill counters that decide the match.
 */
public class BattleScreen extends StagedScreen {

    protected final ZombieWars game;
    protected final PerspectiveCamera cam;
    protected final Environment environment;
    protected final Stage stage;
    protected final CardActions actions;
    protected CampaignPart campaignPart;

    public Sprite p1Back;
    public Sprite p2Back;

    protected int state;
    protected Vector3 position = new Vector3();
    protected int killsP1;
    protected int killsP2;
    Array<ParticleEffectActor> effects = new Array<>();
    protected boolean win = false;
    protected boolean hasWeakness = false;
    protected boolean hasResistence = false;
    protected boolean pvp = false;
    public Label killsP1Label;
    protected Label killsP2Label;

    protected List<Card3D> p2supportCard;
    protected Card3D p2attackCard;
    protected List<Card3D> p2bankCard;

    protected List<Card3D> p1supportCard;
    protected Card3D p1attackCard;
    protected List<Card3D> p1bankCard;

    protected List<Card3D> p1doneCards;
    protected ArrayList<Card3D> p2doneCards;
    protected ArrayList<Card3D> p1cardHand;

    /**
     * Plays the attack animation and returns the seconds the caller should wait: 1.5 unless a
     * branch raises it. For effect animations, onDone runs with the hit, 0.5 seconds in.
     */
    public float performAnimation(final int animation, final Card3D source, final Card3D target, final Runnable onDone) {
        float waited = 1.5f;

        if (animation == 3) {
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxscratch);

                    // Projects the card's 3D position to the screen, then into stage coordinates,
                    // so the 2D particle actor appears over the target card.
                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    // Mirrors y against the stage height. For example, with a height of 480, a y
                    // of 100 becomes 380.
                    vector.y = getStage().getHeight() - vector.y;
                    // Only the scratch effect is offset. It starts at +75/+100 from the target and
                    // travels to -125/-200 from there.
                    vector.x += 75;
                    vector.y += 100;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "scratch");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x - 125, vector.y - 200, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 9) {
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxroar);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "bloodbath");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 16) {
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxexplosion);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "explosion");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 11) {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxhit1);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "purplewhirl");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 12) {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxscream);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "swirl");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animateThenWait(holder, vector.x, vector.y, vector.z, 0, 2f, 3f);
                }
            })));
            waited = 3.f;
        } else if (animation == 8) {
            addBloodSuckAnimation(target.position, source.position, 1f);

            stage.addAction(Actions.sequence(Actions.delay(0.25f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxslurp);
                    onDone.run();
                }
            })));
        } else if (animation == 10) {
            // Four scream bursts 0.2 seconds apart. onDone runs with the third one, at 0.4
            // seconds.
            addScreamAnimation(target.position, source.position, 2f);

            game.getSoundManager().play(game.sfxscream);
            stage.addAction(Actions.sequence(Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                }
            }), Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                    onDone.run();
                }
            }), Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                }
            })));
        } else if (animation == 6) {
            addVomitAnimation(source.position, target.position, 1f);
            game.getSoundManager().play(game.sfxvomit);
            stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            })));
        } else if (animation == 15) {
            addFireAnimation(source.position, target.position, 1f);
            game.getSoundManager().play(game.sfxvomit);
            stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            })));
        } else if (animation == 4) {
            // The source card swings three times, 0.5 and then 0.55 seconds apart, with slightly
            // different end rotations each time. onDone runs after about 1.55 seconds, within the
            // 2.5 returned.
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 359f, 0.75f, 2);
            game.getSoundManager().play(game.sfxscratch);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 225f, 358f, 0.75f, 2);

                    game.getSoundManager().play(game.sfxroar);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "blood");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    // Two blood effects start at the same point and move in opposite directions.
                    actions.animate(holder, vector.x - 100, vector.y - 200, vector.z, 0, 1);


                    holder = new EffectHolder(vector);
                    pe = new ParticleEffectActor(game, "blood");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);
                    actions.animate(holder, vector.x + 100, vector.y + 200, vector.z, 0, 1);
                }
            }), Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 357f, 0.75f, 2);
                }
            }), Actions.delay(0.55f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();
                }
            })));
            waited = 2.5f;
        } else if (animation == 1) {
            // P2's cards lunge at angle 0, every other card at 180.
            float angle;
            if (source == p2attackCard || p2supportCard.contains(source) || p2bankCard.contains(source))
                angle = 0f;
            else
                angle = 180f;

            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, angle, 2);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxbite);
                    onDone.run();
                }
            })));
        } else {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxhit1);
                    onDone.run();
                }
            })));
        }

        return waited;
    }

    protected void orderP1Handcards() {
        for (int i = 0; i < p1cardHand.size(); i++) {
            Card3D card = p1cardHand.get(i);

            // Hand cards sit one unit apart starting at x = -3, so a hand of seven spans -3 to 3.
            actions.animate(card, i - 3, -6, 1.1f, 0, 1);
        }
    }

    private void die(final Card3D card) {
        if (ZombieWars.doDebug) Gdx.app.log("ZombieWars", card.tcgeCard.getName("en") + " is killed");

        final boolean p1card;

        // Ownership is decided now, while the card is still in its lists; the delayed bookkeeping
        // below removes it from them.
        if (p1attackCard == card || p1supportCard.contains(card) || p1bankCard.contains(card))
            p1card = true;
        else
            p1card = false;

        // This loop relies on removeEnergy lowering getTotalEnergy on each pass. An element with
        // no matching energy card is removed without being sent to a done pile.
        while (card.getTotalEnergy() > 0) {
            int eleID = card.removeEnergy();
            Card energy = findEnergy(eleID);
            if (energy != null) {
                Card3D energy3D = new Card3D(energy, this);
                energy3D.angle = card.angle;
                energy3D.rotation = card.rotation;
                energy3D.position.set(card.position);
                energy3D.environment = environment;

                if (p1card)
                    sendToP1Done(energy3D);
                else
                    sendToP2Done(energy3D);
            }
        }

        // The attachment goes to the owner's done pile with the owner's back sprite, and is then
        // cleared from the card.
        if (card.attached != null) {
            Card attach;
            if (p1card)
                attach = new Card(card.attached, p1Back, p1Back);
            else
                attach = new Card(card.attached, p2Back, p2Back);

            Card3D energy3D = new Card3D(attach, this);
            energy3D.angle = card.angle;
            energy3D.rotation = card.rotation;
            energy3D.position.set(card.position);
            energy3D.environment = environment;

            if (p1card)
                sendToP1Done(energy3D);
            else
                sendToP2Done(energy3D);

            card.attached = null;
        }

        card.refreshDeadTexture(this);

        // The bookkeeping waits 0.5 seconds, after the dead texture is set.
        stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (p1card) {
                    sendToP1Done(card);
                    p1bankCard.remove(card);
                    p1supportCard.remove(card);

                    if (card == p1attackCard)
                        p1attackCard = null;

                    // A P1 loss scores for P2. P1 loses on reaching neededKills or on having no
                    // cards left. Otherwise an empty attack slot only switches state.
                    killsP2++;
                    updateP2Kills();

                    if (killsP2 >= campaignPart.neededKills)
                        loose();
                    else {
                        if (p1attackCard == null && p1supportCard.isEmpty() && p1bankCard.isEmpty())
                            loose();
                        else {
                            if (p1attackCard == null)
                                state = 1006;
                        }
                    }
                } else {
                    sendToP2Done(card);
                    p2bankCard.remove(card);
                    p2supportCard.remove(card);

                    // P2 has no empty-field check here. pickNewP2 covers it, but only when the
                    // dead card was P2's attacker.
                    killsP1++;
                    updateP1Kills();

                    if (killsP1 >= campaignPart.neededKills)
                        win();
                    else {
                        // p2attackCard is not cleared here; pickNewP2 clears it before choosing.
                        if (card == p2attackCard)
                            pickNewP2();
                    }
                }
            }
        })));
    }
    private void pickNewP2() {
        Card3D newAttack = null;
        p2attackCard = null;

        int maxDmg = 0;
        for (Card3D c : p2supportCard) {
            int dmg = rateForAttack(c);
            if (dmg > maxDmg) {
                maxDmg = dmg;
                newAttack = c;
            }
        }

        for (Card3D c : p2bankCard) {
            int dmg = rateForAttack(c);
            // Supporters only win on a strictly higher rating, so one rated zero or less is never
            // picked. A bank card wins on a higher rating, when nothing has been chosen yet, or on
            // a tie with a chosen supporter. For example, a supporter rated 30 and a bank card
            // rated 30 picks the bank card.
            if (dmg > maxDmg || newAttack == null || (dmg == maxDmg && newAttack.tcgeCard.isSupporter())) {
                maxDmg = dmg;
                newAttack = c;
            }
        }

        // Neither list held a card, so P2 has nothing left to field and the player wins.
        if (newAttack == null) {
            win();
        }else{
            // In pvp this method leaves p2attackCard null and does not move any card.
            if (!pvp) {
                p2supportCard.remove(newAttack);
                p2bankCard.remove(newAttack);
                orderP2Bank();

                p2attackCard = newAttack;

                game.getSoundManager().play(game.sfxmove);
                actions.animatePath(p2attackCard, 0, 1, 1.01f, 0, 2);
            }
        }
    }

    protected void updateP2Kills() {
        // Shown as kills over needed kills, for example "3/10".
        killsP2Label.setText(killsP2 + "/" + campaignPart.neededKills);
    }

    protected void updateP1Kills() {
        killsP1Label.setText(killsP1 + "/" + campaignPart.neededKills);
    }

    private void sendToP2Done(Card3D card) {
        game.getSoundManager().play(game.sfxtodone);
        p2doneCards.add(card);
        // Each new done card sits 0.01 higher than the last, so the most recent card lies on top.
        // For example, the fifth card is at 0.05.
        actions.animate(card, -4, 5, p2doneCards.size() * 0.01f, 0, 2);
    }

    protected void sendToP1Done(Card3D card) {
        game.getSoundManager().play(game.sfxtodone);
        p1doneCards.add(card);
        actions.clearFor(card);

        // The P1 pile uses the same stacking height but lies at 3.75/-3 and is reached by a path.
        actions.animatePath(card, 3.75f, -3, p1doneCards.size() * 0.01f, 0, 2);
    }

    private int rateForAttack(Card3D card) {
        // The rating is remaining hp plus the damage of every usable, damaging, non-special
        // attack. For example, hp 100, damage 40 and one usable 30 attack give 90.
        int rating = (card.tcgeCard.hp - card.damage);
        boolean canAttack = false;
        for (CardAttack a : card.tcgeCard.getAttacks()) {
            if (card.canPerform(a)) {
                if (a.dealsDamage() && !a.isSpecial()) {
                    rating += a.getAttackDmg();
                    canAttack = true;
                }
            }
        }

        // A card with no usable attack keeps a tenth of its rating, by integer division: 60
        // becomes 6, and anything under 10 becomes 0.
        if (canAttack)
            return rating;
        else
            return rating / 10;
    }

    /**
     * Order matters: the attachment bonus, the attachment reduction and the target's enforced
     * value apply first, then the result is clamped at zero, then weakness and resistance scale
     * it. For example, 30 with a subtype 71 attachment gives 50, minus enforced 10 gives 40, and
     * weakness makes it 60.
     */
    private int calcDamageFrom(Card3D card, CardAttack a, Card3D target) {
        int damage = a.getAttackDmg();

        if (card.attached != null && card.attached.cardSubType == 71)
            damage += 20;

        if (target.attached != null && target.attached.cardSubType == 72)
            damage -= 20;

        damage -= target.enforced;

        if (damage < 0)
            damage = 0;

        if (target.tcgeCard.weakness > 0 && target.tcgeCard.weakness == card.tcgeCard.element) {
            // The compound assignment truncates back to int, so 25 becomes 37, not 37.5. If
            // weakness and resistance both match, both apply: 30 becomes 45, then 22.
            damage *= 1.5f;
            // These flags are overwritten on every call, so they only describe the most recent
            // damage calculation.
            hasWeakness = true;
        } else
            hasWeakness = false;

        if (target.tcgeCard.resistence > 0 && target.tcgeCard.resistence == card.tcgeCard.element) {
            damage *= 0.5f;
            hasResistence = true;
        } else
            hasResistence = false;

        return damage;
    }

    private Card findEnergy(int eleID) {
        // Returns a new Card for the first card of type 20 with the given element, or null if none
        // matches.
        for (TcgeCard c : game.getCallback().getCards())
            if (c.cardType == 20 && c.element == eleID)
                return new Card(c, p1Back, p1Back);

        return null;
    }

}
