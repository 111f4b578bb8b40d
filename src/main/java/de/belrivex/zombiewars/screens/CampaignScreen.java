/*
 * Builds the campaign screen on a scene2d stage: the active campaign's parts, put into chain
 * order, fill a horizontally scrolling row with their kill target, rewards and progress state, and
 * the player's decks fill a second row below. Clicks on a part and on a deck may come in either
 * order. Each click stores its id in selectedPart or selectedDeck, and whichever click completes
 * the pair calls doNext to start the PvE game. onStart rebuilds the whole stage and resets both
 * selections, and onEnd clears it again.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.NetworkImage;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CampaignScreen extends StagedScreen {
    protected ParticleEffectActor v1;
    protected ParticleEffectActor v2;
    protected ParticleEffectActor h1;
    protected ParticleEffectActor h2;
    protected ArrayList<CampaignPart> parts = new ArrayList<>();
    /**
     * Zero means no deck chosen yet; the checks in openPart and doNext rely on real ids being
     * greater than zero.
     */
    protected long selectedDeck = 0;
    /**
     * Zero means no part chosen yet; useDeck only proceeds to doNext once this holds a part id.
     */
    protected long selectedPart = 0;
    /**
     * One flare actor is created lazily and moved between part groups, so at most one part shows
     * the highlight.
     */
    protected Image flare;
    final private ZombieWars game;
    final private Stage stage;
    final private InputMultiplexer inputMultiplexer;
    final private SpriteBatch batch;
    final private NinePatch border;
    final private Animation ani;
    private Label.LabelStyle whiteFontStyle;
    private Label.LabelStyle grayFontStyle;
    private Label.LabelStyle amountStyle;

    public CampaignScreen(ZombieWars game) {
        this.game = game;
        // Every position and size on this screen uses this 960 by 1600 virtual space, stretched to
        // the real window.
        this.stage = new Stage(new StretchViewport(960, 1600));
        this.inputMultiplexer = new InputMultiplexer();
        // The stage is the multiplexer's only processor, and onStart installs the multiplexer as
        // the input processor.
        inputMultiplexer.addProcessor(stage);
        batch = new SpriteBatch();
        // The NinePatch insets are left 66, right 105, top 51 and bottom 93 pixels, so the frame
        // corners keep their size while the middle stretches to 600 by 800.
        border = new NinePatch(new TextureRegion(game.manager.get("data/border.png", Texture.class)), 66, 105, 51, 93);
        // The coin animation steps through every region of the coin atlas at 20 frames per second.
        ani = new Animation<TextureRegion>(1 / 20f, game.coinAtlas.getRegions());
        whiteFontStyle = new Label.LabelStyle(game.font, new Color(1f, 1f, 1f, 1f));
        grayFontStyle = new Label.LabelStyle(game.font, new Color(0.8f, 0.8f, 0.8f, 1f));
        amountStyle = new Label.LabelStyle(game.font, Color.YELLOW);
    }

    @Override
    public Stage getStage() {
        return this.stage;
    }

    @Override
    public void onEnd() {
        super.onEnd();
        // Dropping all actors here frees the groups built in onStart; the next onStart builds them
        // again from the current game data.
        this.stage.clear();
    }

    @Override
    public void onStart() {
        this.stage.clear();

        // The selections start empty on every visit, so a choice from an earlier visit cannot
        // start a game.
        this.selectedDeck = 0;
        this.selectedPart = 0;

        // The menu background shows until the network image, if any, replaces it on the same
        // actor.
        NetworkImage campaignImage = new NetworkImage(game.menuBack);
        campaignImage.setPosition(0, 0);
        campaignImage.setWidth(stage.getWidth());
        campaignImage.setHeight(stage.getHeight());
        stage.addActor(campaignImage);
        if (game.getActiveCampaign().image != null && !"".equals(game.getActiveCampaign().image)) {
            game.getCallback().getNetworkImage("img/" + game.getActiveCampaign().image, campaignImage);
        }

        Label label = new Label(game.msg.get("pickQuest"), whiteFontStyle);
        label.setFontScale(0.75f);
        label.setAlignment(Align.center);
        label.setPosition(0, 1500);
        label.setWidth(960);
        label.setWrap(true);
        stage.addActor(label);

        parts.clear();
        boolean isNext;
        boolean isDone;
        CampaignPart last = null;
        // order the parts by following the "previous" chain from the first part
        while (parts.size() < game.getActiveCampaignParts().size()) {
            for (final CampaignPart cp : game.getActiveCampaignParts()) {
                if (last == null && cp.previous == 0) {
                    parts.add(cp);
                    last = cp;
                    break;
                }
                if (last != null && cp.previous == last.id) {
                    parts.add(cp);
                    last = cp;
                    break;
                }
            }
        }

        Table table = new Table();
        // The campaign's last field is compared with part ids. When it is above zero, the parts up
        // to and including the one with that id are shown as done. When it is zero, only the first
        // part is open.
        isDone = game.getActiveCampaign().last > 0;
        isNext = game.getActiveCampaign().last == 0;
        for (final CampaignPart cp : parts) {
            final Group partGroup = new Group();
            partGroup.setWidth(600);
            partGroup.setHeight(900);

            Image black = new Image(game.black);
            black.setWidth(534);
            black.setHeight(740);
            black.setPosition(20, 50);
            black.setColor(1f, 1f, 1f, 0.60f);
            partGroup.addActor(black);

            Image frame = new Image(border);
            frame.setWidth(600);
            frame.setHeight(800);
            frame.setX(0);
            frame.setY(0);
            partGroup.addActor(frame);

            // The anonymous listener can only capture effectively final locals, and isDone and
            // isNext are reassigned for each part, so copies are taken here.
            final boolean finalIsDone = isDone;
            final boolean finalIsNext = isNext;

            NetworkImage partImage = new NetworkImage(game.noportrait);
            partImage.setWidth(500);
            partImage.setHeight(500);
            // Centres the 500-wide portrait on x 276, which puts its left edge at 26.
            partImage.setPosition(276 - partImage.getWidth() / 2f, 225);
            partGroup.setTouchable(Touchable.enabled);
            partGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    // A part that is neither done nor next is locked: clicking it only reports
                    // through the callback and selects nothing.
                    if (!finalIsDone && !finalIsNext) {
                        game.getCallback().masterPreviousFirst();
                    } else {
                        openPart(partGroup, cp);
                    }
                }
            });
            if (cp.image != null && !"".equals(cp.image)) {
                game.getCallback().getNetworkImage("img/" + cp.image, partImage);
            }
            partGroup.addActor(partImage);

            Label title = new Label(game.msg.format("requiredKills", Integer.toString(cp.neededKills)), game.redPlasmaFont);
            title.setWidth(500f);
            title.setFontScale(0.75f);
            title.setAlignment(Align.center);
            title.setPosition(50, 680);
            partGroup.addActor(title);

            // The check uses isDone before this part updates it at the end of the loop body, so
            // the part whose id equals last still gets the completed badge.
            if (isDone) {
                Image ok = new Image(game.getAssetManager().get("data/completed.png", Texture.class));
                ok.setOrigin(ok.getWidth() / 2f, ok.getHeight() / 2f);
                ok.setPosition(250 - ok.getWidth() / 2f, 200);
                partGroup.addActor(ok);
            }

            Label loot = new Label(game.msg.get("possibleRewards"), game.goldFontStyle);
            loot.setFontScale(0.5f);
            loot.setPosition(50, 125);
            partGroup.addActor(loot);
            // The coin and xp rewards are drawn only when above zero, and the card only when one
            // is set, so a part may show just the rewards label.
            if (cp.coins > 0) {
                AnimatedImage aniImage = new AnimatedImage(ani);
                aniImage.setPosition(40, 80);
                aniImage.setScale(0.5f);
                partGroup.addActor(aniImage);
                Label coins = new Label(Integer.toString(cp.coins), game.goldFontStyle);
                coins.setFontScale(0.5f);
                coins.setPosition(100, 75);
                partGroup.addActor(coins);
            }
            if (cp.xp > 0) {
                Image background = new Image(game.xp);
                background.setPosition(180, 70);
                background.setScale(0.5f);
                partGroup.addActor(background);
                Label coins = new Label(Integer.toString(cp.xp), game.goldFontStyle);
                coins.setFontScale(0.5f);
                coins.setPosition(250, 75);
                partGroup.addActor(coins);
            }
            if (cp.card != null) {
                Image card = new Image(game.getCardFor(cp.card));
                card.setScale(0.25f);
                card.setPosition(400, 47);
                partGroup.addActor(card);
            }

            // With parts 5, 9 and 12 and last set to 9: part 5 and part 9 are done, isDone turns
            // false after 9, and isNext is true only for 12. With last at 0, only the first part
            // is next and the rest are locked.
            table.add(partGroup);
            isDone = isDone && cp.id != game.getActiveCampaign().last;
            isNext = cp.id == game.getActiveCampaign().last;
        }
        ScrollPane partsScrollPane = new ScrollPane(table);
        partsScrollPane.setWidth(stage.getWidth());
        partsScrollPane.setHeight(900);
        // The arguments are x then y, so this row scrolls sideways only.
        partsScrollPane.setScrollingDisabled(false, true);
        partsScrollPane.setY(600);
        getStage().addActor(partsScrollPane);

        Label pickDeck = new Label(game.msg.get("pickDeck"), whiteFontStyle);
        pickDeck.setFontScale(0.75f);
        pickDeck.setAlignment(Align.center);
        pickDeck.setPosition(0, 510);
        pickDeck.setWidth(960);
        pickDeck.setWrap(true);
        stage.addActor(pickDeck);

        Table decks = new Table();
        Gdx.app.log("ZombieWars", "Adding " + game.getActiveDecks().size() + " decks");
        for (final Deck deck : game.getActiveDecks()) {
            // With a single deck it is preselected without the 50-card check in useDeck, so
            // clicking an open part starts the game at once.
            if (game.getActiveDecks().size() == 1) {
                this.selectedDeck = deck.id;
            }
            Group deckGroup = new Group();
            deckGroup.setWidth(400);
            deckGroup.setHeight(450);

            Label lblSelect = new Label(deck.name, grayFontStyle);
            lblSelect.setFontScale(0.5f);
            lblSelect.setWidth(400);
            lblSelect.setY(50);
            lblSelect.setX(0);
            lblSelect.setAlignment(Align.center);
            deckGroup.addActor(lblSelect);

            if (deck.basic) {
                Label info = new Label(game.msg.get("basic"), amountStyle);
                info.setFontScale(0.5f);
                info.setWidth(400);
                info.setY(20);
                info.setAlignment(Align.center);
                deckGroup.addActor(info);
            } else if (deck.custom) {
                Label info = new Label(game.msg.get("custom"), amountStyle);
                info.setFontScale(0.5f);
                info.setWidth(400);
                info.setY(20);
                info.setAlignment(Align.center);
                deckGroup.addActor(info);
            }

            Image bg = new Image(game.newtaskback);
            // A layout above zero swaps the default deck back for the matching deck texture;
            // otherwise the default stays.
            if (deck.layout > 0) {
                bg.setDrawable(new TextureRegionDrawable(game.getDeck(deck.layout)));
            }
            bg.setWidth(264);
            bg.setHeight(350);
            bg.setPosition(200 - bg.getWidth() / 2f, 100);
            bg.setTouchable(Touchable.enabled);
            bg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    useDeck(deck);
                }
            });
            deckGroup.addActor(bg);
            decks.add(deckGroup);
        }
        ScrollPane decksScrollPane = new ScrollPane(decks);
        decksScrollPane.setWidth(960);
        decksScrollPane.setHeight(450);
        // Like the parts row, the deck row scrolls horizontally only.
        decksScrollPane.setScrollingDisabled(false, true);
        decksScrollPane.setY(50);
        stage.addActor(decksScrollPane);

        game.fadeIn(getStage());
        // Input is only routed to the stage once the whole screen is built.
        Gdx.input.setInputProcessor(this.inputMultiplexer);
    }

    /**
     * Selects a deck only if its card count is exactly 50; a failing deck leaves selectedDeck
     * unchanged.
     */
    private void useDeck(Deck deck) {
        game.getSoundManager().play(game.sfxclick);
        int cards = 0;

        Set<Map.Entry<Long, DeckCard>> set = deck.cards.entrySet();
        for (Map.Entry<Long, DeckCard> cardEntry : set) {
            // An entry with amount below 1 still counts as one card. For example, amounts 20, 29
            // and 0 give 20 + 29 + 1 = 50, which passes.
            cards += cardEntry.getValue().amount;
            if (cardEntry.getValue().amount < 1) {
                cards++;
            }
        }

        if (cards != 50) {
            game.getCallback().not50Error();
            return;
        }

        selectedDeck = deck.id;
        // Starts the game only when a part was already picked; otherwise the choice waits for
        // openPart.
        if (selectedPart > 0) {
            doNext();
        }
    }

    /**
     * Resolves both selected ids against the current active lists by linear search; when an id
     * occurs more than once, the later entry wins.
     */
    private void doNext() {
        if (ZombieWars.doDebug) {
            Gdx.app.log("ZombieWars", "Starting " + selectedPart + " with " + selectedDeck);
        }
        Deck theDeck = null;
        CampaignPart part = null;
        for (CampaignPart thePart : game.getActiveCampaignParts()) {
            if (thePart.id == selectedPart) {
                part = thePart;
            }
        }

        for (Deck deck : game.getActiveDecks()) {
            if (deck.id == selectedDeck) {
                theDeck = deck;
            }
        }

        // Only the part lookup guards the start; the deck is passed as found.
        if (part != null) {
            game.startPve(theDeck, part);
        }
    }

    private void openPart(Group group, CampaignPart part) {
        game.getSoundManager().play(game.sfxclick);
        this.selectedPart = part.id;
        // Reusing the flare detaches it from the previously opened part before it is attached to
        // the new one.
        if (this.flare != null) {
            if (this.flare.getParent() != null) {
                this.flare.getParent().removeActor(this.flare);
            }
        } else {
            this.flare = new Image(game.flare);
            this.flare.setOrigin(this.flare.getWidth() / 2f, this.flare.getHeight() / 2f);
            // The flare spins a full turn every 2 seconds. In parallel it scales up to 2.5 over 1
            // second and back to 1 over the next, so both cycles repeat in step.
            this.flare.addAction(Actions.forever(
                    Actions.parallel(
                            Actions.rotateBy(360f, 2f),
                            Actions.sequence(
                                    Actions.scaleTo(2.5f, 2.5f, 1f, Interpolation.sine),
                                    Actions.scaleTo(1f, 1f, 1f, Interpolation.sine)
                            )
                    )));
        }

        // Centres the flare in the 600 by 900 part group, at 300 and 450 minus half the flare's
        // size.
        this.flare.setPosition(group.getWidth() / 2f - this.flare.getWidth() / 2f, group.getHeight() / 2f - this.flare.getHeight() / 2f);
        // Index 1 puts the flare above the dark backing image at index 0 and beneath the frame,
        // portrait and labels.
        group.addActorAt(1, this.flare);

        // If a deck is already chosen, opening a part starts the game immediately.
        if (selectedDeck > 0) {
            doNext();
        }
    }
}
