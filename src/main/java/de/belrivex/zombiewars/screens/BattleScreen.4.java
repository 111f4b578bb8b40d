package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves attacks for both players. Outside pvp, p2's draws, retargeting and card moves happen
 * automatically.
 */
public class BattleScreen extends StagedScreen {

    protected Card3D p1attackCard;    // p1 card currently battling
    protected List<Card3D> p1supportCard; // p1 support cards
    protected List<Card3D> p1bankCard;    // p1 reserved cards

    protected Card3D p2attackCard;    // p2 card currently battling
    protected List<Card3D> p2bankCard;    // p2 reserved cards
    protected List<Card3D> p2supportCard;

    protected int state;

    protected boolean paralyze;

    /**
     * The length of the last scheduled attack animation, or the fixed wait for non-animated
     * actions.
     */
    protected float waitTimer;

    protected Vector3 position = new Vector3();

    protected Card3D chosenCard;

    protected Vector3 openedCardPos = new Vector3();

    protected List<Image> openCardAttacks = new ArrayList<Image>();

    /**
     * Keyed by the attacking card's element; p1's attacks only.
     */
    protected Map<Integer, Integer> dealtDamage = new HashMap<Integer, Integer>();
    protected Map<Integer, Integer> killedEnemies = new HashMap<Integer, Integer>();

    protected Orb doneOrb;

    protected boolean hasWeakness = false;
    protected boolean hasResistence = false;

    protected boolean pvp = false;

    protected final ZombieWars game;
    protected final Stage stage;
    protected final Environment environment;
    protected final CardActions actions;
    protected Image modalCardAction;



    protected void p2performAction(Card3D attackingCard, final CardAttack attack, Card3D target) {

        Card3D target2 = target;
        // When a crazy card's coin flip succeeds outside pvp, it can hit its own side. Each bank
        // card, then each support card, replaces the target on its own 50% flip, so the last card
        // to win a flip is hit and support cards override bank cards. If every flip fails, the
        // chosen target stays.
        if (!pvp && attackingCard.crazy && MathUtils.randomBoolean()) {
            for (Card3D p2 : p2bankCard) {
                if (MathUtils.randomBoolean())
                    target2 = p2;
            }
            for (Card3D p2 : p2supportCard) {
                if (MathUtils.randomBoolean())
                    target2 = p2;
            }
        }
        // A final copy of the target is needed by the anonymous Runnables below.
        final Card3D target3 = target2;

        final Group actg = new Group();
        actg.setSize(800, 100);
        actg.addActor(new Image(game.actg));

        Label label = new Label(attack.getName(game.msg.get("language")), game.whiteFontStyle);
        label.setWidth(800);
        label.setAlignment(Align.center);
        label.setPosition(0, 20);
        actg.addActor(label);

        // The origin is the centre of the 800x100 group, so the banner grows and shrinks from its
        // middle. It scales in for 0.5 s, holds for 1 s, scales out for 0.5 s, then removes
        // itself.
        actg.setOrigin(400, 50);
        actg.setScale(0);
        actg.setPosition(stage.getWidth()/2 - 400, 400);
        actg.addAction(Actions.sequence(Actions.scaleTo(1, 1, 0.5f),
                Actions.delay(1),
                Actions.scaleTo(0, 0, 0.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        actg.remove();
                    }
                })));
        stage.addActor(actg);


        // p2 always spends the card, special or not.
        attackingCard.cardUsed = true;

        // selected attack is a attacking move -> do the animation
        if (attack.getAttackType() == 1 || attack.getAttackType() == 9 ||
                attack.getAttackType() == 10 || attack.getAttackType() == 30 ||
                attack.getAttackType() == 8 || attack.getAttackType() == 12 ||
                attack.getAttackType() == 6 || attack.getAttackType() == 5 ||
                attack.getAttackType() == 4 || attack.getAttackType() == 3 ||
                attack.getAttackType() == 50 || attack.getAttackType() == 7 ||
                attack.getAttackType() == 2 || attack.getAttackType() == 40)
        {
            if (game.doDebug)
                Gdx.app.log("ZombieWars", "p2 attacking card at " + target3.position.x + ", " + target3.position.y);
            openedCardPos.set(attackingCard.position);
            // Damage is fixed now, before the animation, and only applied in the callback, so
            // changes to the cards during the animation do not alter it.
            final int damage = calcDamageFrom(attackingCard, attack, target3);
            // performAnimation returns the animation length. Every follow-up effect below is
            // delayed by that length so it lands after the main hit.
            waitTimer = performAnimation(attack.getAttackAnimation(), attackingCard, target3, new Runnable() {
                @Override
                public void run() {
                    // The attacker returns to wherever it came from: the active slot, the support
                    // row or the bank.
                    if (attackingCard == p2attackCard) {
                        actions.animate(p2attackCard, 0f, 1.0f, 1.01f, 0, 2.0f);
                    } else if (p2supportCard.contains(attackingCard)) {
                        orderP2Support();
                    } else if (p2bankCard.contains(attackingCard)) {
                        orderP2Bank();
                    }
                    // On p2's side, the energy loss, heal and enforce run before the damage is
                    // applied, and they run even if the target dies.
                    if (attack.getAttackType() == 9) {
                        p2removeEnergy(attackingCard);
                        attackingCard.refreshTexture(BattleScreen.this);
                    } else if (attack.getAttackType() == 8) {
                        p1removeEnergy(target3);
                        p2removeEnergy(attackingCard);
                        attackingCard.refreshTexture(BattleScreen.this);
                    } else if (attack.getAttackType() == 10) {
                        heal(10, attackingCard, attackingCard);
                    } else if (attack.getAttackType() == 30) {
                        enforce(10, attackingCard, attackingCard);
                    }
                    target3.addDamage(damage, BattleScreen.this);
                    showDamage(target3, attack, damage);

                    // Outside pvp, p2 draws one card and reorders its hand after a kill.
                    if (target3.getTotalHp() <= 0) {

                        die(target3); // Card died
                        if (!pvp) {
                            pickP2Cards(1);
                            orderP2HandCards();
                        }

                    } else if (attack.getAttackType() == 40) {
                        paralyze(target3);
                    } else if (attack.getAttackType() == 12) {
                        crazy(target3);
                    }

                }
            });
            // The UI stays blocked one second longer than the animation so the delayed follow-up
            // effects finish before input returns.
            blockUI(waitTimer+1.0f);

            // add recoil damage
            if (attack.getAttackType() == 2 || attack.getAttackType() == 7 ||
                    attack.getAttackType() == 6 || attack.getAttackType() == 4) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                attackingCard.addDamage(10, BattleScreen.this);
                                showDamage(attackingCard, attack, 10);
                                if (attackingCard.getTotalHp() <= 0) {
                                    die(attackingCard);
                                }
                            }
                        })
                ));
            }

            if (attack.getAttackType() == 50) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // A target that is neither p2's active nor support card, or that
                                // is dead, is treated as p1's and sent to p1's bank. Losing the
                                // active p1 card also switches state to 1006.
                                if ((target3 != p2attackCard && !p2supportCard.contains(target3))
                                        || target3.getTotalHp() <= 0) {
                                    if (target3 == p1attackCard) {
                                        p1attackCard = null;
                                    }
                                    sendToBank(target3);
                                    orderP1Bank();
                                    if (p1attackCard == null) {
                                        state = 1006;
                                    }
                                } else {
                                    if (target3 == p2attackCard)
                                        pickNewP2();
                                    sendToP2Bank(target3);
                                    orderP2Bank();
                                    pickNewP2();
                                }
                            }
                        })
                ));
            }

            // Types 5, 6 and 7 splash 10 damage onto every p1 card except the main target: the
            // active card, support cards and bank cards.
            if (attack.getAttackType() == 5 || attack.getAttackType() == 7 ||
                    attack.getAttackType() == 6) {
                // These flags are cleared when the splash is scheduled, after the main damage was
                // calculated, not when the splash lands.
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, true);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                                for (Card3D p1 : p1bankCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

            // Type 7 also splashes 10 onto p2's own cards. Together with recoil and the p1 splash,
            // it hurts both sides.
            if (attack.getAttackType() == 7) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, true);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, true);
                                    }
                                }
                                for (Card3D p2 : p2bankCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

            // Types 3 and 4 splash only p1's active and support cards; the bank is spared.
            if (attack.getAttackType() == 4 || attack.getAttackType() == 3) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, true);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

        } else if (attack.getAttackType() == 13) {
            // Type 13 heals the target by the attack's damage value.
            heal(attack.getAttackDmg(), attackingCard, target3);
            attackingCard.cardUsed = true;
            waitTimer = 3;
        } else {
            waitTimer = 1.0f;
            blockUI(waitTimer);
            Gdx.app.log("ZombieWars", "p2performAction: Unknown attack type " + attack.getAttackType());
        }

    }

    /**
     * The damage is shown with no attack attached. Outside pvp, any death here makes p2 draw one
     * card, whichever side lost it.
     */
    private void dealDamageTo(Card3D p1, int damage, boolean isP2) {
        p1.addDamage(damage, this);
        showDamage(p1, null, damage);

        if (p1.getTotalHp() <= 0) {

            die(p1); // Card died

            if (!pvp) {
                pickP2Cards(1);
                orderP2HandCards();
            }
        }
    }

    /**
     * The removed energy becomes a new card placed at the attacker's position, angle and rotation,
     * so it leaves from there. If no energy card is found, nothing happens. The caller refreshes
     * the attacker's texture.
     */
    protected void p2removeEnergy(Card3D attackingCard) {
        Card p2card = findEnergy(attackingCard.removeEnergy());
        if (p2card != null) {
            Card3D pq2 = new Card3D(p2card, this);
            pq2.angle = attackingCard.angle;
            pq2.rotation = attackingCard.rotation;
            pq2.position.set(attackingCard.position);
            pq2.environment = environment;
            sendToP2Done(pq2);
        }
    }

    protected void p1performAction(CardAttack theAction, final Card3D target) {
        p1performAction(chosenCard, theAction, target);
    }

    protected void p1performAction(final Card3D attackingCard, final CardAttack theAction, final Card3D target) {


        Card3D target2 = target;
        // When a crazy card's coin flip succeeds outside pvp, it can hit p1's own cards. Each bank
        // card, then each support card, replaces the target on its own 50% flip, so the last card
        // to win a flip is hit. If every flip fails, the chosen target stays.
        if (!pvp && attackingCard.crazy && MathUtils.randomBoolean()) {
            for (Card3D p1 : p1bankCard) {
                if (MathUtils.randomBoolean())
                    target2 = p1;
            }
            for (Card3D p1 : p1supportCard) {
                if (MathUtils.randomBoolean())
                    target2 = p1;
            }
        }
        final Card3D target3 = target2;

        // Special actions leave the card unused, so it can still act this turn.
        if (!theAction.isSpecial()) {
            attackingCard.cardUsed = true;
        }

        // selected attack is a attacking move -> do the animation
        if (theAction.getAttackType() == 1 || theAction.getAttackType() == 9 ||
                theAction.getAttackType() == 10 || theAction.getAttackType() == 30 ||
                theAction.getAttackType() == 8 || theAction.getAttackType() == 12 ||
                theAction.getAttackType() == 6 || theAction.getAttackType() == 5 ||
                theAction.getAttackType() == 4 || theAction.getAttackType() == 3 ||
                theAction.getAttackType() == 50 || theAction.getAttackType() == 7 ||
                theAction.getAttackType() == 2 || theAction.getAttackType() == 40)
        {
            final int damage = calcDamageFrom(attackingCard, theAction, target3);
            // Damage is tallied per element when the attack is scheduled, and a missing key counts
            // as 0. For example, hits of 20 and 15 store 20, then 35.
            final Integer integer = dealtDamage.get(attackingCard.tcgeCard.element);
            Integer newValue = integer == null ? 0 : integer;
            dealtDamage.put(attackingCard.tcgeCard.element, newValue + damage);

            waitTimer = performAnimation(theAction.getAttackAnimation(), attackingCard, target3,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (theAction.getAttackType() == 8) {
                                p2removeEnergy(target3);
                                p1removeEnergy(attackingCard);
                                attackingCard.refreshTexture(BattleScreen.this);
                            }
                            target3.addDamage(damage, BattleScreen.this);
                            showDamage(target3, theAction, damage);
                            hideCardView();

                            // On p1's side, heal (10) and enforce (30) run only when the target
                            // survives, because they share the else-if chain with death.
                            if (target3.getTotalHp() <= 0) {

                                // Kills are counted per element of the attacking card, starting
                                // from 0.
                                final Integer integer = killedEnemies.get(attackingCard.tcgeCard.element);
                                Integer newValue = integer == null ? 0 : integer;
                                killedEnemies.put(attackingCard.tcgeCard.element, newValue + 1);

                                die(target3); // Card died

                                orderP1Handcards();
                                pickP1Cards(1, true);

                            } else if (theAction.getAttackType() == 40) {
                                paralyze(target3);
                            } else if (theAction.getAttackType() == 12) {
                                crazy(target3);
                            } else if (theAction.getAttackType() == 10) {
                                heal(10, attackingCard, attackingCard);
                            } else if (theAction.getAttackType() == 30) {
                                enforce(10, attackingCard, attackingCard);
                            }
                        }
                    });
            blockUI(waitTimer+1.0f);

            // The attack choice images and the modal are removed right away so they do not stay on
            // screen during the animation. modalCardAction must be set by then.
            for (Image i : openCardAttacks) {
                i.remove();
            }
            openCardAttacks.clear();
            modalCardAction.remove();

            // On p1's side, type 9 removes the energy immediately rather than in the hit callback.
            // p1removeEnergy refreshes the texture itself.
            if (theAction.getAttackType() == 9) {
                p1removeEnergy(attackingCard);
            }

            // add recoil damage
            if (theAction.getAttackType() == 2 || theAction.getAttackType() == 7 ||
                    theAction.getAttackType() == 6 || theAction.getAttackType() == 4) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                attackingCard.addDamage(10, BattleScreen.this);
                                showDamage(attackingCard, theAction, 10);
                                hideCardView();
                                if (attackingCard.getTotalHp() <= 0) {
                                    die(attackingCard); // Card died
                                }
                            }
                        })
                ));
            }

            if (theAction.getAttackType() == 50) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // A target that is neither p2's active nor support card, or that
                                // is dead, is treated as a p1 card. Dead p1 cards are not banked,
                                // but the bank is still reordered.
                                if ((target3 != p2attackCard && !p2supportCard.contains(target3))
                                        || target3.getTotalHp() <= 0) {
                                    if (target3 == p1attackCard || p1supportCard.contains(target3)) {
                                        if (target3 == p1attackCard) {
                                            p1attackCard = null;
                                        }
                                        if (target3.getTotalHp() > 0) {
                                            sendToBank(target3);
                                        }
                                        orderP1Bank();
                                        if (p1attackCard == null) {
                                            state = 1006;
                                        }
                                    }
                                } else if (target3 == p2attackCard) {
                                    pickNewP2();
                                    target3.cardUsed = true;
                                    p2bankCard.add(target3);
                                    int pos = p2bankCard.size() - 1;
                                    // The card goes to the last bank slot at x = (pos - 1.5) *
                                    // 1.2, so slots 0 to 3 sit at -1.8, -0.6, 0.6 and 1.8, centred
                                    // on zero.
                                    actions.animate(p2bankCard.get(pos), ((pos - 1.5f) * 1.2f), 3f, 1.01f, 0, 2.0f);
                                } else {
                                    sendToP2Bank(target3);
                                }
                            }
                        })
                ));
            }

            // Types 5, 6 and 7 splash 10 damage onto every p2 card except the main target,
            // including the bank.
            if (theAction.getAttackType() == 5 || theAction.getAttackType() == 7 ||
                    theAction.getAttackType() == 6) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, false);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                                for (Card3D p2 : p2bankCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }

            // Type 7 also splashes 10 onto p1's own cards.
            if (theAction.getAttackType() == 7) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, false);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, false);
                                    }
                                }
                                for (Card3D p1 : p1bankCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }

            // Types 3 and 4 splash only p2's active and support cards; the bank is spared.
            if (theAction.getAttackType() == 3 || theAction.getAttackType() == 4) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, false);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }
        } else if (theAction.getAttackType() == 13) {
            // A heal without a target heals the attacking card.
            if (target3 == null) {
                heal(theAction.getAttackDmg(), attackingCard, attackingCard);
            } else {
                heal(theAction.getAttackDmg(), attackingCard, target3);
            }
            waitTimer = 1f;
            blockUI(waitTimer);
            hideCardView();
        } else {
            Gdx.app.log("ZombieWars", attackingCard.tcgeCard.getName("en") + " performing undefined action: " + theAction.getId());
            waitTimer = 1.0f;
            blockUI(waitTimer);
            hideCardView();
        }

        doneOrb.setLight(false);

        // Every branch, including unknown types, ends in state 200 with the done orb dimmed.
        state = 200;
    }

    /**
     * Like p2removeEnergy, but this also refreshes the texture of the card that lost energy.
     */
    private void p1removeEnergy(Card3D attackingCard) {
        Card p1card = findEnergy(attackingCard.removeEnergy());
        if (p1card != null) {
            Card3D pq1 = new Card3D(p1card, this);
            pq1.angle = attackingCard.angle;
            pq1.rotation = attackingCard.rotation;
            pq1.position.set(attackingCard.position);
            pq1.environment = environment;
            sendToP1Done(pq1);
            attackingCard.refreshTexture(this);
        }
    }

    /**
     * In pvp the one-shot paralyze flag decides; otherwise it is a 50% chance. The flag is cleared
     * only when paralysis lands.
     */
    public void paralyze(Card3D target) {
        if ((pvp && paralyze) || (!pvp && MathUtils.randomBoolean())) {
            target.paralyzed = true;
            target.refreshTexture(this);
            this.paralyze = false;
        }
    }

    /**
     * Crazy always takes hold. On its next attack, a crazy card may retarget onto its own side.
     */
    public void crazy(Card3D target) {
        target.crazy = true;
        target.refreshTexture(this);
    }

}
