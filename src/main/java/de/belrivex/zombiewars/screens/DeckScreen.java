/*
 * Shows the visible deck's header (art, name, total copies) above two horizontally scrolling rows:
 * the cards in the deck and the cards the player still has available. onStart derives two
 * id-to-count maps, containedCards and availablecards, from the visible deck and the active cards,
 * then builds every actor. updateDeckData, updateDeckCards and updateCardData redraw the header
 * text and both rows from those maps. Tapping a card opens an enlarged copy in a modal overlay;
 * for custom decks acceptPressed then moves one copy between the maps, and yesPressed passes the
 * deck's counts to the game callback for saving.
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
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.Orb;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays the cards of a selected deck and the available cards for the player. Can edit the deck if allowed.
 */
public class DeckScreen extends StagedScreen {
    /**
     * Supplies assets, fonts, messages, the visible deck, the owned cards and the callback used
     * for renaming, saving, buying and converting.
     */
    private final ZombieWars game;

    /**
     * Uses a fixed virtual size of 960x1600, and every position in this screen is in those units;
     * StretchViewport scales that area to the window without keeping its aspect ratio.
     */
    private final Stage stage;
    /**
     * The only input processor this screen installs; blockUI unsets it for a while and then puts
     * it back.
     */
    private final InputMultiplexer inputMultiplexer;
    private final SpriteBatch batch;
    /**
     * Moved to y=1200, so its children's positions are relative to that height.
     */
    private Group headerGroup;
    private Image deckImage;
    private Label deckName;

    /**
     * Shows the summed copy count that updateDeckData computes, not the number of distinct cards.
     */
    private Label amountLabel;
    private Group cardsGroup;
    /**
     * Row listing availablecards, placed at 80,100 inside cardsGroup.
     */
    private Group yourCardsGroup;
    /**
     * Row listing containedCards, placed at 80,730 inside cardsGroup, above the banner.
     */
    private Group deckCardsGroup;
    /**
     * Card id to the number of copies in the deck; rebuilt on each onStart, changed by
     * acceptPressed and read by yesPressed.
     */
    protected Map<Long, Integer> containedCards;
    /**
     * Card id to the number of copies that can still be added; for custom decks this is owned
     * minus contained.
     */
    protected Map<Long, Integer> availablecards;

    private NinePatch border;
    private TextureRegion menuback;
    /**
     * Header orbs, added only for custom decks: yesOrb saves the deck and noOrb (with the settings
     * icon) renames it.
     */
    private Orb yesOrb;
    private Orb noOrb;
    /**
     * Confirm and cancel buttons that openCard adds next to an opened card, only for custom decks.
     */
    private Orb acceptOrb;
    private Orb closeOrb;

    private Image openImg;
    /**
     * Whether this overlay is on the stage is what onBackPressed uses to tell that a card is open.
     */
    private Image modalOverlay;
    private Label overlayLabel;
    /**
     * Set together with removeFromDeck by the tapped row's listener before openCard runs;
     * acceptPressed reads both to decide which copy moves and in which direction.
     */
    private TcgeCard selectedCard;
    private boolean removeFromDeck;

    /**
     * Only creates the stage and input wiring; labels, groups and maps stay null until onStart, so
     * the update methods must not run before it.
     */
    public DeckScreen(ZombieWars game) {
        this.game = game;

        stage = new Stage(new StretchViewport(960, 1600));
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
        overlayLabel = new Label("", game.whiteFontStyle);
        overlayLabel.setPosition(25, 70);
        overlayLabel.setWrap(true);
        overlayLabel.setWidth(800);

        // Example: entries (id 7, amount 0), (id 7, amount 0) and (id 9, amount 3) give {7:2,
        // 9:3}; a non-zero amount replaces whatever count that id already had.
        containedCards = new HashMap<>();
        for (DeckCard card : game.getVisibleDeck().cards.values()) {
            if (card.amount == 0) {
                //Entries without an amount count once each
                Integer amount = containedCards.get(card.card.id);
                if (amount == null) {
                    amount = 0;
                }
                amount += 1;
                containedCards.put(card.card.id, amount);
            } else {
                containedCards.put(card.card.id, card.amount);
            }
        }
        // Example: the player owns 4 copies of id 9 and the deck holds 3, so a custom deck leaves
        // 1 available while a standard deck leaves all 4; an id owned but fully used stays in the
        // map with 0.
        availablecards = new HashMap<>();
        if (game.getVisibleDeck() != null) {
            for (DeckCard card : game.getActiveCards()) {
                // custom decks use up the owned cards they contain
                if (containedCards.containsKey(card.card.id) && game.getVisibleDeck().custom) {
                    availablecards.put(card.card.id, card.amount - containedCards.get(card.card.id));
                } else {
                    availablecards.put(card.card.id, card.amount);
                }
            }

            if (game.getVisibleDeck().custom) {
            }
        }

        menuback = new TextureRegion(game.menuBack);

        // Covers the whole stage at 60% black; because it is touchable and sits above the rows,
        // taps in its area hit it instead of the cards beneath.
        modalOverlay = new Image(game.black);
        modalOverlay.setSize(stage.getWidth(), stage.getHeight());
        modalOverlay.setColor(1, 1, 1, 0.6f);
        modalOverlay.setTouchable(Touchable.enabled);
        modalOverlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
            }
        });

        // Positions and scale are in header coordinates, since this orb is only ever added to
        // headerGroup.
        noOrb = new Orb(game, "y", game.btn_settings);
        noOrb.setLight(true);
        noOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                settingsPressed();
            }
        });
        noOrb.setPosition(732, 270);
        noOrb.setScale(0.75f);

        yesOrb = new Orb(game, "g", game.btn_ok);
        yesOrb.setLight(true);
        yesOrb.setPosition(732, 178);
        yesOrb.setScale(0.75f);
        yesOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                yesPressed();
            }
        });

        // Runs onBackPressed, which closes the open card without moving anything.
        closeOrb = new Orb(game, "r", game.btn_no);
        closeOrb.setLight(true);
        closeOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
        closeOrb.setPosition(832, 0);

        acceptOrb = new Orb(game, "g", game.btn_ok);
        acceptOrb.setLight(true);
        acceptOrb.setPosition(832, 128);
        acceptOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                acceptPressed();
            }
        });

        // The four numbers are the left, right, top and bottom insets kept unstretched, so the
        // frame's edges keep their shape when resized to 880x300, 880x1250 or 605x200.
        border = new NinePatch(new TextureRegion(game.manager.get("data/border.png", Texture.class)), 66, 105, 51, 93);

        stage.clear();

        Image mainImg = new Image(menuback);
        mainImg.setWidth(stage.getWidth());
        mainImg.setHeight(stage.getHeight());
        stage.addActor(mainImg);

        // Header panel: a translucent black rectangle with the border frame drawn over it.
        headerGroup = new Group();

        Image back = new Image(game.black);
        back.setWidth(800);
        back.setHeight(240);
        back.setPosition(58, 150);
        back.setColor(1, 1, 1, 0.6f);
        headerGroup.addActor(back);

        Image bottom = new Image(border);
        bottom.setWidth(880);
        bottom.setHeight(300);
        bottom.setX(50);
        bottom.setY(100);
        headerGroup.addActor(bottom);

        headerGroup.setY(1200);

        getStage().addActor(headerGroup);

        deckImage = new Image(game.getDeck(game.getVisibleDeck().layout));
        deckImage.setPosition(80, 200);
        deckImage.setSize(120, 160);

        deckName = new Label(game.getVisibleDeck().name, game.whiteFontStyle);
        deckName.setFontScale(0.75f);
        deckName.setPosition(220, 300);

        headerGroup.addActor(deckImage);
        headerGroup.addActor(deckName);

        amountLabel = new Label("", game.goldFontStyle);
        amountLabel.setFontScale(0.75f);
        amountLabel.setPosition(220, 250);
        headerGroup.addActor(amountLabel);

        // Rename and save are offered only for custom decks, so settingsPressed is reachable only
        // there.
        if (game.getVisibleDeck().custom) {
            headerGroup.addActor(noOrb);
            headerGroup.addActor(yesOrb);
        }

        // Lower panel holding both card rows, their titles and the middle banner that sits between
        // them.
        cardsGroup = new Group();

        Image back1 = new Image(game.black);
        back1.setWidth(800);
        back1.setHeight(1190);
        back1.setPosition(58, 100);
        back1.setColor(1, 1, 1, 0.6f);
        cardsGroup.addActor(back1);

        Image bottom1 = new Image(border);
        bottom1.setWidth(880);
        bottom1.setHeight(1250);
        bottom1.setX(50);
        bottom1.setY(50);
        cardsGroup.addActor(bottom1);

        getStage().addActor(cardsGroup);

        cardsGroup.setY(0);

        Label cardsInDeckLabel = new Label(game.msg.get("cardsInDeck"), game.whiteFontStyle);
        cardsInDeckLabel.setFontScale(0.75f);
        cardsInDeckLabel.setPosition(120, 1200);

        cardsGroup.addActor(cardsInDeckLabel);
        Label availableCardsLabel = new Label(game.msg.get("availableCards"), game.whiteFontStyle);
        availableCardsLabel.setFontScale(0.75f);
        availableCardsLabel.setPosition(120, 600);
        cardsGroup.addActor(availableCardsLabel);

        // The banner is chosen in this order: a deck open for buying shows the price, otherwise a
        // custom deck shows the drag hint, otherwise a standard deck shows the warning and the
        // convert button.
        if (game.openForBuy) {
            Image cardsback = new Image(border);
            cardsback.setPosition(225, 550);
            cardsback.setSize(605, 200);
            cardsGroup.addActor(cardsback);

            Image topLeft = new Image(game.brd.findRegion("top"));
            topLeft.setPosition(73, 660);
            topLeft.setWidth(164);
            cardsGroup.addActor(topLeft);

            Image topRight = new Image(game.brd.findRegion("top"));
            topRight.setPosition(767, 660);
            topRight.setWidth(90);
            cardsGroup.addActor(topRight);

            // Label and background button both open buyDeck through the callback; the label is
            // added last and lies on top, so taps on its text skip the click sound that the button
            // plays.
            Label buy = new Label(game.msg.format("buyFor", Integer.toString(game.buyDeck.price)), game.whiteFontStyle);
            buy.setFontScale(0.5f);
            buy.setWidth(880);
            buy.setAlignment(Align.center);
            buy.setPosition(65, 645);
            buy.setTouchable(Touchable.enabled);
            buy.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    DeckScreen.this.game.getCallback().viewDeck(game.buyDeck);
                }
            });

            Image buyButton = new Image(game.progback);
            buyButton.setWidth(500);
            buyButton.setHeight(100);
            buyButton.setPosition(252, 625);
            buyButton.setTouchable(Touchable.enabled);
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.getSoundManager().play(game.sfxclick);
                    DeckScreen.this.game.getCallback().viewDeck(game.buyDeck);
                }
            });

            cardsGroup.addActor(buyButton);
            cardsGroup.addActor(buy);
        } else if (game.getVisibleDeck().custom) {
            Image cardsback = new Image(border);
            cardsback.setPosition(225, 550);
            cardsback.setSize(605, 200);
            cardsGroup.addActor(cardsback);

            Image topLeft = new Image(game.brd.findRegion("top"));
            topLeft.setPosition(73, 660);
            topLeft.setWidth(164);
            cardsGroup.addActor(topLeft);

            Image topRight = new Image(game.brd.findRegion("top"));
            topRight.setPosition(767, 660);
            topRight.setWidth(90);
            cardsGroup.addActor(topRight);

            Label warn = new Label(game.msg.get("dragToAddOrRemove"), game.goldFontStyle);
            warn.setFontScale(0.5f);
            warn.setWidth(880);
            warn.setAlignment(Align.center);
            warn.setPosition(65, 650);

            cardsGroup.addActor(warn);
        } else {
            Image cardsback = new Image(border);
            cardsback.setPosition(225, 550);
            cardsback.setSize(605, 200);
            cardsGroup.addActor(cardsback);

            Image topLeft = new Image(game.brd.findRegion("top"));
            topLeft.setPosition(73, 660);
            topLeft.setWidth(164);
            cardsGroup.addActor(topLeft);

            Image topRight = new Image(game.brd.findRegion("top"));
            topRight.setPosition(767, 660);
            topRight.setWidth(90);
            cardsGroup.addActor(topRight);

            // Like the buy banner, the convert label is added after its button and takes taps in
            // its own area; both paths end in upgradeDeck.
            Label warn = new Label(game.msg.get("standardDeckWarning"), game.goldFontStyle);
            warn.setFontScale(0.5f);
            warn.setWidth(880);
            warn.setAlignment(Align.center);
            warn.setPosition(65, 695);

            Label convert = new Label(game.msg.get("convertDeck"), game.whiteFontStyle);
            convert.setFontScale(0.5f);
            convert.setWidth(300);
            convert.setAlignment(Align.center);
            convert.setPosition(350, 615);
            convert.setTouchable(Touchable.enabled);
            convert.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    upgradeDeck();
                }
            });

            cardsGroup.addActor(warn);

            Image convertButton = new Image(game.progback);
            convertButton.setWidth(310);
            convertButton.setHeight(100);
            convertButton.setPosition(345, 595);
            convertButton.setTouchable(Touchable.enabled);
            convertButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.getSoundManager().play(game.sfxclick);
                    upgradeDeck();
                }
            });
            cardsGroup.addActor(convertButton);
            cardsGroup.addActor(convert);
        }

        yourCardsGroup = new Group();
        yourCardsGroup.setWidth(800);
        yourCardsGroup.setHeight(505);
        yourCardsGroup.setPosition(80, 100);
        cardsGroup.addActor(yourCardsGroup);

        deckCardsGroup = new Group();
        deckCardsGroup.setWidth(800);
        deckCardsGroup.setHeight(600);
        deckCardsGroup.setPosition(80, 730);
        cardsGroup.addActor(deckCardsGroup);

        // Must follow building the actors above: updateDeckData writes into deckName and
        // amountLabel, and the two row methods fill the groups just created.
        updateDeckData();

        updateDeckCards();

        updateCardData();

        game.fadeIn(getStage());

        // Input is enabled only after the whole stage is built and the fade-in has started.
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    private void upgradeDeck() { //only called for standard decks
        // Input is then blocked for one second, so repeated taps do not send the request several
        // times.
        game.getCallback().upgradeDeck(game.getVisibleDeck());
        blockUI(1f);
    }

    /**
     * While the processor is null, no touch reaches the stage; the delay counts only while the
     * stage is acted, and then the multiplexer is restored.
     */
    private void blockUI(float time) {
        Gdx.input.setInputProcessor(null);
        stage.addAction(Actions.sequence(Actions.delay(time), Actions.run(new Runnable() {

            @Override
            public void run() {
                Gdx.input.setInputProcessor(inputMultiplexer);
            }
        })));
    }

    private void settingsPressed() {
        // postRunnable runs the label refresh on the render thread at the next frame, whichever
        // thread invokes the rename callback.
        game.getCallback().askForDeckName(game.getVisibleDeck().name, new Runnable() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        DeckScreen.this.updateDeckData();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the deck row from containedCards: each id becomes a 400-wide cell with its image
     * and a count below it, and the cells follow the map's iteration order.
     */
    private void updateDeckCards() {
        deckCardsGroup.clear();

        Table content = new Table();

        for (final Map.Entry me : containedCards.entrySet()) {
            Group cardGroup = new Group();
            cardGroup.setWidth(400);
            cardGroup.setHeight(550);

            final Image img = new Image(game.getCardFor(game.loadCard((Long) me.getKey())));
            img.setSize(300, 400);
            img.setPosition(150, 60);
            img.setTouchable(Touchable.enabled);
            img.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Marks the tap as coming from the deck row, so accepting moves the copy out
                    // of the deck.
                    removeFromDeck = true;
                    selectedCard = game.loadCard((Long) me.getKey());
                    openCard(img);
                }
            });

            cardGroup.addActor(img);

            Label amount = new Label(Integer.toString((int) me.getValue()), game.goldFontStyle);
            amount.setWidth(400);
            amount.setFontScale(0.5f);
            amount.setAlignment(Align.center);
            amount.setPosition(100, 0);
            cardGroup.addActor(amount);

            // All cells go into one table row, so the row only grows sideways: 5 cards make 5 x
            // 400 = 2000 units plus the 100 right padding.
            content.add(cardGroup).width(400).height(500).center();
        }
        content.padRight(100);

        final ScrollPane scroll = new ScrollPane(content);
        // Neither axis is disabled here, whereas the available row below allows only horizontal
        // scrolling.
        scroll.setScrollingDisabled(false, false);
        scroll.setWidth(750);
        scroll.setHeight(500);
        scroll.setY(10);

        scroll.layout();

        deckCardsGroup.addActor(scroll);
    }

    /**
     * Re-reads the deck name so a rename shows, and sums the copies: {7:2, 9:3} gives 5 for the
     * countCards message.
     */
    private void updateDeckData() {
        deckName.setText(game.getVisibleDeck().name);

        int cardcount = 0;
        for (Map.Entry<Long, Integer> mapEntry : containedCards.entrySet()) {
            cardcount += mapEntry.getValue();
        }

        amountLabel.setText(game.msg.format("countCards", Integer.toString(cardcount)));
    }

    /**
     * Rebuilds the available row the same way as the deck row, but taps there mark the card for
     * adding.
     */
    public void updateCardData() {
        yourCardsGroup.clear();

        Table content = new Table();

        // The empty message depends on the owned cards, not on availablecards, so it does not
        // appear when every owned copy is already in the deck.
        if (game.getActiveCards() == null || (game.getActiveCards().isEmpty())) {
            Label empty = new Label(game.msg.get("nocards"), game.whiteFontStyle);
            empty.setFontScale(0.5f);
            empty.setX(100);
            empty.setY(300);

            yourCardsGroup.addActor(empty);
        }

        for (final Map.Entry me : availablecards.entrySet()) {
            Group cardGroup = new Group();
            cardGroup.setWidth(400);
            cardGroup.setHeight(500);

            final Image img = new Image(game.getCardFor(game.loadCard((Long) me.getKey())));
            img.setSize(300, 400);
            img.setPosition(100, 60);
            img.setTouchable(Touchable.enabled);
            img.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    removeFromDeck = false;
                    selectedCard = game.loadCard((Long) me.getKey());
                    openCard(img);
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                }
            });


            cardGroup.addActor(img);

            Label amount = new Label(Integer.toString((int) me.getValue()), game.goldFontStyle);
            amount.setWidth(500);
            amount.setFontScale(0.5f);
            amount.setAlignment(Align.center);
            amount.setPosition(0, 0);
            cardGroup.addActor(amount);

            content.add(cardGroup).width(400).height(500).center();
        }
        content.padRight(100);

        final ScrollPane scroll = new ScrollPane(content);
        // The arguments are (x, y): horizontal scrolling stays on and vertical scrolling is off.
        scroll.setScrollingDisabled(false, true);
        scroll.setWidth(750);
        scroll.setHeight(550);

        yourCardsGroup.addActor(scroll);
    }

    /**
     * Overlay first, then the card, so the enlarged card is drawn above the darkening; the card
     * grows from scale 0 to 1 in 0.5 seconds around its origin.
     */
    private void openCard(Image cardImage) {

        getStage().addActor(modalOverlay);

        openImg = new Image(cardImage.getDrawable());
        openImg.setOrigin(300, 400);
        openImg.setPosition(180, 600);
        openImg.setScale(0);
        openImg.addAction(Actions.scaleTo(1f, 1f, 0.5f));
        getStage().addActor(openImg);

        // Standard decks only get the overlay and the image, with no accept or close orb; the
        // prompt text follows removeFromDeck.
        if (game.getVisibleDeck().custom) {
            overlayLabel.setText(removeFromDeck ? game.msg.get("removeFromDeck") : game.msg.get("addToDeck"));
            getStage().addActor(overlayLabel);

            getStage().addActor(acceptOrb);
            getStage().addActor(closeOrb);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getStage().getActors().contains(modalOverlay, true)) {
            modalOverlay.remove();

            // Removing the label and orbs when they are not on the stage has no effect, since
            // remove() on an actor without a parent only returns false.
            if (getStage().getActors().contains(openImg, true)) {
                openImg.remove();

                overlayLabel.remove();
                acceptOrb.remove();
                closeOrb.remove();
            }

            return true;
        }
        return super.onBackPressed();
    }

    private void acceptPressed() {
        // Moves one copy between the deck and the available pool in the direction chosen when the
        // card was opened. acceptPressed is only wired to acceptOrb, which is only shown for custom
        // decks.
        if (removeFromDeck) {
            // Example of removing: deck {9:3} and available {9:1} become deck {9:2} and available
            // {9:2}; a count that drops below 1 deletes the key instead of keeping 0.
            Integer i = containedCards.get(selectedCard.id);
            if (i != null) {
                i--;
                if (i < 1) {
                    containedCards.remove(selectedCard.id);
                } else {
                    containedCards.put(selectedCard.id, i);
                }
            }
            i = availablecards.get(selectedCard.id);
            if (i == null) {
                i = 0;
            }
            i++;
            availablecards.put(selectedCard.id, i);
        } else {
            // Adding the last available copy removes the id from availablecards, so that card
            // vanishes from the lower row.
            Integer i = availablecards.get(selectedCard.id);
            if (i != null) {
                i--;
                if (i < 1) {
                    availablecards.remove(selectedCard.id);
                } else {
                    availablecards.put(selectedCard.id, i);
                }
            }
            i = containedCards.get(selectedCard.id);
            if (i == null) {
                i = 0;
            }
            i++;
            containedCards.put(selectedCard.id, i);
        }
        // Both rows and the header total are rebuilt from the changed maps before onBackPressed
        // closes the modal, so the counts are current once the overlay disappears.
        updateDeckCards();
        updateCardData();
        updateDeckData();
        onBackPressed();
    }

    private void yesPressed() { //only reachable for custom decks
        // Only ids with a positive count are passed, each converted to its loaded card object, so
        // the callback receives card-to-copies pairs.
        Map<TcgeCard, Integer> cardcount = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : containedCards.entrySet()) {
            if (entry.getValue() > 0) {
                cardcount.put(game.loadCard(entry.getKey()), entry.getValue());
            }
        }
        game.getCallback().saveDeck(game.getVisibleDeck(), cardcount);

        // Leaves for the menu right after handing the deck over, without waiting for anything to
        // report the save as done.
        game.fadeThenEnd(this, "menu");
    }
}
