package de.belrivex.zombiewars.screens;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.EffectHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BattleScreen extends StagedScreen {
    protected final ZombieWars game;
    protected final Stage stage;
    protected final PerspectiveCamera cam;
    protected final CardActions actions;
    protected ArrayList<Card3D> p1cardHand;

    protected final Label overlayLabel;
    protected List<Card3D> p1bankCard;
    protected List<Card3D> p1supportCard;
    protected Card3D p1attackCard;

    protected List<Card3D> p2bankCard;
    protected List<Card3D> p2supportCard;
    protected Card3D p2attackCard;

    protected boolean cardOpen = false;
    protected Vector3 openedCardPos = new Vector3();
    protected Card3D openedCard;
    protected Image modalOverlay;
    protected Image modalCardAction;
    protected int openAction = 0;
    protected List<Image> openCardAttacks = new ArrayList<>();
    protected List<Card3D> targets = new LinkedList<>();
    Array<ParticleEffectActor> effects = new Array<>();
    protected final Orb noOrb;
    protected final Orb yesOrb;
    protected Card3D chosenCard;
    protected CardAttack performAction;
    protected Image selectedAction;
    protected CardAttack chosenAttack;
    protected Image chosenCardImage;
    protected boolean isTutorial;
    protected int state;
    protected float waitTimer;
    protected Label tutorialText;
    protected int tutorialStep;
    protected boolean energyApplied;

    protected Vector3 position = new Vector3();
    private void addScreamAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        // cam.project returns y measured from the bottom of the screen, but unproject reads its
        // input y as measured from the top. The stage position therefore comes out mirrored and is
        // flipped back against the stage height.
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "scream");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        // Scream travels with animate, while vomit and fire use animatePath.
        actions.animate(holder, p.x, p.y, p.z, 0, duration);
    }

    private void addVomitAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "vomit");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        actions.animatePath(holder, p.x, p.y, p.z, 0, duration);
    }

    private void addFireAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "fire");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        actions.animatePath(holder, p.x, p.y, p.z, 0, duration);
    }

    /**
     * The branches are tried in order and the first match wins, so a type 2 or 3 card in hand is
     * always offered as an upgrade even if its subtype appears in a later branch. openAction
     * records which kind of view is open: 1008 upgrade, 1001 energy or single action, 1009
     * confirmed action, 1002 hero action, 1003 bank card, 1004 hand card, 1005 view only.
     */
    private void openCardView(Card3D c, boolean p1) {
        if(cardOpen){
            hideCardView();
        }
        chosenAttack = null;
        stage.addActor(modalOverlay);
        openAction = 0;
        // An upgrade is possible only if the card named by comesFrom is already in play as
        // attacker, supporter or bank card.
        if (state == 110 && p1cardHand.contains(c) && (c.tcgeCard.cardType == 2 || c.tcgeCard.cardType == 3)) {
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            boolean supportUpgrade = false;
            if (p1attackCard.tcgeCard.id == c.tcgeCard.comesFrom) supportUpgrade = true;
            if (!supportUpgrade) {
                for (Card3D i : p1supportCard) {
                    if (i.tcgeCard.id == c.tcgeCard.comesFrom) {
                        supportUpgrade = true;
                    }
                }
            }
            if (!supportUpgrade) {
                for (Card3D i : p1bankCard) {
                    if (i.tcgeCard.id == c.tcgeCard.comesFrom) {
                        supportUpgrade = true;
                    }
                }
            }
            // The base card is loaded only to put its name into the message.
            TcgeCard to = game.loadCard(c.tcgeCard.comesFrom);
            if (!supportUpgrade) {
                overlayLabel.setText(game.msg.format("canNotUpgrade", to.getName(game.msg.get("language"))));

            } else {
                overlayLabel.setText(game.msg.format("selectForUpgrade", to.getName(game.msg.get("language"))));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = 1008;
        } else if (state == 110 && c.tcgeCard.cardType == 20 && p1cardHand.contains(c)) {  //energy
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            // openAction is still set to 1001 when energy was already applied this turn; only the
            // message differs.
            if (!energyApplied) {
                overlayLabel.setText(game.msg.get("selectForEnergy"));
            } else {
                overlayLabel.setText(game.msg.get("energyOncePerTurn"));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = 1001;
        } else if (state == 110 && (c.tcgeCard.cardSubType == 42 || c.tcgeCard.cardSubType == 51 || c.tcgeCard.cardSubType == 71 || c.tcgeCard.cardSubType == 72) && p1cardHand.contains(c)) {  //one action
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            overlayLabel.setText(game.msg.get("selectForAction"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = 1001;
        } else if (state == 110 && (c.tcgeCard.cardSubType == 54 || c.tcgeCard.cardSubType == 56 || c.tcgeCard.cardSubType == 43 || c.tcgeCard.cardSubType == 55 || c.tcgeCard.cardSubType == 52 || c.tcgeCard.cardSubType == 53) && p1cardHand.contains(c)) {  //action card asking for confirmation
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            overlayLabel.setText(game.msg.get("useThisCard"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            stage.addActor(yesOrb);
            modalOverlay.setHeight(200);
            openAction = 1009;
        } else if (state == 110 && !c.paralyzed && (c.tcgeCard.cardType == 1 || c.tcgeCard.cardType == 2 || c.tcgeCard.cardType == 3 || c.tcgeCard.cardType == 9) && (p1attackCard == c || p1supportCard.contains(c))) {
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            if (!openedCard.cardUsed) {
                overlayLabel.setText(game.msg.get("heroActionInfo"));
            } else {
                overlayLabel.setText(game.msg.get("cardUsed"));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = 1002;
            // The attack buttons appear half a second after the card starts moving.
            stage.addAction(Actions.sequence(Actions.delay(.5f), Actions.run(new Runnable() {
                public void run() {
                    modalCardAction.setColor(1, 1, 1, 0);
                    stage.addActor(modalCardAction);
                    modalCardAction.addAction(Actions.alpha(.4f, .5f));
                    openCardAttacks.clear();
                    TextureRegion tcg = game.getCardFor(c.tcgeCard);
                    // This runs half a second later, so the view may have been closed or the card
                    // retreated in the meantime. That leaves openedCard null or used, and then no
                    // buttons are built.
                    if (openedCard != null && !openedCard.cardUsed) {
                        int pos = 0;
                        int npos = 0;
                        for (final CardAttack ca : c.tcgeCard.getAttacks()) {
                            String desc = ca.getDesc(game.msg.get("language"));
                            if (c.canPerform(ca)) {
                                // Each attack takes one 50-pixel row of the card art, or two rows
                                // when it has a description. pos counts the rows used by every
                                // earlier attack, performable or not, so each slice lines up with
                                // the art. For example, a plain first attack is cut at y 239 with
                                // height 50; a described second attack then has pos 1 and is cut
                                // at y 139 with height 100.
                                TextureRegion attack = new TextureRegion(tcg.getTexture(), 25, 239 - (pos * 50 + ((desc != null && !"".equals(desc)) ? 50 : 0)), 550, 50 + ((desc != null && !"".equals(desc)) ? 50 : 0));
                                attack.flip(false, true);
                                final Image attackImage = new Image(attack); //attack
                                // Buttons stack downward from stage y 750 with a 4-pixel gap: a
                                // 50-high first button sits at 700, npos becomes 54, and a
                                // 100-high second button sits at 596.
                                attackImage.setPosition(0, 750 - (attackImage.getHeight() + npos));
                                attackImage.setScale(.5f);
                                attackImage.addAction(Actions.scaleTo(1, 1, .5f, Interpolation.bounceOut));
                                attackImage.setTouchable(Touchable.enabled);
                                attackImage.addListener(new ClickListener() {
                                    public void clicked(InputEvent event, float x, float y) {
                                        super.clicked(event, x, y);
                                        clickedAction(attackImage, ca);
                                    }
                                });
                                openCardAttacks.add(attackImage);
                                stage.addActor(attackImage);
                                npos += attackImage.getHeight() + 4;

                            }
                            // pos advances even for attacks that cannot be performed now.
                            pos++;
                            if (desc != null && !"".equals(desc)) pos++;
                        }
                        if (c.canRetreat()) {
                            TextureRegion attack = new TextureRegion(tcg.getTexture(), 25, 10, 550, 70); //Retreat
                            attack.flip(false, true);
                            Image image = new Image(attack);
                            image.setPosition(0, 470);
                            image.setScale(.5f);
                            image.addAction(Actions.scaleTo(1, 1, .5f, Interpolation.bounceOut));
                            image.setTouchable(Touchable.enabled);
                            image.addListener(new ClickListener() {
                                public void clicked(InputEvent event, float x, float y) {
                                    super.clicked(event, x, y);
                                    retreatClicked();
                                }
                            });
                            stage.addActor(image);
                            openCardAttacks.add(image);
                        }
                    }
                    if (isTutorial && tutorialStep == 5) {
                        tutorialText.setText(game.msg.get("tutorial5_2"));
                    }
                }
            })));
        } else {
            // Any other card is shown as a full-size copy of its front that grows from its spot on
            // the board to stage position 160, 500. The start y is picked by row: 100 for the hand
            // and the own attacker or supporters, 500 for the own bank, and 900, 1100 and 1250 for
            // the opponent's attacker, supporters and bank.
            TextureRegion ct = new TextureRegion(c.front.getTexture());
            ct.flip(false, true);
            modalOverlay.setHeight(getStage().getHeight());
            chosenCardImage = new Image(ct);
            int px = 100;
            if (p1bankCard.contains(c)) px = 500;
            if (c == p2attackCard) {
                px = 900;
            } else if (p2supportCard.contains(c)) {
                px = 1100;
            } else if (p2bankCard.contains(c)) {
                px = 1250;
            }
            chosenCardImage.setPosition(460 + c.position.x * 125, px);
            chosenCardImage.setScale(0);
            chosenCardImage.addAction(Actions.parallel(Actions.scaleTo(1, 1, .5f), Actions.moveTo(160, 500, .5f)));
            chosenCardImage.setTouchable(Touchable.disabled);
            stage.addActor(chosenCardImage);
            // A paralyzed card is always view only, and only view-only cards get the cancel orb
            // here.
            openAction = p1bankCard.contains(c) ? 1003 : (p1cardHand.contains(c) ? 1004 : 1005);
            if (c.paralyzed == true) {
                openAction = 1005;
                overlayLabel.setText(game.msg.get("cardParalyzed"));
                stage.addActor(overlayLabel);
            }
            if (openAction == 1005) stage.addActor(noOrb);
        }
        // The checks from here on run after whichever branch above was taken and may replace its
        // label text. Adding an actor that is already on the stage only moves it to the front, so
        // the orbs and the label are never duplicated.
        if (state == 1007 && (p1supportCard.contains(c) || (p1bankCard.contains(c)))) {
            overlayLabel.setText(game.msg.get("acceptAttacker"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            stage.addActor(yesOrb);
        }
        if (state == 4 && p1cardHand.contains(c)) {
            // Only basic cards, type 1 with no comesFrom, are accepted as starter or bank cards.
            if (c.tcgeCard.cardType != 1 || c.tcgeCard.comesFrom != 0) {
                overlayLabel.setText(game.msg.get("onlyBasicStarter"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            } else {
                overlayLabel.setText(game.msg.get("acceptStarter"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
                stage.addActor(yesOrb);
            }
        } else if (state == 7 && p1cardHand.contains(c)) {
            if (c.tcgeCard.cardType != 1 || c.tcgeCard.comesFrom != 0) {
                overlayLabel.setText(game.msg.get("onlyBasicBank"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            } else {
                overlayLabel.setText(game.msg.get("acceptBank"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
                stage.addActor(yesOrb);
            }
        } else if (state == 110) {
            if ((c.tcgeCard.cardType == 1 || c.tcgeCard.cardType == 9) && c.tcgeCard.comesFrom == 0 && p1cardHand.contains(c)) {
                // The bank holds at most 4 cards.
                if (p1bankCard.size() < 4) {
                    overlayLabel.setText(game.msg.get("acceptBank"));
                    stage.addActor(overlayLabel);
                    stage.addActor(yesOrb);
                } else {
                    overlayLabel.setText(game.msg.get("max4Bank"));
                    stage.addActor(overlayLabel);
                }
                stage.addActor(noOrb);
            } else if ((c.tcgeCard.cardType == 1 || c.tcgeCard.cardType == 2 || c.tcgeCard.cardType == 3 || c.tcgeCard.cardType == 9) && p1bankCard.contains(c)) {
                if (c.cardUsed) {
                    overlayLabel.setText(game.msg.get("cardUsed"));
                } else {
                    // A bank card can be sent up only while fewer than two supporters are in play.
                    if (p1supportCard.size() <= 1) {
                        overlayLabel.setText(game.msg.get("sendAsSupporter"));
                        stage.addActor(yesOrb);
                        openAction = 1003;
                    } else {
                        overlayLabel.setText(game.msg.get("maxSupportReached"));
                    }
                }
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            }
        }
        // Opening a view first closes any open one, so at most one card view exists at a time.
        cardOpen = true;
    }

    protected void retreatClicked() {
        if (isTutorial) {
            game.getCallback().showStickToTutorial();
            return;
        }
        openedCard.cardUsed = true;
        // The withdraw cost removes one energy from the retreating card per step.
        for (int i = 0; i < openedCard.tcgeCard.withdraw; i++) {
            p1removeEnergy(openedCard);
        }
        // A retreating attacker leaves the attack slot empty and moves the screen to state 1006; a
        // supporter just moves back to the bank.
        if (openedCard == p1attackCard) {
            p1attackCard = null;
            p1bankCard.add(openedCard);
            state = 1006;
        } else {
            p1supportCard.remove(openedCard);
            p1bankCard.add(openedCard);
        }
        orderP1Bank();
        openedCard = null;
        hideCardView();
        waitTimer = 1;
    }

    private void clickedAction(Image selectedAction, final CardAttack attack) {
        if (isTutorial) {
            // In the tutorial, steps 5 and 9 accept any attack. The other listed steps accept only
            // one specific attack id, and anything else is refused with a hint.
            if(tutorialStep!=5 &&
                    tutorialStep!=9 &&
                    !(tutorialStep==12 && attack.getId()==199) &&
                    !(tutorialStep==18 && attack.getId()==196) &&
                    !(tutorialStep==15 && attack.getId()==199) &&
                    !(tutorialStep==17 && attack.getId()==204) &&
                    !(tutorialStep==19 && attack.getId()==207) &&
                    !(tutorialStep==21 && attack.getId()==207)){
                Gdx.app.log("ZombieWars", "CardAttack-ID:"+attack.getId());
                game.getCallback().showStickToTutorial();
                return;
            }
        }
        chosenAttack = attack;
        // Only the chosen attack button stays on screen.
        for (Image i : openCardAttacks) {
            if (i != selectedAction) {
                i.remove();
            }
        }
        openCardAttacks.clear();
        modalCardAction.remove();
        targets.clear();
        switch (attack.getAttackType()) {
            case 1:
            case 2:
            case 3:
            case 4:
                targets.addAll(getActiveEnemies());
                break;
            case 40:
                targets.addAll(getActiveEnemies());
                break;
            case 50:
                targets.addAll(getActiveEnemies());
                break;
            case 52:
                targets.addAll(getActiveEnemies());
                break;
            case 5:
            case 6:
                targets.addAll(getAllEnemies());
                break;
            case 7:
                targets.addAll(getAllUnits());
                break;
            case 8:
            case 9:
            case 10:
                targets.addAll(getActiveEnemies());
                break;
            case 11:
                // Types 11 and 20 aim at chosenCard alone.
                targets.add(chosenCard);
                break;
            case 12:
            case 70:
                targets.addAll(getActiveEnemies());
                break;
            case 13:
            case 14:
                targets.addAll(getActiveUnits());
                break;
            case 21:
            case 22:
                targets.addAll(getActiveUnits());
                break;
            case 30:
                targets.addAll(getActiveEnemies());
                break;
            case 20:
                targets.add(chosenCard);
                break;
            case 31:
                targets.addAll(getActiveUnits());
                break;
            case 32:
                targets.addAll(getActiveUnits());
                break;
        }
        // Exactly one candidate is acted on at once. Zero or several candidates, including an
        // attack type not listed above, keep the attack pending in performAction until the player
        // picks a target.
        if (targets.size() == 1) {
            selectedAction.remove();
            p1performAction(attack, targets.get(0));
        } else {
            openAction = 1002;
            performAction = attack;
            overlayLabel.setText(game.msg.get("selectActionTarget"));
            // The remaining button moves aside and enlarges while the player picks a target; the
            // field keeps it for later.
            selectedAction.addAction(Actions.parallel(Actions.moveTo(0, 200, .5f), Actions.scaleTo(1.8f, 1.8f, .5f)));
            this.selectedAction = selectedAction;
        }
    }
}
