package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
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
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;
import de.belrivex.zombiewars.screens.utils3d.EffectHolder;
import de.belrivex.zombiewars.util.NetworkImageListener;
import de.belrivex.zombiewars.util.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @apiNote In Game Screen
 */
public class BattleScreen extends StagedScreen {

    public Sprite p2Back;
    public Sprite p1Back;
    public Label killsP1Label;
    protected final ZombieWars game;
    protected final Stage stage;

    protected final InputMultiplexer inputMultiplexer;
    ///
    // 3D
    protected final ModelBatch modelBatch;
    protected final PerspectiveCamera cam;
    private final Model tableTopModel;
    private final Model fieldModel;
    protected final ModelBatch shadowBatch;
    protected Orb doneOrb;
    protected final DirectionalShadowLight shadowLight;
    protected int state;
    protected float waitTimer;
    protected CardBatch p1cards;
    protected ArrayList<Card> p1cardList;
    protected ArrayList<Card3D> p1cardHand;
    protected CardBatch p2cards;
    protected ArrayList<Card> p2cardList;
    protected ArrayList<Card> p2cardHand;
    protected List<Card3D> p1supportCard;
    protected List<Card3D> p2supportCard;
    protected List<Card3D> p1bankCard;
    protected List<Card3D> p2bankCard;
    protected List<Card3D> p1doneCards;
    protected ArrayList<Card3D> p2doneCards;
    protected Card3D p1attackCard;
    protected Card3D p2attackCard;
    protected Card3D chosenCard;
    protected Image chosenCardImage;
    protected Card3D openedCard;
    protected CampaignPart campaignPart;
    protected Deck playerDeck;
    protected Deck oppoDeck;
    protected final CardActions actions;
    protected boolean isTutorial;
    protected Group tutorialInfo;
    protected Label tutorialText;
    protected boolean cardOpen = false;
    protected Vector3 openedCardPos = new Vector3();
    protected List<Image> openCardAttacks = new ArrayList<>();
    //
    // Effects
    //
    protected Map<Integer, Integer> dealtDamage = new HashMap<>();
    protected Map<Integer, Integer> killedEnemies = new HashMap<>();
    protected Map<Integer, Integer> upgraded = new HashMap<>();
    Array<ParticleEffectActor> effects = new Array<>();
    protected Image modalOverlay;
    protected Image modalCardAction;
    protected Image selectedAction;
    protected final Label overlayLabel;
    protected final Orb noOrb;
    protected final Orb yesOrb;
    protected boolean isTimed = false;
    protected Label timeLabel;
    protected float restTime = 0;
    protected Material p1material;
    protected Material p2material;
    protected boolean hasWeakness = false;
    protected boolean hasResistence = false;
    protected Label.LabelStyle grayFontStyle;
    protected Label.LabelStyle amountStyle;
    protected Label killsP2Label;
    protected int killsP1;
    protected int killsP2;
    protected boolean ended = false;

    private void showDamage(final Card3D current, final CardAttack attack, final int damage) {
        // project to screen coordinates
        Vector3 tv = cam.project(new Vector3(current.position));
        tv.z = 0;
        // unprojects the screen coordinates to world coordinates
        Vector3 ve = stage.getCamera().unproject(tv);

        final Label dmgLabel = new Label(Integer.toString(damage), game.redPlasmaFont);
        // Libgdx unproject treats screen y as pointing down, so the y is mirrored with the stage
        // height. The x offset of 100 with width 200 centres the label on the card.
        dmgLabel.setPosition(ve.x - 100, stage.getHeight() - ve.y);
        dmgLabel.setWidth(200);
        // Labels higher on screen are drawn smaller: y 0 gives scale 2, y 800 gives 1.5, y 1600
        // gives 1.
        dmgLabel.setFontScale(2f - ve.y / 1600);
        dmgLabel.setAlignment(Align.center);
        stage.addActor(dmgLabel);
        if (hasWeakness) {
            final Label weakLabel = new Label(game.msg.get("weakness"), game.goldPlasmaFont);
            // The offset of 200 with width 400 centres the wider text; the extra 50 puts it below
            // the damage number.
            weakLabel.setPosition(ve.x - 200, stage.getHeight() - ve.y - 50);
            weakLabel.setWidth(400);
            weakLabel.setFontScale(2f - ve.y / 1600);
            weakLabel.setAlignment(Align.center);
            // The origin is set to the centre so the scale from 0 to 1 grows outward from the
            // middle rather than from a corner.
            weakLabel.setOrigin(weakLabel.getWidth() / 2, weakLabel.getHeight() / 2);
            weakLabel.setScale(0);
            stage.addActor(weakLabel);
            // After a 0.5 second delay the label pops in, rises and fades over 2 seconds, then
            // removes itself so finished labels do not pile up on the stage.
            weakLabel.addAction(Actions.sequence(Actions.delay(0.5f), Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveBy(0, 200, 2f), Actions.fadeOut(2f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    weakLabel.remove();
                }
            })));
        }
        if (hasResistence) {
            final Label weakLabel = new Label(game.msg.get("resistence"), game.goldPlasmaFont);
            weakLabel.setPosition(ve.x - 200, stage.getHeight() - ve.y - 50);
            weakLabel.setWidth(400);
            weakLabel.setFontScale(2f - ve.y / 1600);
            weakLabel.setAlignment(Align.center);
            weakLabel.setOrigin(weakLabel.getWidth() / 2, weakLabel.getHeight() / 2);
            weakLabel.setScale(0);
            stage.addActor(weakLabel);
            weakLabel.addAction(Actions.sequence(Actions.delay(0.5f), Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveBy(0, 200, 2f), Actions.fadeOut(2f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    weakLabel.remove();
                }
            })));
        }
        // Both flags are cleared here, so a weakness or resistance note shows for one damage
        // display only and has to be set again before the next hit.
        hasResistence = false;
        hasWeakness = false;

        dmgLabel.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0, 250, 2.5f), Actions.fadeOut(2.5f)), Actions.run(new Runnable() {
            @Override
            public void run() {
                dmgLabel.remove();
            }
        })));

        Vector3 ps = new Vector3(current.position);

        // project to screen coordinates
        cam.project(ps);
        // unprojects the screen coordinates to world coordinates
        getStage().getCamera().unproject(ps);
        // The same projection and mirroring is used to place the blood effect on the card.
        ps.y = getStage().getHeight() - ps.y;

        EffectHolder effectHolder = new EffectHolder(ps);
        ParticleEffectActor pe = new ParticleEffectActor(game, "blood");
        effectHolder.pe = pe;
        effectHolder.update();
        pe.start();
        // The effect is kept in effects as well as being animated.
        effects.add(pe);
        actions.animate(effectHolder, ps.x, ps.y, ps.z, 0f, 1f);
    }

    private List<Card3D> getAllUnits() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.addAll(getAllEnemies());
        units.addAll(p1bankCard);
        // The lists are rebuilt on every call, so changing them does not change the board.
        units.addAll(getActiveUnits());
        return units;
    }

    private List<Card3D> getActiveUnits() {
        List<Card3D> units = new LinkedList<Card3D>();
        // The attack slot is added as is, so the list holds null while no attack card is set, as
        // it is after onStart.
        units.add(p1attackCard);
        units.addAll(p1supportCard);
        return units;
    }

    private List<Card3D> getAllEnemies() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.addAll(getActiveEnemies());
        units.addAll(p2bankCard);
        return units;
    }

    private List<Card3D> getActiveEnemies() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.add(p2attackCard);
        units.addAll(p2supportCard);
        return units;
    }


    public void hideCardView() {
        for (Image i : openCardAttacks)
            i.remove();
        openCardAttacks.clear();

        modalCardAction.remove();
        if (selectedAction != null)
            selectedAction.remove();
        modalOverlay.remove();
        overlayLabel.remove();
        noOrb.remove();
        yesOrb.remove();

        if (stage.getActors().contains(chosenCardImage, true)) {
            // A final local is used so the runnable removes this image even if chosenCardImage is
            // reassigned before the animation ends.
            final Image chosenImage = chosenCardImage;
            // The target y depends on the zone holding the chosen card: 100 for the player's
            // active cards, 500 for the player's bank, and 900, 1100 and 1250 for the opponent's
            // attack, support and bank. The p2 checks come after the p1 bank check, so they take
            // precedence.
            int y = 100;
            if (p1bankCard.contains(chosenCard))
                y = 500;
            if (chosenCard == p2attackCard)
                y = 900;
            else if (p2supportCard.contains(chosenCard))
                y = 1100;
            else if (p2bankCard.contains(chosenCard))
                y = 1250;
            // The image shrinks toward the card's board column: position.x 2 gives x 2 * 125 + 460
            // = 710.
            chosenCardImage.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(chosenCard.position.x * 125 + 460, y, 0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    chosenImage.remove();
                }
            })));
        } else if (openedCard != null)
            actions.animateRotScale(openedCard, openedCardPos.x, openedCardPos.y, 1.01f, 0f, openedCard.rotation, 1f, 1f);
        // Both the opened state and the opened card are cleared on either path.
        cardOpen = false;
        openedCard = null;
    }

    @Override
    public void dispose() {
        // The GL resources owned by this screen are released before the base screen is disposed.
        modelBatch.dispose();
        fieldModel.dispose();
        tableTopModel.dispose();
        shadowBatch.dispose();
        shadowLight.dispose();
        super.dispose();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void onStart() {
        // Per battle statistics and kill counters are reset so nothing carries over from an
        // earlier battle.
        dealtDamage.clear();
        upgraded.clear();
        killedEnemies.clear();
        killsP1 = 0;
        killsP2 = 0;
        // Tutorial mode is detected only by the English campaign name starting with "Tut".
        isTutorial = game.getActiveCampaign().getName("en").startsWith("Tut");
        if (!isTutorial)
            Gdx.app.log("ZombieWars", "Campaign: " + game.getActiveCampaign().getName("en"));
        ///
        // HUD
        tutorialInfo = new Group();
        tutorialInfo.setWidth(stage.getWidth());
        tutorialInfo.setHeight(400f);
        doneOrb.setLight(false);
        // Music is restarted only when a different track is playing, so it runs on uninterrupted
        // between battles.
        if (game.getMusicManager().getCurrentMusic() != game.campaignMusic)
            game.getMusicManager().play(game.campaignMusic, true);
        // The stage is cleared before the HUD is built, so every actor below is freshly added.
        // doneOrb is added back further down.
        stage.clear();
        grayFontStyle = new Label.LabelStyle(game.font, new Color(0.8f, 0.8f, 0.8f, 1));
        amountStyle = new Label.LabelStyle(game.font, Color.YELLOW);

        ///
        // 3D
        p1material = new Material(TextureAttribute.createDiffuse(game.getDeck(playerDeck.layout)), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.5f));
        p2material = new Material(TextureAttribute.createDiffuse(game.getDeck(oppoDeck.layout)), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.2f));
        p1cards = new CardBatch(p1material);
        p1cardList = new ArrayList<Card>();
        p1cardHand = new ArrayList<Card3D>();
        p2cards = new CardBatch(p2material);
        p2cardList = new ArrayList<Card>();
        p2cardHand = new ArrayList<Card>();
        p1supportCard = new ArrayList<Card3D>();
        p2supportCard = new ArrayList<Card3D>();
        p1bankCard = new ArrayList<Card3D>();
        p2bankCard = new ArrayList<Card3D>();
        p1doneCards = new ArrayList<Card3D>();
        p2doneCards = new ArrayList<Card3D>();
        p1attackCard = null;
        p2attackCard = null;
        p1Back = new Sprite(game.getDeck(playerDeck.layout));
        for (DeckCard p : playerDeck.cards.values()) {
            Card card = new Card(p.card, p1Back, p1Back);
            // Every card starts at the same point with angle 180 before the shuffle animates it
            // onto the stack.
            card.position.set(3.5f, -2.5f, 0.01f);
            card.angle = 180;
            p1cardList.add(card);
        }
        // The deck is reshuffled until hasBasicZombieUnderFirst7 accepts it. The tutorial path
        // uses sortList calls in place of Collections.shuffle.
        do {
            if (isTutorial)
                shuffleP1Tutorial();
            else
                shuffleP1();
        } while (!hasBasicZombieUnderFirst7(p1cardList));
        p2Back = new Sprite(game.getDeck(oppoDeck.layout));
        for (DeckCard p : oppoDeck.cards.values()) {
            Card card = new Card(p.card, p2Back, p2Back);
            card.position.set(3.5f, -2.5f, 0.01f);
            card.angle = 180;
            card.rotation = 180;
            p2cardList.add(card);
        }
        do {
            if (isTutorial)
                shuffleP2Tutorial();
            else
                shuffleP2();
        } while (!hasBasicZombieUnderFirst7(p2cardList));
        Gdx.input.setInputProcessor(inputMultiplexer);
        // The state machine starts in state 1 with a one second wait.
        state = 1;
        waitTimer = 1;
        getStage().addActor(doneOrb);
        if (isTutorial) {
            tutorialInfo.clearChildren();
            Image textbg = new Image(game.manager.get("data/tutbox.jpg", Texture.class));
            textbg.setWidth(tutorialInfo.getWidth());
            textbg.setHeight(tutorialInfo.getHeight());
            tutorialInfo.addActor(textbg);
            tutorialText = new Label("", game.whiteFontStyle);
            tutorialText.setWidth(910);
            tutorialText.setPosition(25, 200);
            tutorialText.setWrap(true);
            tutorialInfo.addActor(tutorialText);
            // The tutorial panel starts at y 2000.
            tutorialInfo.setPosition(0, 2000);
        }


        final Image portraitImage = new Image(game.noportrait);
        portraitImage.setSize(100, 100);
        portraitImage.setPosition(840, 900);
        getStage().addActor(portraitImage);
        game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
            @Override
            public void success(byte[] data) {
                // The Pixmap is decoded in the callback, but the Texture is created through
                // postRunnable because GL textures must be made on the render thread.
                final Pixmap pm = new Pixmap(data, 0, data.length);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        portraitImage.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pm))));
                    }
                });
            }
        });

        killsP1Label = new Label("", game.goldFontStyle);
        killsP1Label.setFontScale(0.5f);
        killsP1Label.setWidth(100);
        killsP1Label.setAlignment(Align.center);
        killsP1Label.setPosition(840, 885);
        stage.addActor(killsP1Label);
        updateP1Kills();


        final Image oppoImage = new Image(game.noportrait);
        oppoImage.setSize(100, 100);
        oppoImage.setPosition(840, 1100);
        getStage().addActor(oppoImage);
        // With no campaign image the default portrait stays.
        if (campaignPart.image != null && !"".equals(campaignPart.image)) {
            game.getCallback().getNetworkImage("img/" + campaignPart.image, new NetworkImageListener() {
                @Override
                public void success(byte[] data) {
                    try {
                        final Pixmap pm = new Pixmap(data, 0, data.length);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                oppoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pm))));
                            }
                        });
                    } catch (Exception e) {
                        // If the downloaded bytes cannot be decoded, data/cover.png is shown
                        // instead.
                        final Pixmap pm = new Pixmap(Gdx.files.internal("data/cover.png"));
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                oppoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pm))));
                            }
                        });
                    }
                }
            });
        }

        killsP2Label = new Label("", game.goldFontStyle);
        killsP2Label.setFontScale(0.5f);
        killsP2Label.setWidth(100);
        killsP2Label.setAlignment(Align.center);
        killsP2Label.setPosition(840, 1085);
        stage.addActor(killsP2Label);
        updateP2Kills();
        // The time label exists only for timed parts, as set by init.
        if (isTimed) {
            timeLabel = new Label(ValueFormatter.formatTime(restTime), game.goldFontStyle);
            timeLabel.setPosition(800, 1250);
            stage.addActor(timeLabel);
        }
        ended = false;
    }

    private void shuffleP1Tutorial() {
        sortList(49, 4, p1cardList);
        sortList(48, 12, p1cardList);
        sortList(47, 12, p1cardList);
        sortList(46, 4, p1cardList);
        sortList(45, 12, p1cardList);
        sortList(44, 58, p1cardList);
        sortList(43, 4, p1cardList);
        sortList(42, 21, p1cardList);
        sortList(41, 18, p1cardList);
        sortList(40, 74, p1cardList);
        sortList(39, 12, p1cardList);
        sortList(38, 9, p1cardList);
        sortList(37, 12, p1cardList);
        sortList(36, 15, p1cardList);
        p1cards.clear();
        // Each card is stacked 0.01 higher than the one before. The z is increased before the
        // animate call, so the first card is set to 0.01 but animated to 0.02.
        float z = 0.01f;
        for (Card card : p1cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, 4, -1, z, 0, 1);
            p1cards.add(card);
        }
    }

    private void shuffleP2Tutorial() {
        sortList(49, 4, p2cardList);
        sortList(48, 4, p2cardList);
        sortList(47, 12, p2cardList);
        sortList(46, 12, p2cardList);
        sortList(45, 12, p2cardList);
        sortList(44, 12, p2cardList);
        sortList(43, 12, p2cardList);
        sortList(42, 18, p2cardList);
        sortList(41, 12, p2cardList);
        sortList(40, 12, p2cardList);
        sortList(39, 12, p2cardList);
        sortList(38, 12, p2cardList);
        sortList(37, 100, p2cardList);
        sortList(36, 100, p2cardList);
        sortList(35, 12, p2cardList);
        sortList(34, 12, p2cardList);
        p2cards.clear();
        float z = 0.01f;
        for (Card card : p2cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, -4, 3, z, 0, 1);
            p2cards.add(card);
        }

    }

    protected void shuffleP1() {
        Collections.shuffle(p1cardList);
        p1cards.clear();
        float z = 0.01f;
        for (Card card : p1cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, 4, -1, z, 0, 1);
            p1cards.add(card);
        }
        if (ZombieWars.doDebug)
            Gdx.app.log("ZombieWars", "added " + p1cards.size + " cards to p1");
    }

    protected void shuffleP2() {
        Collections.shuffle(p2cardList);
        p2cards.clear();
        float z = 0.01f;
        for (Card card : p2cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, -4, 3, z, 0, 1);
            p2cards.add(card);
        }
        //re-add hand card
        for (Card card : p2cardHand) {
            if (!p2cards.contains(card)) p2cards.add(card);
        }
        if (ZombieWars.doDebug)
            Gdx.app.log("ZombieWars", "added " + p2cards.size + " cards to p2");
    }

    protected void reshuffleP2() {
        for (Card card : p2cardList) {
            // All cards first move to (-7, 4). The shuffle that restacks them runs after a one
            // second delay.
            actions.animate(card, -7, 4, 1.01f, 0, 1);
        }
        stage.addAction(Actions.sequence(Actions.delay(1f), Actions.run(new Runnable() {
            @Override
            public void run() {
                shuffleP2();
            }
        })));

        // An expired timer is set to 2 seconds; a pending wait is extended by 2 so it covers the
        // reshuffle animation.
        if (waitTimer < 0)
            waitTimer = 2;
        else {
            waitTimer += 2;
        }
    }


    /**
     * This must run before onStart, which reads the decks and campaign part set here.
     */
    public void init(Deck playerDeck, CampaignPart currentPart) {
        this.playerDeck = playerDeck;
        oppoDeck = currentPart.deck;
        campaignPart = currentPart;
        isTutorial = game.getActiveCampaign().getName("en").startsWith("Tut");
        isTimed = currentPart.minutes > 0;
        // Minutes are converted to seconds, for example 3 minutes gives 180. A part with 0 minutes
        // is untimed.
        restTime = (float) currentPart.minutes * 60;
    }
}
