package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.MissionResult;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.InfoLine;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;
import de.belrivex.zombiewars.util.NetworkImageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Battle flow is a frame-driven state machine. render runs the branch for the current state once
 * whenever waitTimer has run out, and that branch picks the next state and how long to wait before
 * it. States 1 to 8 are the opening, 100 to 110 the player's turn, 200 to 202 the opponent's turn,
 * 1006 and 1007 a new-attacker prompt, and 1210 upward the end sequence.
 */
public class BattleScreen extends StagedScreen {
    protected final ZombieWars game;
    protected final Stage stage;
    protected final ModelBatch modelBatch;
    protected final PerspectiveCamera cam;
    protected final CameraInputController camController;
    protected final ModelInstance tableTop;
    protected final ModelInstance gameField;
    protected final ModelBatch shadowBatch;
    protected final DirectionalShadowLight shadowLight;
    protected final Environment environment;
    protected final CardActions actions;
    protected final Label overlayLabel;
    protected ParticleSystem particleSystem;
    protected CardBatch p1cards;
    protected CardBatch p2cards;
    protected Orb doneOrb;
    protected Image modalOverlay;
    protected Image killed;
    protected ArrayList<Card3D> p1cardHand;
    protected List<Card3D> p1bankCard;
    protected List<Card3D> p1supportCard;
    protected List<Card3D> p1doneCards;
    protected Card3D p1attackCard;
    protected ArrayList<Card> p2cardHand;
    protected List<Card3D> p2supportCard;
    protected List<Card3D> p2bankCard;
    protected ArrayList<Card3D> p2doneCards;
    protected Card3D p2attackCard;
    protected Card3D openedCard;
    protected boolean p1active = false;
    protected boolean pvp = false;
    protected boolean ended = false;
    protected boolean win = false;
    protected boolean cardOpen = false;
    protected boolean energyApplied;
    protected boolean isTutorial;
    protected Group tutorialInfo;
    protected int tutorialStep;
    protected Label tutorialText;
    protected int state;
    protected float waitTimer;
    Array<ParticleEffectActor> effects = new Array<>();
    public BattleRewards rewards;
    protected Label resultLabel;
    protected Image cimg;
    protected CampaignPart campaignPart;
    protected int currentRewardMission;

    @Override
    public void render(float delta) {
        // Only states 100 to 1199 use up time, so the opening and the end sequence at 1200 and
        // above run without the clock.
        if (state >= 100 && state < 1200)
            decreaseTime(delta);
        if (waitTimer <= 0f) {
            if (state == 1) {
                // intro wait time is over
                // add initial cards
                game.getSoundManager().play(game.sfxstart);
                pickP1Cards(7, false);
                pickP2Cards(7);
                // Slot index i - 3 centres the hand on x = 0, so seven cards sit at -3 to 3.
                for (int i = 0; i < p2cardHand.size(); i++)
                    actions.animatePath(p2cardHand.get(i), i - 3, 7f, 1.1f, 0f, 1f);
                state = 2;
                waitTimer = 1.1f;
            } else if (state == 2) {
                int i = 1;
                for (Card3D card : p1cardHand) {
                    // i starts at 1, so i++ - 4 also spans -3 to 3 for seven cards, matching the
                    // opponent's row.
                    actions.animate(card, i++ - 4, -6f, 0.01f, 0f, 1f);
                }
                waitTimer = 1.1f;
                state = 3;
            } else if (state == 3) {
                if (isTutorial) {
                    tutorialText.setText(game.msg.get("tutorial1"));
                    getStage().addActor(tutorialInfo);
                    // This slides the tutorial panel so its top edge meets the top of the stage.
                    // Moving it to y 2000 elsewhere takes it out of view.
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }
                for (Card3D card : p1cardHand) {
                    // While the player picks an attacker, only type 1 cards stay lit. State 7
                    // counts the same type as basic.
                    if (card.tcgeCard.cardType != 1) {
                        darken(card);
                    }
                }
                InfoLine il = new InfoLine(game, game.msg.get("pickAttacker"));
                il.show(getStage());
                state = 4;
                waitTimer = 3f;
            } else if (state == 4) {
                // start waiting
            } else if (state == 5) {
                blockUI(2f);
                // place first card
                player2PickStarter();
                state = 6;
                doneOrb.setLight(true);
                waitTimer = 1f;
            } else if (state == 6) {
                if (isTutorial) {
                    setTutorialStep(2);
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }
                // well done; initial setup is finished
                // show different info
                InfoLine il = new InfoLine(game, game.msg.get("pickSupporter"));
                il.show(getStage());
                state = 7;
                waitTimer = 3f;
            } else if (state == 7) {
                // fallback mode when no basic card was found
                boolean basicFound = false;
                for (Card3D card : p1cardHand) {
                    if (card.tcgeCard.cardType == 1)
                        basicFound = true;
                }
                if (basicFound == false) {
                    // no basic card left! game over!
                    if (!stage.getActors().contains(modalOverlay, true)) {
                        // show message
                        overlayLabel.setText(game.msg.get("noBasicLeft"));
                        stage.addActor(modalOverlay);
                        // The overlay starts at zero height and grows to 200 over one second. The
                        // label is added only once that finishes.
                        modalOverlay.setHeight(0);
                        modalOverlay.addAction(
                            Actions.sequence(
                                Actions.sizeTo(stage.getWidth(), 200, 1),
                                Actions.run(
                                    new Runnable() {
                                        @Override public void run() {
                                            stage.addActor(overlayLabel);
                                        }
                                    }
                                )
                            )
                        );
                    }
                }
            } else if (state == 8) {
                modalOverlay.remove();
                overlayLabel.remove();
                // While player2PickBank returns true, this state repeats once a second and places
                // further bank cards. The first false starts the player's turn.
                if (player2PickBank() == false) {
                    state = 100;
                } else {
                    waitTimer = 1f;
                }
            } else if (state == 1006) {
                // inform player - get a new attacker
                InfoLine il = new InfoLine(game, game.msg.get("chooseNewAttacker"));
                il.show(getStage());
                state = 1007;
                waitTimer = 3f;
            } else if (state == 1007) {
                // start waiting
            } else if (state == 100) {
                p1active = true;
                removeLighting();
                if (isTutorial && tutorialStep == 2)
                    setTutorialStep(3);
                blockUI(2f);
                InfoLine il = new InfoLine(game, game.msg.get("yourTurn"));
                il.show(getStage());

                state = 101;
                waitTimer = 3f;
            } else if (state == 101) {
                // reset energy applied flag
                energyApplied = false;
                // set all own cards active
                for (Card3D card : p1cardHand) {
                    card.reset(true, this);
                }
                // set enemy cards inactive
                for (Card3D card : p2bankCard)
                    card.reset(false, this);
                for (Card3D card : p2supportCard)
                    card.reset(false, this);
                if (p2attackCard != null) {
                    p2attackCard.reset(false, this);
                }
                // set own cards active
                for (Card3D card : p1bankCard) {
                    card.reset(true, this);
                }
                for (Card3D card : p1supportCard) {
                    card.reset(true, this);
                }
                if (p1attackCard != null)
                    p1attackCard.reset(true, this);

                blockUI(1f);
                doneOrb.setLight(true);
                orderP1Handcards();

                //show info: pick a new card for your hand
                if(p1cardHand.size()<7) // Hand limit to 7 cards
                    pickP1Cards(1, true);
                state = 110;
                waitTimer = 1f;

                // force steps during a tutorial
                if (isTutorial) {
                    // Only these tutorial steps are advanced at the start of a player turn; any
                    // other step is left as it is.
                    if (tutorialStep == 5)
                        setTutorialStep(6);
                    else if (tutorialStep == 9)
                        setTutorialStep(10);
                    else if (tutorialStep == 12)
                        setTutorialStep(13);
                    else if (tutorialStep == 15)
                        setTutorialStep(16);
                    else if (tutorialStep == 19)
                        setTutorialStep(20);
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }

                // If win() changes state, that replaces the 110 set above, because it runs
                // afterwards.
                if (p2attackCard == null) {
                    // opponent has no attacker left
                    win();
                }
            } else if(state==110) {
                // start waiting
            } else if(state==200) {
                p1active = false;
                removeLighting();
                if (isTutorial) {
                    tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
                }

                InfoLine il = new InfoLine(game, game.msg.get("opponentTurn"));
                il.show(getStage());

                state = 201;
                waitTimer = 3f;
            } else if(state==201) {
                blockUI(1f);
                //player2 starts
                //set all enemy cards active
                for (Card3D card : p2bankCard) {
                    card.reset(true, this);
                }
                for (Card3D card : p2supportCard)
                    card.reset(true, this);
                if (p2attackCard != null) {
                    p2attackCard.reset(true, this);
                }
                // set own cards inactive
                for (Card3D card : p1bankCard) {
                    card.reset(false, this);
                }
                for (Card3D card : p1supportCard) {
                    card.reset(false, this);
                }
                if (p1attackCard != null)
                    p1attackCard.reset(false, this);

                if(p2cardHand.size()<7)
                    pickP2Cards(1);
                //move cards to correct position
                for(int i=0;i<p2cardHand.size();i++){
                    actions.animate(p2cardHand.get(i),i-3,7f,1.1f, 0f, 1f);
                    if(ZombieWars.doDebug){
                        Gdx.app.log("ZombieWars","Card "+(i+1)+": "+p2cardHand.get(i).tcgeCard.getName("en"));
                    }
                }
                state = 202;
                waitTimer = 1f;
                energyApplied = false;

                if (p2attackCard == null) {
                    // game over!
                    // player2 loose!
                    win();
                }
            } else if (state == 202) {
                // ai stuff for player 2
                boolean acted = actWithCard();

                // energyApplied limits this branch to once per opponent turn. It is cleared when
                // the turn starts in state 201, and also in state 101.
                if (!acted && !energyApplied && shouldApplyP2Energy()) {
                    // apply energy
                    energyApplied = true;
                    waitTimer = 4.0f;
                    acted = true;
                }

                // The state stays 202 whenever an action was taken above, so the opponent keeps
                // acting, one step per expired timer, until nothing is left. Only the attack-card
                // branch below ends the turn.
                if (!acted) {
                    // rate possible attacks (only on supporter)
                    float bestAttackValuation = 0f;
                    CardAttack bestAttack = null;
                    Card3D bestAttacker = null;
                    Card3D bestTarget = null;
                    for (Card3D supp : p2supportCard) {
                        if (!supp.cardUsed && !acted) {
                            for (CardAttack ca : supp.getPossibleAttacks()) {
                                // Only non-damaging attacks of unused supporters are rated here.
                                // Their targets are the opponent's own attack card and supporters.
                                if (!ca.dealsDamage()) {
                                    // support or heal attack; can be used on support or on attack
                                    int val = rateAttack(supp, ca, p2attackCard);
                                    if (val > bestAttackValuation) {
                                        bestTarget = p2attackCard;
                                        // The best value is stored scaled, by 1.5 for the attack
                                        // card and 1.25 for a supporter, but each new candidate is
                                        // compared unscaled, so a later target must also beat the
                                        // bonus. Example: the attack card rates 4 and is stored as
                                        // 6; a supporter rating 5 does not replace it, but one
                                        // rating 7 does.
                                        bestAttackValuation = 1.5f * val;
                                        bestAttacker = supp;
                                        bestAttack = ca;
                                    }
                                    for (Card3D target : p2supportCard) {
                                        val = rateAttack(supp, ca, target);
                                        if (val > bestAttackValuation) {
                                            bestTarget = target;
                                            bestAttackValuation = 1.25f * val;
                                            bestAttacker = supp;
                                            bestAttack = ca;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (bestAttack != null) {
                        p2performAction(bestAttacker, bestAttack, bestTarget);
                        acted = true;
                    }
                }

                if (!acted) {
                    // use attack card to do damage if possible
                    List<CardAttack> attacks = p2attackCard.getPossibleAttacks();
                    CardAttack bestAttack = null;
                    Card3D bestTarget = null;
                    float bestVal = 0f;
                    // A paralyzed attack card finds no attack, but the turn still passes to state
                    // 100 after a one-second wait.
                    if (!p2attackCard.paralyzed) {
                        for (CardAttack ca : attacks) {
                            if (ca.dealsDamage()) {
                                // damage attacks target the player's attack or support cards
                                int val = rateAttack(p2attackCard, ca, p1attackCard);
                                if (val > bestVal) {
                                    bestVal = 1.5f * val;
                                    bestAttack = ca;
                                    bestTarget = p1attackCard;
                                }
                                for (Card3D p1supp : p1supportCard) {
                                    val = rateAttack(p2attackCard, ca, p1supp);
                                    if (val > bestVal) {
                                        // Same scaling as above: a stored 1.5 * val must be beaten
                                        // by a raw rating, which favours the attack card over
                                        // supporters.
                                        bestVal = 1.25f * val;
                                        bestAttack = ca;
                                        bestTarget = p1supp;
                                    }
                                }
                            } else {
                                // other attacks are used on p2 side
                                int val = rateAttack(p2attackCard, ca, p2attackCard);
                                if (val > bestVal) {
                                    bestVal = 1.5f * val;
                                    bestAttack = ca;
                                    bestTarget = p2attackCard;
                                }
                                for (Card3D p2supp : p2supportCard) {
                                    val = rateAttack(p2attackCard, ca, p2supp);
                                    if (val > bestVal) {
                                        bestVal = 1.25f * val;
                                        bestAttack = ca;
                                        bestTarget = p2supp;
                                    }
                                }
                            }
                        }
                    }

                    if (bestAttack != null) {
                        p2performAction(p2attackCard, bestAttack, bestTarget);
                        // p1active is set as soon as the opponent attacks, before state 100 sets
                        // it again.
                        p1active = true;
                    } else {
                        if (ZombieWars.doDebug) Gdx.app.log("ZombieWars", "p2 found no possible attack");
                        waitTimer = 1f;
                    }
                    state = 100;
                }
            } else if(state==1210) {
                // clear input processor
                Gdx.input.setInputProcessor(null); // remove card view and input again
                openedCard = null;
                hideCardView();

                removeLighting();
                // hide tutorial info if present
                if (isTutorial) {
                    tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
                }

                state = 1211;
                waitTimer = 1f;
            } else if(state==1211) {
                // At full stage height the overlay covers the whole screen, unlike the 200-high
                // banner in state 7.
                modalOverlay.setHeight(getStage().getHeight());
                getStage().addActor(modalOverlay);
                overlayLabel.setText(game.msg.get("waitingForServer"));
                stage.addActor(overlayLabel);

                Array frames;
                frames = game.creepAtlas.getRegions();
                Animation animation = new Animation(0.1f, frames);
                animation.setPlayMode(Animation.PlayMode.LOOP_PINGPONG);
                AnimatedImage ai = new AnimatedImage(animation);
                ai.setScale(2f);
                // The animation starts above the screen at y 2000 and drops 800, ending at y 1200.
                ai.setPosition(480 - ai.getWidth(), 2000);
                stage.addActor(ai);
                ai.addAction(Actions.moveBy(0, -800, 0.5f, Interpolation.swingOut));

                String title;
                if (win) {
                    title = game.msg.get("youWin");
                } else {
                    title = game.msg.get("youLoose");
                }
                resultLabel = new Label(title, game.redPlasmaFont);
                resultLabel.setFontScale(2f);
                resultLabel.setWidth(getStage().getWidth());
                resultLabel.setAlignment(Align.center);
                resultLabel.setPosition(0, -900);
                resultLabel.addAction(Actions.moveTo(0, 1000, 0.5f, Interpolation.swingOut));
                stage.addActor(resultLabel);

                Texture mytexture;
                mytexture = game.noportrait;
                cimg = new Image(mytexture);
                cimg.setWidth(500);
                cimg.setHeight(500);
                // 480 serves as the horizontal centre: the 500-wide image spans x 230 to 730.
                cimg.setPosition(480 - cimg.getWidth() / 2, 300);
                if (win) {
                    // load image
                    if (!pvp) {
                        game.getCallback().getNetworkImage("img/" + campaignPart.image,new NetworkImageListener() {
                            @Override
                            public void success(byte[] array) {
                                // Decoding the Pixmap needs no GL context, but the Texture must be
                                // created on the render thread, hence postRunnable. Until then
                                // cimg keeps showing noportrait.
                                final Pixmap original = new Pixmap( array, 0, array.length);
                                Gdx.app.postRunnable(new Runnable() {
                                    public void run() {
                                        // The texture is registered in the asset manager under its
                                        // path and read back from there.
                                        game.manager.addAsset("img/" + campaignPart.image, Texture.class, new Texture(original));
                                        Texture mytexture = game.manager.get(
                                            "img/" + campaignPart.image, Texture.class
                                        );
                                        TextureRegion region = new TextureRegion(mytexture);
                                        cimg.setDrawable(new TextureRegionDrawable(region));
                                    }
                                });
                            }
                        });
                    } else {
                        game.getCallback().getNetworkImage("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", new NetworkImageListener() {
                            @Override
                            public void success(byte[] array) {
                                final Pixmap original = new Pixmap( array, 0, array.length);
                                Gdx.app.postRunnable(new Runnable() {
                                    public void run() {
                                        game.manager.addAsset("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", Texture.class, new Texture(original));
                                        Texture mytexture = game.manager.get("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", Texture.class);
                                        TextureRegion region = new TextureRegion(mytexture);
                                        cimg.setDrawable(new TextureRegionDrawable(region));
                                    }
                                });
                            }
                        });
                    }
                }
                else{
                    // load image
                    game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
                        @Override
                        public void success(byte[] array) {
                            final Pixmap original = new Pixmap( array, 0, array.length);
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    game.manager.addAsset("portrait/hero" + game.getActiveHero().portrait + ".jpg", Texture.class, new Texture(original));
                                    Texture mytexture = game.manager.get("portrait/hero" + game.getActiveHero().portrait + ".jpg", Texture.class);
                                    TextureRegion region = new TextureRegion(mytexture);
                                    cimg.setDrawable(new TextureRegionDrawable(region));
                                }
                            });
                        }
                    });
                }
                stage.addActor(cimg);

                // The image is created once and reused. Each end sequence resets it to five times
                // its size and fully transparent, then scales it back to 1 and fades it in over
                // one second around its centred origin.
                if (killed == null) {
                    Texture texture =  game.getAssetManager().get("data/killed.png", Texture.class);
                    killed = new Image(texture);
                    killed.setOrigin(killed.getWidth()/2,killed.getHeight()/2);
                }
                killed.setScale(5);
                killed.setColor(1, 1, 1, 0);
                killed.setPosition(480 - killed.getWidth() / 2, 400);
                killed.addAction(Actions.parallel(Actions.scaleTo(1,1,1), Actions.fadeIn(1)));
                stage.addActor(killed);

                waitTimer = 2f;
                state = 1212;
            } else if (state == 1212) {
                // The state stays 1212 and is re-checked every frame until rewards is set.
                if (rewards != null) {
                    // show result screen
                    // remove image and label and show quest complete and rewards
                    overlayLabel.remove();
                    // The 0.75 s delay outlasts the 0.5 s slide-out, so the image and portrait are
                    // removed only after they have left the screen. The waitTimer below matches
                    // this delay.
                    stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            killed.remove();
                            cimg.remove();
                        }
                    })));
                    killed.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    cimg.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    resultLabel.addAction(Actions.moveBy(0, 200, 1, Interpolation.sine));

                    state = 1213;
                    waitTimer = 0.75f;
                }
            }
            else if(state==1213){
                // fly coins to hero
                if(rewards.coins>0) {
                    showRewardCoins(rewards.coins);
                }
                // States 1213 to 1215 set no timer, so each reward step starts on the frame after
                // the previous one.
                state = 1214;
            }else if(state==1214){
                if(rewards.heroXP>0)
                    showXpReward(rewards.xpStart, rewards.xpMax, rewards.heroXP, rewards.heroLevelUp);
                state = 1215;
            } else if(state==1215) {
                // show card
                currentRewardMission = 0;
                if(rewards.card>0)
                    showCardReward(rewards.card);
                state = 1216;

            } else if(state==1216) {
                // This branch shows one mission result per pass and sets no waitTimer. The state
                // moves to 1250 only after the last entry.
                if(currentRewardMission<rewards.missionRes.size()) {
                    MissionResult r = rewards.missionRes.get(currentRewardMission);
                    currentRewardMission++;
                    showMissionResult(r);
                } else {
                    state=1250;
                }
            } else if (state==1250) {
                cardOpen = false; // block input again
                game.battle2menu();
                // No branch handles 251, so no further step runs after returning to the menu.
                state = 251;
            }
        } else {
            // The timer only counts down while positive, and not on a frame that runs a step. A
            // step that sets no waitTimer is therefore followed by the next step on the very next
            // frame.
            waitTimer -= delta;
        }

        //draw everything
        getStage().act(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        camController.update();

        actions.update(delta);

        // The shadow map is filled before the lit pass below so that pass can use it. The table
        // top is left out of the shadow pass.
        shadowLight.begin(Vector3.Zero, Vector3.Zero);
        shadowBatch.begin(shadowLight.getCamera());
        shadowBatch.render(gameField);
        if (!ended) {
            shadowBatch.render((RenderableProvider) p1cards);
            shadowBatch.render((RenderableProvider) p2cards);
        }
        shadowBatch.end();
        shadowLight.end();

        modelBatch.begin(cam);
        modelBatch.render(tableTop, environment);
        modelBatch.render(gameField, environment);
        // While ended is set, cards neither cast shadows nor are drawn; only the table and field
        // remain.
        if (!ended) {
            modelBatch.render((RenderableProvider) p2cards, environment);
            modelBatch.render((RenderableProvider) p1cards, environment);
        }
        modelBatch.end();

        // This second pass draws the individual cards without the environment, so they are unlit.
        modelBatch.begin(cam);
        if (!ended) {
            for (Card3D card : p1cardHand) {
                modelBatch.render(card);
            }
            if (p1attackCard != null)
                modelBatch.render(p1attackCard);
            if (p2attackCard != null)
                modelBatch.render(p2attackCard);

            for (Card3D card : p1supportCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p2supportCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p1bankCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p2bankCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p1doneCards) {
                modelBatch.render(card);
            }
            for (Card3D card : p2doneCards) {
                modelBatch.render(card);
            }

            particleSystem.update();
            particleSystem.begin();
            particleSystem.draw();
            particleSystem.end();
            // A failing particle render is logged and skipped, so the rest of the frame still
            // draws.
            try {
                modelBatch.render(particleSystem);
            } catch (Exception e) {
                Gdx.app.log("ZombieWars", e.getMessage(), e);
            }
        }
        modelBatch.end();

        // This local cam is the stage camera and hides the 3D camera field for the rest of the
        // method.
        Camera cam = getStage().getCamera();
        cam.update();
        Batch spriteBatch = getStage().getBatch();
        if (spriteBatch != null) {
            if (effects.size > 0) {
                spriteBatch.setProjectionMatrix(cam.combined);
                spriteBatch.begin();
                for (ParticleEffectActor effect : effects) {
                    effect.particleEffect.update(delta);
                    effect.particleEffect.draw(spriteBatch);
                    // Finished effects are removed from both the list and the stage.
                    if (effect.particleEffect.isComplete()) {
                        effects.removeValue(effect, true);
                        effect.remove();
                    }
                }
                spriteBatch.end();
            }
        }

        // The stage is drawn last so the UI sits on top of the 3D scene.
        getStage().draw();
    }
}
