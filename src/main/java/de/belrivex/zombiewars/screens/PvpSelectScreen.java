/*
 * Builds the screen where a player picks a deck before a player-versus-player match, with an
 * opponent panel at the top and a horizontally scrolling row of the player's active decks. Each
 * call to onStart rebuilds the screen. Tapping a deck cover calls useDeck, which checks the card
 * count and then calls doNext. doNext sends this player's hero and rare-hero cards to the other
 * players and either starts the match or waits. updateOpponent fills the opponent panel when that
 * player's details arrive. render starts the match once the processor reports it can start, and
 * the shared starting flag stops render from starting it a second time.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.InfoLine;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.util.NetworkImageListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PvpSelectScreen extends StagedScreen {
	private final Stage stage;
	/**
	 * Set when the match is launched, by doNext or render; render only launches while it is false,
	 * and onStart resets it.
	 */
	protected boolean starting = false;
	private final ZombieWars game;
	protected Image flare;
	/**
	 * The deck the player tapped, once it passed the 50-card check; null after onStart until then.
	 */
	protected Deck selectedDeck;
	private final InputMultiplexer inputMultiplexer;
	private final SpriteBatch batch;

	protected ParticleEffectActor vsEffect1, vsEffect2;
	protected ParticleEffectActor heroEffect1, heroEffect2;
	private LabelStyle whiteFontStyle;
	private LabelStyle grayFontStyle;
	private LabelStyle amountStyle;
	private Image portrait;
	private Label oppoName;
	private Label levelLabel;

	/**
	 * Built once here and reused for the portrait frame on every onStart.
	 */
	private final NinePatch border;
	private final Animation coinAnimation;

	public PvpSelectScreen(final ZombieWars game) {
		this.game = game;
		// All positions below are in this 960×1600 virtual space, stretched to the window.
		stage = new Stage(new StretchViewport(960, 1600));
		// The multiplexer holds only the stage; onStart installs it, and doNext removes all input
		// while waiting.
		inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(stage);
		batch = new SpriteBatch();
		// NinePatch takes left, right, top and bottom insets, so those borders stay unscaled when
		// the frame is stretched to 300×300.
		border = new NinePatch(new TextureRegion(game.manager.get("data/border.png", Texture.class)), 66, 105, 51, 93);

		coinAnimation = new Animation(.05f, game.coinAtlas.getRegions());

	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public void onStart() {
		// Clearing first lets repeated visits rebuild without stacking actors, and resetting the
		// pick state allows a new pick and launch.
		stage.clear();
		starting = false;
		selectedDeck = null;

		whiteFontStyle = new LabelStyle(game.font, new Color(1f, 1f, 1f, 1f));
		grayFontStyle = new LabelStyle(game.font, new Color(0.8f, .8f, 0.8f, 1f));
		amountStyle = new LabelStyle(game.font, Color.YELLOW);

		// Add the background.
		Image mainBg = new Image(game.menuBack);
		mainBg.setPosition(0, 0);
		mainBg.setWidth(stage.getWidth());
		mainBg.setHeight(stage.getHeight());
		stage.addActor(mainBg);

		// Title
		Label title = new Label(game.msg.get("opponent"), whiteFontStyle);
		title.setFontScale(1f);
		title.setAlignment(Align.center);
		title.setPosition(0, 1500f);
		title.setWidth(960f);
		title.setWrap(true);
		stage.addActor(title);

		// The backdrop is a 205 square at (100,1200) and the 200 portrait sits at (102,1202),
		// leaving 2 units of backdrop on the left and bottom and 3 on the right and top; the 300
		// border at (78,1130) is added last and drawn over both.
		Image backdrop = new Image(game.black);
		backdrop.setWidth(205);
		backdrop.setHeight(205);
		backdrop.setPosition(100f, 1200f);
		backdrop.setColor(1f, 1f, 1f, 0.6f);
		stage.addActor(backdrop);

		// Starts as the shared black texture; updateOpponent later swaps in the downloaded image.
		portrait = new Image(game.black);
		portrait.setWidth(200f);
		portrait.setHeight(200f);
		portrait.setPosition(102f, 1202f);
		stage.addActor(portrait);

		Image borderI = new Image(border);
		borderI.setWidth(300f);
		borderI.setHeight(300f);
		borderI.setX(78f);
		borderI.setY(1130f);
		stage.addActor(borderI);

		// Shows the waiting text, and levelLabel stays empty, until updateOpponent sets them.
		oppoName = new Label(game.msg.get("waiting"), game.whiteFontStyle);
		oppoName.setPosition(400, 1300f);
		stage.addActor(oppoName);

		levelLabel = new Label("", game.whiteFontStyle);
		levelLabel.setFontScale(0.75f);
		levelLabel.setPosition(400, 1200f);
		stage.addActor(levelLabel);

		Label deckTitle = new Label(game.msg.get("pickDeck"), whiteFontStyle);
		deckTitle.setFontScale(0.75f);
		deckTitle.setAlignment(Align.center);
		deckTitle.setPosition(0, 510f);
		deckTitle.setWidth(960f);
		deckTitle.setWrap(true);
		stage.addActor(deckTitle);

		// Add deck values.
		Table deckTable = new Table();
		Gdx.app.log("ZombieWars", "Adding " + game.getActiveDecks().size() + " decks");
		// Each deck becomes a 400×450 group in one table row: its name at y 50, then a basic or
		// custom tag at y 20 (basic wins if both flags are set), then the cover above.
		for (final Deck deck : game.getActiveDecks()) {
			Group deckCover = new Group();
			deckCover.setWidth(400f);
			deckCover.setHeight(450f);
			Label name = new Label(deck.name, grayFontStyle);
			name.setFontScale(0.5f);
			name.setWidth(400f);
			name.setY(50f);
			name.setX(0);
			name.setAlignment(Align.center);

			deckCover.addActor(name);
			if (deck.basic) {
				Label basic = new Label(game.msg.get("basic"), amountStyle);
				basic.setFontScale(0.5f);
				basic.setWidth(400f);
				basic.setY(20f);
				basic.setAlignment(Align.center);
				deckCover.addActor(basic);
			} else if (deck.custom) {
				Label basic = new Label(game.msg.get("custom"), amountStyle);
				basic.setFontScale(0.5f);
				basic.setWidth(400f);
				basic.setY(20f);
				basic.setAlignment(Align.center);
				deckCover.addActor(basic);

			}
			Image cardBg = new Image(game.newtaskback);

			// A layout above 0 selects a cover through game.getDeck; 0 or less keeps the default
			// back.
			if (deck.layout > 0) {
				cardBg.setDrawable(new TextureRegionDrawable(game.getDeck(deck.layout)));
			}
			cardBg.setWidth(264f);
			cardBg.setHeight(350f);
			// x = 200 - 264/2 = 68, which centres the 264-wide cover in the 400-wide group.
			cardBg.setPosition(200f - cardBg.getWidth() / 2f, 100f);
			cardBg.setTouchable(Touchable.enabled);
			cardBg.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					PvpSelectScreen.this.useDeck(deck);
				}
			});

			deckCover.addActor(cardBg);
			deckTable.add(deckCover);
		}

		ScrollPane deckPane = new ScrollPane(deckTable);
		deckPane.setWidth(960f);
		deckPane.setHeight(450f);
		// Only horizontal scrolling is enabled, so the row can be wider than 960.
		deckPane.setScrollingDisabled(false, true);
		deckPane.setY(50f);
		stage.addActor(deckPane);

		// Set input handler.
		game.fadeIn(getStage());
		Gdx.input.setInputProcessor(inputMultiplexer);
	}

	private void useDeck(Deck deck) {
		game.getSoundManager().play(game.sfxclick);

		int amount = 0;
		// Counts cards by summing amounts across entries, e.g. amounts 3, 0 and 46 give 3 + 1 + 46
		// = 50.
		for (Map.Entry<Long, DeckCard> entry : deck.cards.entrySet()) {
			amount += entry.getValue().amount;
			// An entry whose amount is below 1 still adds one, so an amount of 0 counts as 1.
			if (entry.getValue().amount < 1) {
				amount++;
			}
		}
		// Only exactly 50 goes on; any other count shows the callback's error and leaves
		// selectedDeck unchanged.
		if (amount != 50) {
			if (ZombieWars.doDebug) {
				Gdx.app.log("ZombieWars", "Deck contained " + amount + " Cards");
			}
			game.getCallback().not50Error();
			return;
		}
		this.selectedDeck = deck;
		doNext();
	}

	private void doNext() {
		Deck selectedDeck = null;
		// Looks up the active deck with the same id as the tapped one; if several match, the last
		// one wins.
		for (Deck deck : game.getActiveDecks()) {
			if (deck.id == this.selectedDeck.id) {
				selectedDeck = deck;
			}
		}
		List<TcgeCard> custom = new LinkedList<TcgeCard>();
		for (DeckCard card : selectedDeck.cards.values()) {
			// Only cards of the rare-hero type are sent to the opponent with the introduction.
			if (card.card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
				custom.add(card.card);
				if (ZombieWars.doDebug) {
					Gdx.app.log("ZombieWars", "Added rare " + card.card.id);
				}
			}
		}
		HeroIntroduction message = new HeroIntroduction(ZombieWars.instance.getActiveHero().name,
				ZombieWars.instance.getActiveHero().portrait, ZombieWars.instance.getActiveHero().level, selectedDeck.layout,
				ZombieWars.instance.getActiveHero().id, custom);
		// The message is sent and onSelectedDeck is called before canStart is asked, so the
		// processor already knows about this pick.
		game.getProcessor().sendToPlayers(message);
		game.getProcessor().onSelectedDeck();
		if (game.getProcessor().canStart()) {
			starting = true;
			game.startPvpScreen(this.selectedDeck);
			game.getProcessor().start();
		} else {
			// While waiting, input is removed so a second deck can't be tapped; the match start is
			// then left to render.
			Gdx.input.setInputProcessor(null);

			new InfoLine(game, game.msg.get("waitingForOpponent")).showForever(getStage());
		}

	}

	public void updateOpponent() {
		levelLabel.setText(game.msg.get("level") + " " + game.getPvpOpponent().getLevel());
		oppoName.setText(game.getPvpOpponent().getName());
		// The file name comes from the opponent's portrait number, e.g. 7 gives
		// portrait/hero7.jpg.
		game.getCallback().getNetworkImage("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", new NetworkImageListener() {

			@Override
			public void success(final byte[] data) {
				// The bytes are decoded here in the listener; the Texture is created inside
				// postRunnable because OpenGL textures must be created on the rendering thread.
				final Pixmap pm = new Pixmap(data, 0, data.length);
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						// The earlier opponent's portrait is released; game.black is shared.
						Texture old = ((TextureRegionDrawable) portrait.getDrawable()).getRegion().getTexture();
						portrait.setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pm))));
						// The pixmap is only needed until its pixels are uploaded into the new
						// texture.
						pm.dispose();
						if (old != game.black) old.dispose();
					}
				});
			}
		});

	}

	@Override
	public void render(float delta) {
		super.render(delta);
		// Also catches the opponent becoming ready after this player already picked; starting
		// keeps this to once per onStart. A match left here has no processor while the screen fades.
		if (game.getProcessor() != null && game.getProcessor().canStart() && !starting) {
			starting = true;
			game.startPvpScreen(this.selectedDeck);
			game.getProcessor().start();
		}
	}

	public void opponentLeft() {
		if (ZombieWars.doDebug) {
			Gdx.app.log("ZombieWars", "Opponent left in select screen");
		}
		game.fadeThenEnd(this, "menu");
		game.getCallback().opponentLeft();
	}

	@Override
	public boolean onBackPressed() {
		// Leaves the match through the game before the base class handles the back press.
		game.leavePvp();
		return super.onBackPressed();
	}

}
