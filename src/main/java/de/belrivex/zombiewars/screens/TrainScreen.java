/*
 * Shows the opened card and lets the player spend the active hero's upgrade points on it: more hp,
 * a lower withdraw cost, or a better attack. onStart rebuilds the whole stage and then calls
 * updatePoints, which refills the button group from the current card and hero values. Every button
 * calls an upgrade method that blocks input for a second and passes the request to the game
 * callback together with a Runnable. That Runnable plays particle effects, redraws the card image
 * and rebuilds the buttons. For hp and retreat it also changes the card value and counts one spent
 * point locally.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;

public class TrainScreen extends StagedScreen {
    private final Stage stage;
    private final InputMultiplexer inputMultiplexer;
    private final SpriteBatch batch;
    private final ZombieWars game;
    private Group mainGroup;
    private NinePatch border;
    private TextureRegion menuback;
    private Label deckName, availPoints;
    private Image img, modalOverlay;
    private Group buttonGroup;

    public TrainScreen(ZombieWars game) {
        this.game = game;
        // The stage has a fixed 960x1600 virtual size stretched to the window, so every position
        // below is in these units whatever the screen resolution.
        stage = new Stage(new StretchViewport(960, 1600));
        // Input goes through a multiplexer that holds the stage, so blockUI can detach this one
        // processor and attach it again later.
        inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(stage);
        batch = new SpriteBatch();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void onStart() {
        menuback = new TextureRegion(game.menuBack);

        modalOverlay = new Image(game.black);
        modalOverlay.setSize(stage.getWidth(), stage.getHeight());
        modalOverlay.setColor(1f, 1f, 1f, 0.6f);
        modalOverlay.setTouchable(Touchable.enabled);
        modalOverlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
            }
        });

        // The four numbers are the nine-patch's left, right, top and bottom border widths within
        // data/border.png.
        border = new NinePatch(new TextureRegion(game.manager.get("data/border.png",
                Texture.class)), 66, 105, 51, 93);

        // Clearing first drops the actors of an earlier start, so calling onStart again doesn't
        // stack duplicates.
        stage.clear();

        Image back = new Image(menuback);
        back.setWidth(stage.getWidth());
        back.setHeight(stage.getHeight());
        stage.addActor(back);

        mainGroup = new Group();

        Image over = new Image(game.black);
        over.setWidth(800);
        over.setHeight(240);
        over.setPosition(58, 150);
        over.setColor(1f, 1f, 1f, 0.6f);
        mainGroup.addActor(over);

        Image i = new Image(border);
        i.setWidth(880);
        i.setHeight(300);
        i.setX(50);
        i.setY(100);
        mainGroup.addActor(i);

        // Children are placed relative to the group, so the panel at y 100 to 400 inside the group
        // lands at 1300 to 1600 on the stage, the top of the view.
        mainGroup.setY(1200);


        getStage().addActor(mainGroup);

        deckName = new Label(game.getOpenedCard().getName(game.msg.get("language")), game.whiteFontStyle);
        deckName.setFontScale(0.75f);
        deckName.setPosition(220, 300);
        // This text is only a placeholder; updatePoints replaces it with the points-left message
        // before the first frame.
        availPoints = new Label(game.getOpenedCard().getName(game.msg.get("language")), game.goldFontStyle);
        availPoints.setFontScale(0.75f);
        availPoints.setPosition(220, 200);

        mainGroup.addActor(deckName);
        mainGroup.addActor(availPoints);

        img = new Image(game.getCardFor(game.getOpenedCard()));
        img.setPosition(50, 400);
        stage.addActor(img);

        // The upgrade controls get their own group so updatePoints can clear and refill only them.
        // It is added after img, so its buttons draw over the card.
        buttonGroup = new Group();
        buttonGroup.setSize(960, 1400);
        stage.addActor(buttonGroup);

        updatePoints();

        game.fadeIn(getStage());

        // Input is attached last, once the stage is fully built.
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    /**
     * Points left are level minus upgradePoints: a level 5 hero with 3 spent points sees 2 and
     * gets buttons, while level 3 with 3 spent gets only the noPointsLeft text. Each option is an
     * image plus a caption, both bound to the same action; only the image plays the click sound.
     */
    private void updatePoints() {
        availPoints.setText(game.msg.format("leftPoints", Integer.toString((game.getActiveHero().level -
                game.getActiveHero().upgradePoints))));
        buttonGroup.clear();
        if (game.getActiveHero().level - game.getActiveHero().upgradePoints > 0) {
            // Offered while hp is below 100. Each upgrade adds 10, so hp 95 can still go to 105,
            // after which the button is gone.
            if (game.getOpenedCard().hp < 100) {
                final Label cap = new Label(game.msg.get("upgradeHp"), game.whiteFontStyle);
                cap.setFontScale(0.5f);
                cap.setWidth(240);
                cap.setAlignment(Align.center);
                cap.setPosition(715, 1120);
                cap.setTouchable(Touchable.enabled);
                cap.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        upgradeHp();
                    }
                });
                final Image button = new Image(game.progback);
                button.setWidth(250);
                button.setHeight(100);
                button.setPosition(710, 1100);
                button.setTouchable(Touchable.enabled);
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.getSoundManager().play(game.sfxclick);
                        upgradeHp();
                    }
                });
                buttonGroup.addActor(button);
                buttonGroup.addActor(cap);
            }

            // withdraw drops by one per upgrade, so this option disappears once it reaches 1.
            if (game.getOpenedCard().withdraw > 1) {
                final Label cap = new Label(game.msg.get("reduceCost"), game.whiteFontStyle);
                cap.setFontScale(0.5f);
                cap.setWidth(240);
                cap.setAlignment(Align.center);
                cap.setPosition(55, 270);
                cap.setTouchable(Touchable.enabled);
                cap.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        upgradeRetreat();
                    }
                });
                final Image button = new Image(game.progback);
                button.setWidth(250);
                button.setHeight(100);
                button.setPosition(50, 250);
                button.setTouchable(Touchable.enabled);
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.getSoundManager().play(game.sfxclick);
                        upgradeRetreat();
                    }
                });
                buttonGroup.addActor(button);
                buttonGroup.addActor(cap);
            }
            for (int i = 0; i < game.getOpenedCard().getAttacks().size(); i++) {
                // Final copies give each listener its own attack; the loop index itself cannot be
                // captured by the anonymous classes.
                final CardAttack ca = game.getOpenedCard().getAttacks().get(i);
                // Attack rows step down 130 units from 600: the first sits at 600, the second at
                // 470, the third at 340, and each caption is 20 above its image.
                final int y = 600 - (i * 130);
                final Label cap = new Label(game.msg.get("improveSkill") + " " + (i + 1), game.whiteFontStyle);
                cap.setFontScale(0.5f);
                cap.setWidth(240);
                cap.setAlignment(Align.center);
                cap.setPosition(715, y + 20);
                cap.setTouchable(Touchable.enabled);
                cap.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        upgradeSkill(ca);
                    }
                });
                final Image button = new Image(game.progback);
                button.setWidth(250);
                button.setHeight(100);
                button.setPosition(710, y);
                button.setTouchable(Touchable.enabled);
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.getSoundManager().play(game.sfxclick);
                        upgradeSkill(ca);
                    }
                });
                buttonGroup.addActor(button);
                buttonGroup.addActor(cap);
            }
        } else {
            final Label cap = new Label(game.msg.get("noPointsLeft"), game.whiteFontStyle);
            cap.setWrap(true);
            cap.setWidth(900);
            cap.setPosition(20, 100);
            buttonGroup.addActor(cap);
        }
    }

    /**
     * Removes all input at once and restores the multiplexer after delay seconds through a stage
     * action. That action only runs while the stage acts, which happens during this screen's
     * render.
     */
    protected void blockUI(float delay) {
        Gdx.input.setInputProcessor(null);
        stage.addAction(Actions.sequence(Actions.delay(delay), Actions.run(new Runnable() {
            @Override
            public void run() {
                Gdx.input.setInputProcessor(inputMultiplexer);
            }
        })));
    }

    private void upgradeRetreat() {
        blockUI(1f);
        // Checked again here, so a request is only sent while withdraw can still drop.
        if (game.getOpenedCard().withdraw > 1) {
            game.getCallback().upgradeCard(game.getOpenedCard(), "retreat", "1", new Runnable() {
                @Override
                public void run() {
                    // This runs only when the callback calls the Runnable. It lowers the card's
                    // cost and raises the hero's spent count, so updatePoints shows one point
                    // fewer.
                    game.getOpenedCard().withdraw--;
                    ZombieWars.instance.getActiveHero().upgradePoints++;
                    addEffect(100, 450);
                    refreshImage();
                    updatePoints();
                }
            });
        }
    }

    private void upgradeSkill(final CardAttack ca) {
        blockUI(1f);
        // The skill's position on the card, counted from 1; taken before the upgrade replaces
        // the card and its attacks.
        final int pos = game.getOpenedCard().getAttacks().indexOf(ca) + 1;
        // Unlike hp and retreat, this Runnable changes neither the attack nor upgradePoints
        // itself; updatePoints reads whatever the hero holds at that point.
        game.getCallback().upgradeCardEffect(game.getOpenedCard(), ca, pos, new Runnable() {
            @Override
            public void run() {
                // The effects for the first skill sit higher, at y 675, than those for any later
                // skill, at y 600; both use the same two x positions.
                if (pos == 1) {
                    addEffect(580, 675);
                    addEffect(300, 675);
                } else {
                    addEffect(580, 600);
                    addEffect(300, 600);
                }
                refreshImage();
                updatePoints();
            }
        });
    }

    private void upgradeHp() {
        blockUI(1f);
        // Rechecked before the request, matching the condition that showed the button.
        if (game.getOpenedCard().hp < 100) {
            game.getCallback().upgradeCard(game.getOpenedCard(), "hp", "1", new Runnable() {
                @Override
                public void run() {
                    // Each point spent adds 10 hp, the same step the button's below-100 limit
                    // allows for.
                    game.getOpenedCard().hp += 10;
                    ZombieWars.instance.getActiveHero().upgradePoints++;
                    addEffect(600, 1150);
                    refreshImage();
                    updatePoints();
                }
            });
        }
    }

    private void refreshImage() {
        // The card's cached image is dropped before getCardFor is called again, so the picture can
        // show the changed values.
        game.uncache(game.getOpenedCard());
        img.setDrawable(new TextureRegionDrawable(game.getCardFor(game.getOpenedCard())));
    }

    /**
     * Plays the cardwin particle effect at 75% scale with the gain sound at a stage position.
     * After one second the effect may finish its particles, and one second later it is removed, so
     * each call's actor lives about two seconds. The timing actions are placed on the stage, not
     * on the effect.
     */
    public void addEffect(float x, float y) {
        final ParticleEffectActor effect = new ParticleEffectActor(game, "cardwin");
        effect.setPosition(x, y);
        effect.particleEffect.scaleEffect(0.75f);
        stage.addActor(effect);
        game.getSoundManager().play(game.sfxgain);
        effect.start();
        stage.addAction(Actions.sequence(Actions.delay(1f), Actions.run(new Runnable() {
            @Override
            public void run() {
                effect.allowCompletion();
            }
        }), Actions.delay(1f), Actions.run(new Runnable() {
            @Override
            public void run() {
                // Removing the actor before disposing keeps the stage from drawing an effect that
                // has already been disposed.
                effect.remove();
                effect.dispose();
            }
        })));
    }
}
