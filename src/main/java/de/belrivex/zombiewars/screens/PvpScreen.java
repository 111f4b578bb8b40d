/*
 * Runs a two-player networked card battle on top of BattleScreen. onStart rebuilds both piles; the
 * opponent's pile is filled from the local deck's entries and drawn with the opponent's layout.
 * render advances a state machine paced by waitTimer and then draws the 3D table, the cards, the
 * particles and the scene2d stage. Each local move is broadcast through
 * game.getProcessor().sendToPlayers, and receiveMessage replays the opponent's moves on the render
 * thread. waitFor parks the machine in STATE_WAITING and stores the state to resume in
 * waitingState; an EndTurnMessage, or a hand-played PickNewAttacker during setup, restores it.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.listener.messages.EndTurnMessage;
import de.belrivex.zombiewars.listener.messages.HealAction;
import de.belrivex.zombiewars.listener.messages.PerformAction;
import de.belrivex.zombiewars.listener.messages.PickNewAttacker;
import de.belrivex.zombiewars.listener.messages.PickedCardMessage;
import de.belrivex.zombiewars.listener.messages.PvpMessage;
import de.belrivex.zombiewars.listener.messages.RetreatMessage;
import de.belrivex.zombiewars.listener.messages.SendToBank;
import de.belrivex.zombiewars.listener.messages.SendToSupport;
import de.belrivex.zombiewars.listener.messages.UseCard;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.MissionResult;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.InfoLine;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;
import de.belrivex.zombiewars.util.NetworkImageListener;
import de.belrivex.zombiewars.util.ValueFormatter;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.util.ArrayList;
import java.util.Map;

/**
 * Opponent hand cards here are face-down placeholders. A placeholder gets its real card, loaded
 * from the id in a message, only at the moment the opponent plays it.
 */
public class PvpScreen extends BattleScreen {
    /**
     * Sets the inherited pvp flag; what that flag changes is decided in BattleScreen.
     */
    public PvpScreen(ZombieWars game) {
        super(game);
        this.pvp = true;
    }

    @Override
    public void onStart() {
        if (ZombieWars.doDebug) {
            Gdx.app.log("ZombieWars", "PvpScreen onStart");
        }
        // The opponent's Deck gets only a layout of its own. Its card map is filled below with the
        // local deck's entries, so both piles start with the same number of cards.
        playerDeck = game.getPvpDeck();
        oppoDeck = new Deck();
        oppoDeck.layout = game.getPvpOpponent().getLayout();
        campaignPart = new CampaignPart();
        // Fixed limits for this match, 6 kills and 10 minutes, are held in a fresh CampaignPart
        // rather than one taken from a campaign.
        campaignPart.neededKills = 6;
        campaignPart.minutes = 10;
        for (Map.Entry c : playerDeck.cards.entrySet()) {
            ((Map) oppoDeck.cards).put(c.getKey(), c.getValue());
        }
        // These are fields, so they are cleared here so that nothing from an earlier battle on
        // this screen object carries over.
        dealtDamage.clear();
        upgraded.clear();
        killedEnemies.clear();
        killsP1 = 0;
        killsP2 = 0;
        isTutorial = false;
        tutorialInfo = new Group();
        tutorialInfo.setWidth(stage.getWidth());
        tutorialInfo.setHeight(400);
        doneOrb.setLight(false);

        // The campaign track is restarted only when a different track is playing, so an already
        // playing track is not cut off.
        if (game.getMusicManager().getCurrentMusic() != game.campaignMusic) {
            game.getMusicManager().play(game.campaignMusic, true);
        }

        // Clearing the stage removes every actor; doneOrb, the portraits and the labels are added
        // back further down.
        stage.clear();
        grayFontStyle = new Label.LabelStyle(game.font, new Color(0.8f, 0.8f, 0.8f, 1));
        amountStyle = new Label.LabelStyle(game.font, Color.YELLOW);

        // Each player's card material uses the texture picked by that player's deck layout, so the
        // two piles show different backs.
        p1material = new Material(TextureAttribute.createDiffuse(game.getDeck(playerDeck.layout)),
                new BlendingAttribute(false, 1f),
                FloatAttribute.createAlphaTest(.5f));

        p2material = new Material(TextureAttribute.createDiffuse(game.getDeck(game.getPvpOpponent().getLayout())),
                new BlendingAttribute(false, 1f),
                FloatAttribute.createAlphaTest(.2f));

        p1cards = new CardBatch(p1material);
        p1cardList = new ArrayList<>();
        p1cardHand = new ArrayList<>();
        p2cards = new CardBatch(p2material);
        p2cardList = new ArrayList<>();
        p2cardHand = new ArrayList<>();
        p1supportCard = new ArrayList<>();
        p2supportCard = new ArrayList<>();
        p1bankCard = new ArrayList<>();
        p2bankCard = new ArrayList<>();
        p1doneCards = new ArrayList<>();
        p2doneCards = new ArrayList<>();
        p1attackCard = null;
        p2attackCard = null;

        p1Back = new Sprite(game.getDeck(playerDeck.layout));
        // Every local card starts stacked on the deck position (3.5, -2.5, .01) with angle 180,
        // face down like the rest of the pile.
        Card card;
        for (DeckCard c : playerDeck.cards.values()) {
            card = new Card(c.card, p1Back, p1Back);
            card.position.set(3.5f, -2.5f, .01f);
            card.angle = 180;
            p1cardList.add(card);
        }
        // Reshuffles until hasBasicZombieUnderFirst7 accepts the order, so the first seven cards
        // pass that check before render's opening draw of seven.
        do {
            shuffleP1();
        }
        while (!hasBasicZombieUnderFirst7(p1cardList));
        p2Back = new Sprite(game.getDeck(game.getPvpOpponent().getLayout()));
        for (DeckCard c : oppoDeck.cards.values()) {
            card = new Card(c.card, p2Back, p2Back);
            card.position.set(3.5f, -2.5f, .01f);
            card.angle = 180;
            // Opponent cards get an extra rotation of 180 that local cards do not have.
            card.rotation = 180;
            p2cardList.add(card);
        }

        // The opponent pile is shuffled once with no check on its first seven cards.
        shuffleP2();

        // STATE_START with waitTimer 1 means render's first step fires once about one second of
        // frame deltas has been subtracted.
        Gdx.input.setInputProcessor(inputMultiplexer);
        state = STATE_START;
        waitTimer = 1;

        getStage().addActor(doneOrb);

        final Image portraitImage = new Image(game.noportrait);
        portraitImage.setSize(100, 100);
        portraitImage.setPosition(840, 900);
        getStage().addActor(portraitImage);

        // The download callback builds the Pixmap from the raw bytes. Turning it into a texture is
        // deferred through postRunnable, because libGDX needs GL work done on the render thread.
        // The noportrait image stays in place until the download succeeds.
        game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
            @Override
            public void success(byte[] data) {
                final Pixmap pixmap = new Pixmap(data, 0, data.length);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        portraitImage.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pixmap))));
                    }
                });
            }
        });

        killsP1Label = new Label("", game.goldFontStyle);
        killsP1Label.setFontScale(0.5f);
        killsP1Label.setWidth(100);
        killsP1Label.setAlignment(Align.center);
        // The kills label sits at y 885, just below the portrait at y 900; updateP1Kills fills in
        // its text.
        killsP1Label.setPosition(840, 885);
        stage.addActor(killsP1Label);
        updateP1Kills();

        oppoImage = new Image(game.noportrait);
        oppoImage.setSize(100, 100);
        oppoImage.setPosition(840, 1100);
        getStage().addActor(oppoImage);
        // Same download pattern as the local portrait, for the opponent's hero, whose image sits
        // 200 units higher at y 1100.
        game.getCallback().getNetworkImage("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", new NetworkImageListener() {
            @Override
            public void success(byte[] data) {
                final Pixmap pixmap = new Pixmap(data, 0, data.length);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        oppoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pixmap))));
                    }
                });
            }
        });

        killsP2Label = new Label("", game.goldFontStyle);
        killsP2Label.setFontScale(0.5f);
        killsP2Label.setWidth(100);
        killsP2Label.setAlignment(Align.center);
        killsP2Label.setPosition(840, 1085);
        stage.addActor(killsP2Label);
        updateP2Kills();

        // The clock label is created only for timed battles and starts from restTime.
        if (isTimed) {
            timeLabel = new Label(ValueFormatter.formatTime(restTime), game.goldFontStyle);
            timeLabel.setPosition(800, 1250);
            stage.addActor(timeLabel);
        }
    }

    @Override
    public void render(float delta) {
        // The clock runs only while state is from 100 up to 1199. STATE_WAITING is 999, so the
        // time keeps running while the screen waits for the opponent.
        if (state >= 100 && state < 1200) {
            decreaseTime(delta);
        }

        if (waitTimer <= 0) {
            if (state == STATE_START) {
                game.getSoundManager().play(game.sfxstart);
                // The seven-card opening draw happens only while the hand holds fewer than two
                // cards. It goes through the override below, which also tells the opponent how
                // many cards were drawn.
                if (p1cardHand.size() < 2) {
                    pickP1Cards(7, false);
                }
                state = STATE_START2;
                waitTimer = 1.1f;
            } else if (state == STATE_START2) {
                // Fans out the hand: posx starts at 1, so x = posx - 4 gives -3, -2, ... and seven
                // cards land at x -3 through 3 on row y -6.
                int posx = 1;
                for (Card3D card : p1cardHand) {
                    actions.animate(card, posx - 4, -6, 0.01f, 0, 1);
                    posx++;
                }
                waitTimer = 1.1f;
                // The host goes straight on to pick its attacker. The other side waits with 3
                // stored as the state to resume, which happens when the host's hand pick arrives
                // in receiveMessage.
                if (game.getProcessor().isHost()) {
                    state = STATE_START3;
                } else {
                    waitFor(3);
                }
            } else if (state == STATE_START3) {
                for (Card3D card : p1cardHand) {
                    // Only hero-type cards are left undarkened, so they stand out as the valid
                    // attacker picks.
                    if (card.tcgeCard.cardType != TcgeCard.CARDTYPE_HERO) {
                        darken(card);
                    }
                }
                new InfoLine(game, game.msg.get("pickAttacker")).show(getStage());
                state = STATE_START4;
                waitTimer = 3;
            } else if (state == STATE_START4 || state == STATE_START5) {
                // do nothing
            } else if (state == STATE_START6) {
                doneOrb.setLight(true);
                new InfoLine(game, game.msg.get("pickSupporter")).show(getStage());
                state = STATE_START7;
                waitTimer = 3;
            } else if (state == STATE_START7) {
                // This branch sets no waitTimer, so it runs again on every frame while no
                // hero-type card is in the hand. The contains check keeps the overlay from being
                // added and animated a second time.
                boolean found = false;
                for (Card3D card : p1cardHand) {
                    if (card.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO) {
                        found = true;
                    }
                }
                if (!found) {
                    if (!stage.getActors().contains(modalOverlay, true)) {
                        overlayLabel.setText(game.msg.get("noBasicLeft"));
                        stage.addActor(modalOverlay);
                        modalOverlay.setHeight(0);
                        // The overlay grows from height 0 to 200 over one second, and the label is
                        // added only after that growth finishes.
                        modalOverlay.addAction(Actions.sequence(Actions.sizeTo(stage.getWidth(), 200, 1),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        stage.addActor(overlayLabel);
                                    }
                                })));
                    }
                }
            } else if (state == STATE_START8) {
                // STATE_START8 is set by doneClicked. The setup overlay is cleared and the screen
                // waits with 100 as the state to resume.
                modalOverlay.remove();
                overlayLabel.remove();
                waitFor(100);
            } else if (state == GAME_CHOOSENEWATTACK1) {
                new InfoLine(game, game.msg.get("chooseNewAttacker")).show(getStage());
                state = GAME_CHOOSENEWATTACK2;
                waitTimer = 3;
            } else if (state == GAME_CHOOSENEWATTACK2) {
                // do nothing
            } else if (state == GAME_PRETURN1) {
                // Start of the local turn: p1active is set, and UI blocking is raised to level 2
                // while the "yourTurn" line shows for three seconds.
                p1active = true;
                removeLighting();
                if (isTutorial && tutorialStep == 2) {
                    setTutorialStep(3);
                }
                blockUI(2);
                new InfoLine(game, game.msg.get("yourTurn")).show(getStage());
                state = GAME_PRETURN2;
                waitTimer = 3;
            } else if (state == GAME_PRETURN2) {
                // Every local card in hand, bank, support and attack is reset at turn start, and
                // the energy-applied flag is cleared so energy can be played again this turn.
                energyApplied = false;
                for (Card3D card : p1cardHand) {
                    card.reset(false, this);
                }
                for (Card3D card : p1bankCard) {
                    card.reset(false, this);
                }
                for (Card3D card : p1supportCard) {
                    card.reset(false, this);
                }
                if (p1attackCard != null) {
                    p1attackCard.reset(false, this);
                }
                blockUI(1);
                doneOrb.setLight(true);
                orderP1Handcards();
                // One card is drawn only while the hand holds fewer than seven. A hand already
                // holding seven skips the draw, and no PickedCardMessage is sent.
                if (p1cardHand.size() < 7) {
                    pickP1Cards(1, true);
                }
                state = GAME_TURN1;
                waitTimer = 1;
                // Tutorial steps advance in fixed pairs: 5 to 6, 9 to 10, 12 to 13, 15 to 16 and
                // 19 to 20. The info panel then slides to the top edge over half a second.
                if (isTutorial) {
                    if (tutorialStep == 5) {
                        setTutorialStep(6);
                    } else if (tutorialStep == 9) {
                        setTutorialStep(10);
                    } else if (tutorialStep == 12) {
                        setTutorialStep(13);
                    } else if (tutorialStep == 15) {
                        setTutorialStep(16);
                    } else if (tutorialStep == 19) {
                        setTutorialStep(20);
                    }
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }
                // If the opponent has no attacker at the start of the local turn, the local player
                // wins at once.
                if (p2attackCard == null) {
                    win();
                }
            } else if (state == GAME_TURN1) {
                // do nothing
            } else if (state == GAME_PRETURN1_2) {
                // Ends local activity and parks the machine, with 100 as the state to resume.
                p1active = false;
                removeLighting();
                waitFor(100);
            } else if (state == STATE_PREEND) {
                // Setting the input processor to null stops all touches for the rest of the
                // ending, and any open card view is closed.
                Gdx.input.setInputProcessor(null);
                openedCard = null;
                hideCardView();
                removeLighting();
                state = STATE_ENDING;
                waitTimer = 1;
            } else if (state == STATE_ENDING) {
                // The full-height overlay says the screen is waiting for the server. The rewards
                // are picked up later in STATE_PREREWARDS.
                modalOverlay.setHeight(getStage().getHeight());
                getStage().addActor(modalOverlay);
                overlayLabel.setText(game.msg.get("waitingForServer"));
                stage.addActor(overlayLabel);

                Array flyingFrames = game.creepAtlas.getRegions();
                Animation anim = new Animation<>(0.1f, flyingFrames);
                anim.setPlayMode(Animation.PlayMode.LOOP_PINGPONG);
                AnimatedImage flyingAnim = new AnimatedImage(anim);
                flyingAnim.setScale(2);
                // The creep animation starts at y 2000 and drops by 800 to y 1200. The result
                // label swings from y -900 up to 1000, both over half a second.
                flyingAnim.setPosition(480 - flyingAnim.getWidth(), 2000);
                stage.addActor(flyingAnim);
                flyingAnim.addAction(Actions.moveBy(0, -800, 0.5f, Interpolation.swingOut));

                resultLabel = new Label(win ? game.msg.get("youWin") : game.msg.get("youLoose"), game.redPlasmaFont);
                resultLabel.setFontScale(2);
                resultLabel.setWidth(getStage().getWidth());
                resultLabel.setAlignment(Align.center);
                resultLabel.setPosition(0, -900);
                resultLabel.addAction(Actions.moveTo(0, 1000, 0.5f, Interpolation.swingOut));
                stage.addActor(resultLabel);

                cimg = new Image(game.noportrait);
                cimg.setWidth(500);
                cimg.setHeight(500);
                cimg.setPosition(480 - cimg.getWidth() / 2, 300);
                // A win shows the opponent's portrait and a loss shows the local hero's. The
                // killed stamp is laid over whichever one is shown.
                if (win) {
                    game.getCallback().getNetworkImage("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", new NetworkImageListener() {
                        @Override
                        public void success(byte[] data) {
                            final Pixmap pixmap = new Pixmap(data, 0, data.length);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    cimg.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pixmap))));
                                }
                            });
                        }
                    });
                } else {
                    game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
                        @Override
                        public void success(byte[] data) {
                            final Pixmap pixmap = new Pixmap(data, 0, data.length);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    cimg.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pixmap))));
                                }
                            });
                        }
                    });
                }
                stage.addActor(cimg);
                // The stamp image is built from the asset manager only once and kept in the field.
                // Later endings only reset its scale, colour and position.
                if (killed == null) {
                    Texture killedTexture = game.getAssetManager().get("data/killed.png", Texture.class);
                    killed = new Image(killedTexture);
                    killed.setOrigin(killed.getWidth() / 2, killed.getHeight() / 2);
                }
                // The stamp starts five times larger and fully transparent, then shrinks to scale
                // 1 and fades in over one second.
                killed.setScale(5);
                killed.setColor(1, 1, 1, 0);
                killed.setPosition(480 - killed.getWidth() / 2, 400);
                killed.addAction(Actions.parallel(Actions.scaleTo(1, 1, 1), Actions.fadeIn(1)));
                stage.addActor(killed);
                waitTimer = 2;
                state = STATE_PREREWARDS;
            } else if (state == STATE_PREREWARDS) {
                // Re-checks on every frame until rewards is set. Only then do the stamp and
                // portrait slide 1000 units left and get removed after 0.75 seconds.
                if (rewards != null) {
                    overlayLabel.remove();
                    stage.addAction(Actions.sequence(
                            Actions.delay(0.75f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    killed.remove();
                                    cimg.remove();
                                }
                            })
                    ));
                    killed.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    cimg.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    resultLabel.addAction(Actions.moveBy(0, 200, 1, Interpolation.sine));
                    state = STATE_STARTREWARDS;
                    waitTimer = 0.75f;
                }
            } else if (state == STATE_STARTREWARDS) {
                // Each reward step checks its own amount, so a zero amount skips its display. None
                // of these steps sets waitTimer here.
                if (rewards.coins > 0) {
                    showRewardCoins(rewards.coins);
                }
                state = STATE_REWARDXP;
            } else if (state == STATE_REWARDXP) {
                if (rewards.heroXP > 0) {
                    showXpReward(rewards.xpStart, rewards.xpMax, rewards.heroXP, rewards.heroLevelUp);
                }
                state = STATE_REWARDCARDS;
            } else if (state == STATE_REWARDCARDS) {
                // The mission index is reset here. STATE_REWARDMISSIONS then shows one
                // MissionResult per pass and moves on once the index passes the end of the list;
                // an empty list goes straight on.
                currentRewardMission = 0;
                if (rewards.card > 0) {
                    showCardReward(rewards.card);
                }
                state = STATE_REWARDMISSIONS;
            } else if (state == STATE_REWARDMISSIONS) {
                if (currentRewardMission < rewards.missionRes.size()) {
                    MissionResult res = rewards.missionRes.get(currentRewardMission);
                    currentRewardMission++;
                    showMissionResult(res);
                } else {
                    state = STATE_FINISHSCREEN;
                }
            } else if (state == STATE_FINISHSCREEN) {
                // After battle2menu the state becomes STATE_WAITTOLEAVE, which has no branch, so
                // render only keeps drawing.
                cardOpen = false;
                game.battle2menu();
                state = STATE_WAITTOLEAVE;
            }
        } else {
            waitTimer -= delta;
        }
        // The stage is acted before the buffers are cleared and the 3D passes run, so the actions
        // started this frame are already applied when the stage draws last.
        getStage().act(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        camController.update();

        actions.update(delta);

        // The shadow pass covers the field and both card batches; both batches are skipped once
        // ended is set.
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
        if (!ended) {
            modelBatch.render((RenderableProvider) p2cards, environment);
            modelBatch.render((RenderableProvider) p1cards, environment);
        }
        modelBatch.end();
        // A second model pass draws every Card3D in its own list, plus the 3D particle system.
        // None of it is drawn after the battle has ended.
        modelBatch.begin(cam);
        if (!ended) {
            for (Card3D card : p1cardHand) {
                modelBatch.render(card);
            }
            if (p1attackCard != null) modelBatch.render(p1attackCard);
            if (p2attackCard != null) modelBatch.render(p2attackCard);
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
            modelBatch.render(particleSystem);
        }
        modelBatch.end();
        Camera camera = getStage().getCamera();
        camera.update();
        Batch batch = getStage().getBatch();
        // 2D particle effects are drawn with the stage batch under the stage camera. Each effect
        // is removed from the list and from the stage once it completes.
        if (batch != null && effects.size > 0) {
            batch.setProjectionMatrix(camera.combined);
            batch.begin();
            for (ParticleEffectActor pea : effects) {
                pea.particleEffect.update(delta);
                pea.particleEffect.draw(batch);
                if (pea.particleEffect.isComplete()) {
                    effects.removeValue(pea, true);
                    pea.remove();
                }
            }
            batch.end();
        }
        // An exception while drawing the stage is logged and the frame ends, rather than being
        // thrown out of render.
        try {
            getStage().draw();
        } catch (Exception e) {
            Gdx.app.log("ZombieWars", e.getMessage(), e);
        }
    }

    @Override
    protected void chooseP1Attack(Card3D card) {
        // The hand, bank and support flags are read before super.chooseP1Attack runs, so they tell
        // the opponent where the card was at the moment of the pick.
        PickNewAttacker pna = new PickNewAttacker(card, p1cardHand.contains(card), p1bankCard.contains(card), p1supportCard.contains(card));
        game.getProcessor().sendToPlayers(pna);
        super.chooseP1Attack(card);
        // A pick made in STATE_START5 finishes this side's setup pick and waits with 6 as the
        // state to resume.
        if(state == STATE_START5){
            waitFor(6);
        }
    }

    @Override
    protected void sendToBank(Card3D card) {
        // The origin flags, including whether the card was the attacker, are taken before
        // super.sendToBank runs.
        SendToBank stb = new SendToBank(card, p1cardHand.contains(card), card == p1attackCard, p1supportCard.contains(card));
        game.getProcessor().sendToPlayers(stb);
        super.sendToBank(card);
    }

    @Override
    protected void sendToSupport(Card3D card) {
        // Only the card goes into the message; the receiver finds it by its game id.
        SendToSupport sts = new SendToSupport(card);
        game.getProcessor().sendToPlayers(sts);
        super.sendToSupport(card);
    }

    /**
     * Render has no branch naming STATE_WAITING, so after this call nothing moves on until
     * receiveMessage puts waitingState back into state.
     */
    private void waitFor(int result) {
        new InfoLine(game, game.msg.get("opponentTurn")).show(getStage());
        waitTimer = 1;
        state = STATE_WAITING;
        waitingState = result;
    }

    public Card getRandomP2Card(long tcge) {
        // An empty opponent hand first gets one placeholder drawn, so there is a card to pick
        // from.
        if (p2cardHand.size() == 0) {
            pickP2Cards(1);
        }

        // pick random card from hand:
        int k = MathUtils.random(p2cardHand.size() - 1);
        Card src = p2cardHand.get(k);
        src.tcgeCard = game.loadCard(tcge);

        return src;
    }

    @Override
    protected void retreatClicked() {
        // openedCard is sent before super.retreatClicked runs.
        RetreatMessage rm = new RetreatMessage(openedCard);
        game.getProcessor().sendToPlayers(rm);
        super.retreatClicked();
    }

    /**
     * Searches the opponent's bank, support, done pile and attacker, then the same places on the
     * local side, and returns the first match. It also resolves local cards, so the opponent's
     * targets on this side are found. Hand cards are never searched, and an unknown id gives null.
     */
    private Card3D findP2Card(long gameId) {
        for (Card3D card3d : p2bankCard) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        for (Card3D card3d : p2supportCard) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        for (Card3D card3d : p2doneCards) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        if (p2attackCard != null && p2attackCard.getId() == gameId) {
            return p2attackCard;
        }
        for (Card3D card3d : p1bankCard) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        for (Card3D card3d : p1supportCard) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        for (Card3D card3d : p1doneCards) {
            if (gameId == card3d.getId()) {
                return card3d;
            }
        }
        if (p1attackCard != null && p1attackCard.getId() == gameId) {
            return p1attackCard;
        }
        return null;
    }

    public void receiveMessage(final PvpMessage msg) {
        // Messages may arrive off the render thread. postRunnable runs each handler on the render
        // thread, so it does not interleave with render's state steps.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (ZombieWars.doDebug) {
                    Gdx.app.log("ZombieWars", "received message " + msg.toString());
                }
                if (msg instanceof PickNewAttacker) {
                    // Every attacker pick delays render's next step by one second.
                    waitTimer = 1;
                    PickNewAttacker pna = (PickNewAttacker) msg;
                    // A card played from the hand first gets its real identity, then leaves the
                    // hand placeholders and the p2 batch. Only this path resumes waitingState
                    // directly, and only in the setup; a pick in the game waits for the
                    // EndTurnMessage.
                    if (pna.isHand()) {
                        Card src = getRandomP2Card(pna.getTcge());
                        p2attackCard = new Card3D(src, PvpScreen.this);
                        p2attackCard.setId(pna.getGameid());
                        p2attackCard.environment = environment;

                        p2cardHand.remove(src);
                        p2cards.remove(src);

                        // Resumes the setup state stored by waitFor without waiting for an
                        // EndTurnMessage.
                        if (waitingState != GAME_PRETURN1) {
                            state = waitingState;
                        }
                    } else {
                        // A pick from the bank or support is found by id. The message is dropped
                        // when no card has that id.
                        Card3D picked = findP2Card(pna.getGameid());
                        if (picked == null) {
                            return;
                        }
                        p2attackCard = picked;
                        p2bankCard.remove(p2attackCard);
                        p2supportCard.remove(p2attackCard);
                        orderP2Support();
                        orderP2Bank();
                    }
                    // The new attacker moves to the attack spot at (0, 1, 1.01).
                    actions.animatePath(p2attackCard, 0, 1, 1.01f, 0, 2);
                    game.getSoundManager().play(game.sfxtobank);
                } else if (msg instanceof SendToBank) {
                    SendToBank stb = (SendToBank) msg;
                    // A card played from the hand gets its identity from the message's tcge, is
                    // wrapped as a Card3D under the sent game id, and leaves the placeholder hand
                    // and the p2 batch.
                    if (stb.isHand()) {
                        Card src = getRandomP2Card(stb.getTcge());
                        Card3D c3d = new Card3D(src, PvpScreen.this);
                        c3d.environment = environment;
                        c3d.setId(stb.getGameid());
                        p2bankCard.add(c3d);
                        p2cardHand.remove(src);
                        p2cards.remove(src);
                        orderP2Support();
                        orderP2Bank();
                    } else {
                        Card3D c3d;
                        // The attacker is taken from the attack slot and the slot is emptied; any
                        // other card is found by id. Removing it from support does nothing when it
                        // was not there.
                        if (stb.isAtt()) {
                            c3d = p2attackCard;
                            p2attackCard = null;
                        } else {
                            c3d = findP2Card(stb.getGameid());
                        }
                        if (c3d == null) {
                            return;
                        }
                        p2supportCard.remove(c3d);
                        p2bankCard.add(c3d);
                        orderP2Support();
                        orderP2Bank();
                    }
                    game.getSoundManager().play(game.sfxtobank);
                } else if (msg instanceof SendToSupport) {
                    SendToSupport sts = (SendToSupport) msg;
                    Card3D supportCard = findP2Card(sts.getGameid());
                    if (supportCard == null) {
                        return;
                    }
                    // Moves the card from the opponent's bank into their support row, then both
                    // rows are re-laid out.
                    p2supportCard.add(supportCard);
                    p2bankCard.remove(supportCard);
                    orderP2Support();
                    orderP2Bank();
                    game.getSoundManager().play(game.sfxtobank);
                } else if (msg instanceof RetreatMessage) {
                    RetreatMessage rm = (RetreatMessage) msg;
                    Card3D retreatCard = findP2Card(rm.getGameid());
                    if (retreatCard == null) {
                        return;
                    }
                    // A retreating card goes back to the bank and leaves support and the attack
                    // slot. It then loses one energy per point of withdraw, so withdraw 2 calls
                    // p2removeEnergy twice.
                    p2bankCard.add(retreatCard);
                    p2supportCard.remove(retreatCard);
                    if (p2attackCard == retreatCard) {
                        p2attackCard = null;
                    }
                    orderP2Support();
                    orderP2Bank();
                    for (int i = 0; i < retreatCard.tcgeCard.withdraw; i++) {
                        p2removeEnergy(retreatCard);
                    }
                    retreatCard.refreshTexture(PvpScreen.this);
                    game.getSoundManager().play(game.sfxtobank);
                } else if (msg instanceof EndTurnMessage
                        && (state == STATE_WAITING || state == GAME_CHOOSENEWATTACK1 || state == GAME_CHOOSENEWATTACK2)) {
                    if (ZombieWars.doDebug)
                        Gdx.app.log("ZombieWars", "received EndOfTurn, starting state " + waitingState);
                    if (state == STATE_WAITING) {
                        state = waitingState;
                    }
                    waitTimer += 1;
                    p1active = true;
                } else if (msg instanceof PickedCardMessage) {
                    if (ZombieWars.doDebug)
                        Gdx.app.log("ZombieWars", "received PickP2cards:" + ((PickedCardMessage) msg).getCount());
                    // Mirrors the opponent's draw by drawing the same number of placeholders and
                    // re-laying out their hand.
                    pickP2Cards(((PickedCardMessage) msg).getCount());
                    orderP2HandCards();
                } else if (msg instanceof UseCard) {
                    // The target is found by id, and the played card comes from a hand placeholder
                    // filled with the sent tcge.
                    Card3D target = findP2Card(((UseCard) msg).getTargetId());
                    Card src = getRandomP2Card(((UseCard) msg).getSourceTcge());
                    p2useCard(src, target);
                } else if (msg instanceof HealAction) {
                    HealAction ha = (HealAction) msg;
                    // Both ids go through findP2Card, so heal may get null for an id that matches
                    // no card.
                    heal(ha.getAmount(), findP2Card(ha.getSourceId()), findP2Card(ha.getTargetId()));
                } else if (msg instanceof PerformAction) {
                    PerformAction pa = (PerformAction) msg;
                    Card3D attacker = findP2Card(pa.getSourceId());
                    if (attacker == null) {
                        return;
                    }
                    CardAttack ca = null;
                    // The attack is matched by id among the attacker's attacks. The last match
                    // wins, and ca stays null if none matches.
                    for (CardAttack caIt : attacker.tcgeCard.getAttacks()) {
                        if (caIt.getId().equals(pa.getCa())) {
                            ca = caIt;
                        }
                    }
                    Card3D target = findP2Card(pa.getTargetId());
                    // An unknown target id is only logged, together with the opponent attacker's
                    // id; the action still runs with the null target.
                    if (target == null) {
                        Gdx.app.log("ZombieWars", "p2a:" + p2attackCard.getId());
                    }
                    p2performAction(attacker, ca, target);
                } else {
                    if (ZombieWars.doDebug)
                        Gdx.app.log("ZombieWars", "Received " + msg.getClass().toString() + " in state " + state);
                }
            }
        });
    }

    @Override
    protected void p1usedCard(Card3D source, Card3D target) {
        UseCard uc = new UseCard(source, target);
        game.getProcessor().sendToPlayers(uc);
    }

    @Override
    protected void choseCard(Card3D card) {
        super.choseCard(card);
    }

    @Override
    protected int pickP1Cards(int count, boolean endturn) {
        // A PickedCardMessage is sent only when at least one card was actually drawn. The opponent
        // then draws exactly endcount placeholders.
        int endcount = super.pickP1Cards(count, endturn);
        if (endcount > 0) {
            PickedCardMessage pcm = new PickedCardMessage(endcount);
            game.getProcessor().sendToPlayers(pcm);
        }
        return endcount;
    }

    @Override
    protected void p1performAction(CardAttack ca, Card3D target) {
        // An attack ends the local turn on its own. Render idles in STATE_WAITING for two seconds;
        // then the screen waits with 100 as the state to resume, resets the opponent's cards and
        // sends EndTurnMessage.
        super.p1performAction(ca, target);
        state = STATE_WAITING;
        this.stage.addAction(Actions.sequence(
                Actions.delay(2),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        waitFor(100);
                        for (Card3D c3d : p2bankCard) {
                            c3d.reset(false, PvpScreen.this);
                        }
                        for (Card3D c3d : p2supportCard) {
                            c3d.reset(false, PvpScreen.this);
                        }
                        if (p2attackCard != null) {
                            p2attackCard.reset(false, PvpScreen.this);
                        }
                        removeLighting();
                        EndTurnMessage etm = new EndTurnMessage();
                        game.getProcessor().sendToPlayers(etm);
                    }
                })
        ));
    }

    @Override
    protected void doneClicked() {
        super.doneClicked();
        if (state == STATE_START7) {
            doneOrb.setLight(false);
            state = STATE_START8;
        } else if (state == GAME_TURN1) {
            p1active = false;
            hideCardView();
            doneOrb.setLight(false);
            waitFor(100);
        } else {
            if (ZombieWars.doDebug) Gdx.app.log("ZombieWars", "Pressed done in state " + state);
        }
        EndTurnMessage etm = new EndTurnMessage();
        game.getProcessor().sendToPlayers(etm);
    }

    @Override
    protected void acceptPickedCards() {
        // The size is read before super.acceptPickedCards runs; nothing is sent when no cards were
        // picked.
        if (pickedCards.size() > 0) {
            PickedCardMessage pcm = new PickedCardMessage(pickedCards.size());
            game.getProcessor().sendToPlayers(pcm);
        }
        super.acceptPickedCards();
    }

    /**
     * When the opponent leaves, the local player wins.
     */
    public void opponentLeft() {
        win();
    }

    protected void p1performAction(Card3D attacker, CardAttack ca, Card3D target) {
        // Both flags are worked out here, and paralyze is a coin flip when the animation id is 40.
        // The flags travel in PerformAction, so the opponent replays the same outcome instead of
        // rolling its own.
        confuse = false;
        paralyze = false;
        if (ca.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE) {
            confuse = true;
        }
        if (ca.getAttackAnimation() == 40) {
            paralyze = MathUtils.randomBoolean();
        }

        // A crazy attacker retargets half the time. Each local bank card, then each support card,
        // replaces the target with even odds, so later cards win more often. With two bank cards
        // and no support, the second ends as target with odds 1/2, the first 1/4, and the original
        // 1/4.
        if (attacker.crazy && MathUtils.randomBoolean()) {
            for (Card3D c3d : p1bankCard) {
                if (MathUtils.randomBoolean()) {
                    target = c3d;
                }
            }
            for (Card3D c3d : p1supportCard) {
                if (MathUtils.randomBoolean()) {
                    target = c3d;
                }
            }
        }
        super.p1performAction(attacker, ca, target);
        // The message carries the final target, chosen after any retargeting, so both sides apply
        // the hit to the same card.
        PerformAction pa = new PerformAction(attacker, ca, target, confuse, paralyze);
        game.getProcessor().sendToPlayers(pa);

        // Three seconds after the attack, the local player wins if the opponent has no attacker,
        // support or bank card left.
        stage.addAction(Actions.sequence(Actions.delay(3), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (p2attackCard == null && p2supportCard.isEmpty() && p2bankCard.isEmpty()) {
                    win();
                }
            }
        })));
    }

    @Override
    public void p1HealAction(int amount, Card3D source, Card3D target) {
        // The heal is applied locally first and then sent with the same amount, source and target.
        super.p1HealAction(amount, source, target);

        HealAction ha = new HealAction(amount, source, target);
        game.getProcessor().sendToPlayers(ha);
    }

    private Image oppoImage;
    /**
     * Holds the state that receiveMessage restores when the wait ends: 3 and 6 during setup, 100
     * after a turn.
     */
    private int waitingState;

    /**
     * 999 lies inside render's clock range of 100 to 1199, so the match time keeps running while
     * this side waits.
     */
    private static final int STATE_WAITING = 999;

}
