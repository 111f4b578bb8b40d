/*
 * Builds and runs the main menu: a home panel with the hero portrait, mission slots and campaign
 * tiles, plus card, ranking, shop and options panels, each a Group that the five orbs along the
 * bottom swap in. onStart rebuilds the whole stage and must run before any update method, since
 * those write into groups it creates. Platform work goes through game.getCallback(); public
 * methods such as setActiveMissions, setActiveCampaigns, showOpenedPack, updateShop and
 * updateInventory rebuild parts of the panels, several of them on the render thread via
 * postRunnable. A shared translucent modalOverlay and the openImg, openGroup, openActor and
 * selectedPack fields track the pop-up that is open (pack, card or zoomed mission), and
 * onBackPressed tears it down. render counts down the next-mission timer each frame and rebuilds
 * the mission row when it runs out.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.listener.RankingResult;
import de.belrivex.zombiewars.pojo.Campaign;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.InventoryPack;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.RankingEntry;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.NetworkImage;
import de.belrivex.zombiewars.screens.components.OnTabSelectListener;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.components.TabBar;
import de.belrivex.zombiewars.util.NetworkImageListener;
import de.belrivex.zombiewars.util.ValueFormatter;

import java.util.LinkedList;
import java.util.List;

public class MenuScreen extends StagedScreen implements OnTabSelectListener {

    /**
     * Index of the panel now shown: 0 home, 1 cards, 2 ranking, 3 shop, 4 options, matching the
     * orb that calls openMenu with that number; openMenu compares against it to pick which group
     * to close.
     */
    protected int open = 0;
    private final ZombieWars game;
    private final Stage stage;
    private final InputMultiplexer inputMultiplexer;
    private final SpriteBatch batch;
    private NinePatch border;
    private Slider.SliderStyle sliderStyle;
    private TextureRegion menuback;
    private Group mainGroup;
    private NetworkImage portraitImage;
    private Image portraitBorder;
    private Label heroName;
    private Label heroDesc;
    private Image pvpImg;
    private Image helpImg;
    private Label pvpLabel;
    private Label helpLabel;
    private Group missionsGroup;
    private Label coinLabel;
    private Label missionLabel;
    private Label missionHint;
    private Label campaignsHint;
    /**
     * Missions shown in the home row; updateHero resets it to an empty list and setActiveMissions
     * replaces it. With a hero active, null makes updateMissions show only the start hint instead
     * of slots.
     */
    private List<Mission> activeMissions;
    /**
     * Translucent full-stage image laid over the menu while a pack, card or mission is open;
     * whether it is on the stage is how onBackPressed tells that a pop-up is showing.
     */
    private Image modalOverlay;
    private Group deckGroup;
    private Orb home;
    private Orb cards;
    private Orb ranking;
    private Orb shop;
    private Orb options;
    private Group shopGroup;
    private Group rankGroup;
    private Group optionGroup;
    private Group yourCardsGroup;
    private Group yourDecksGroup;
    /**
     * noOrb and yesOrb are created once per onStart and moved into each new openGroup by openPack;
     * adding them to another group detaches them from the previous one.
     */
    private Orb noOrb;
    private Orb trainOrb;
    /**
     * Card shown by openCard, read by trainPressed when the train orb is tapped.
     */
    private TcgeCard openedCard;
    /**
     * Image now enlarged in a pop-up: the pack or card copy from openPack or openCard, and inside
     * showOpenedPack the card that has focus, or null when none has.
     */
    private Image openImg;
    /**
     * Holds a pop-up's buttons and text; replaced by a new Group on each openPack and on openCard
     * with possibleOpen true.
     */
    private Group openGroup;
    private Group campaignsGroup;
    /**
     * Campaigns shown as tiles; set by setActiveCampaigns and null until then, which leaves the
     * strip with only the hint.
     */
    private List<Campaign> activeCampaigns;
    private Slider soundSlider;
    private TabBar rankBar;
    private Label.LabelStyle grayFontStyle;
    private Label.LabelStyle amountStyle;
    private TabBar tabBar;
    private Table shopTable;
    private ScrollPane shopScroller;
    private Table rankTable;
    private ScrollPane rankScroller;
    private Orb yesOrb;
    /**
     * Pack offered for opening; non-null means the pack pop-up or its card reveal is up, which
     * onBackPressed checks first and then clears.
     */
    private InventoryPack selectedPack;

    /**
     * Creates the stage, input routing and assets that last for the screen's lifetime; the actors
     * are built later in onStart, which can run again and rebuild them.
     */
    public MenuScreen(ZombieWars game) {
        this.game = game;
        // All positions in this class are in a 960 by 1600 virtual space that the viewport
        // stretches to the window, ignoring aspect ratio.
        stage = new Stage(new StretchViewport(960, 1600));
        inputMultiplexer = new InputMultiplexer();
        // The multiplexer, not the stage, is what gets installed as input processor, so blockUI
        // can swap it out and back without losing the stage.
        inputMultiplexer.addProcessor(stage);
        batch = new SpriteBatch();

        game.getCallback().syncContent();

        // The nine-patch keeps 66, 105, 51 and 93 pixels at the left, right, top and bottom edges
        // of the border texture unscaled and stretches the middle, so each panel frame keeps its
        // corners at 880 by 1200.
        border = new NinePatch(new TextureRegion(game.manager.get("data/border.png", Texture.class)), 66, 105, 51, 93);

        // Slider textures are loaded straight from internal files rather than through
        // game.manager; the line is the track and the knob the handle for both volume sliders.
        Texture sliderBack = new Texture(Gdx.files.internal("data/line.png"));
        TextureRegion sliderBackRegion = new TextureRegion(sliderBack);
        sliderStyle = new Slider.SliderStyle(new TextureRegionDrawable(sliderBackRegion), new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("data/knob.png")))));
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void onStart() {

        // Starts the menu track only when the current music is not already it, so coming back to
        // the menu does not restart it.
        if (game.getMusicManager().getCurrentMusic() != game.menuMusic) {
            game.getMusicManager().play(game.menuMusic, true);
        }

        // onStart always rebuilds with the home panel shown, so the index is reset to match
        // home.setPressed(true) below.
        open = 0;

        // Built once per start and reused by every pop-up; 0.6 alpha over the black texture dims
        // the menu behind.
        modalOverlay = new Image(game.black);
        modalOverlay.setSize(stage.getWidth(), stage.getHeight());
        modalOverlay.setColor(1, 1, 1, 0.6f);
        modalOverlay.setTouchable(Touchable.enabled);

        // The listener only calls the default handling; together with Touchable.enabled over the
        // full stage it makes the overlay the hit target for taps, so widgets under it do not
        // react while a pop-up is open.
        modalOverlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
            }
        });

        // Back orb; tapping it runs the same teardown as the device back button.
        noOrb = new Orb(game, "r", game.btn_no);
        noOrb.setLight(true);
        noOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
        noOrb.setPosition(832, 0);

        // Confirm orb, 128 units above the back orb; tapping it asks the callback to open
        // selectedPack.
        yesOrb = new Orb(game, "g", game.btn_ok);
        yesOrb.setLight(true);
        yesOrb.setPosition(832, 128);
        yesOrb.setOnClick(new Runnable() {
            @Override
            public void run() {
                yesPressed();
            }
        });

        menuback = new TextureRegion(game.menuBack);

        // Removes every actor left from a previous start, panels, orbs and any open pop-up alike;
        // the overlay and orbs made above are not on the stage yet, so they survive.
        stage.clear();

        Image backImage = new Image(menuback);

        backImage.setWidth(stage.getWidth());
        backImage.setHeight(stage.getHeight());

        stage.addActor(backImage);

        Image title = new Image(game.title);
        title.setY(1400);

        stage.addActor(title);

        // Yellow style for option headings and deck tags; it has to exist before buildOptionGroup
        // runs.
        amountStyle = new Label.LabelStyle(game.font, Color.YELLOW);

        game.fadeIn(getStage());


        // Input goes through the multiplexer; blockUI briefly replaces it with null.
        Gdx.input.setInputProcessor(inputMultiplexer);

        // A null or empty stored username leads to registration, any other value to a login.
        if (game.getCallback().getUsername() == null || "".equals(game.getCallback().getUsername())) {
            game.getCallback().register();
        } else {
            game.getCallback().login();
        }

        // Home panel: a 0.6-alpha black backdrop and the nine-patch frame, the same 800 by 1140
        // and 880 by 1200 pair each panel uses, holding the hero block, buttons, missions and
        // campaigns.
        mainGroup = new Group();

        Image backdrop = new Image(game.black);
        backdrop.setWidth(800);
        backdrop.setHeight(1140);
        backdrop.setPosition(58, 150);

        backdrop.setColor(1, 1, 1, 0.6f);

        mainGroup.addActor(backdrop);

        Image image = new Image(border);
        image.setWidth(880);
        image.setHeight(1200);
        image.setX(50);
        image.setY(100);

        mainGroup.addActor(image);

        getStage().addActor(mainGroup);
        // Every panel sits 50 units up; openMenu animates panels back to (0, 50) and viewMission
        // relies on this offset.
        mainGroup.setY(50);

        portraitImage = new NetworkImage();
        portraitImage.setWidth(200);
        portraitImage.setHeight(200);
        portraitImage.setPosition(80, 1070);

        mainGroup.addActor(portraitImage);

        // The frame is drawn over the portrait and is what receives taps, being added later and
        // made touchable.
        portraitBorder = new Image(game.portraitBorder);
        portraitBorder.setWidth(200);
        portraitBorder.setHeight(200);
        portraitBorder.setPosition(80, 1070);

        mainGroup.addActor(portraitBorder);

        portraitBorder.setTouchable(Touchable.enabled);
        portraitBorder.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Input is shut off for one second so a double tap does not start hero selection
                // twice; selection runs only when checkLoading returns true.
                blockUI(1f);
                if (game.getCallback().checkLoading()) {
                    game.getCallback().selectHero();
                }
            }
        });

        // Light gray style shared by button labels, the hero description and deck names;
        // buildShopGroup and updateDecks read it, so it is set before them.
        grayFontStyle = new Label.LabelStyle(game.font, new Color(0.8f, 0.8f, 0.8f, 1));

        // Both hero texts start blank and are filled by updateHero.
        heroName = new Label("", game.whiteFontStyle);
        heroName.setPosition(320, 1230);

        mainGroup.addActor(heroName);

        heroDesc = new Label("", grayFontStyle);
        heroDesc.setPosition(320, 1130);
        heroDesc.setFontScale(3f / 4f);
        heroDesc.setWrap(true);
        heroDesc.setWidth(500);

        mainGroup.addActor(heroDesc);

        // The pvp and help buttons are progback images with a centred label on top; tapping the
        // image plays the click sound and blocks input for a second before acting.
        pvpImg = new Image(game.progback);
        pvpImg.setWidth(250);
        pvpImg.setHeight(64);
        pvpImg.setPosition(600, 1100);
        pvpImg.setTouchable(Touchable.enabled);

        pvpImg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                blockUI(1f);
                game.getSoundManager().play(game.sfxclick);
                game.getCallback().showPvp();
            }
        });

        pvpLabel = new Label(game.msg.get("pvp"), grayFontStyle);
        pvpLabel.setFontScale(3f / 4f);
        pvpLabel.setPosition(600, 1100);
        pvpLabel.setWidth(250);
        pvpLabel.setAlignment(Align.center);
        // The label is untouchable so taps on its text fall through to pvpImg beneath.
        pvpLabel.setTouchable(Touchable.disabled);

        // The pvp button is added only when the callback allows pvp; updateHero removes it while
        // no hero is selected and adds it back once one is.
        if (game.getCallback().canPvp()) {
            mainGroup.addActor(pvpImg);
            mainGroup.addActor(pvpLabel);
        }

        helpImg = new Image(game.progback);
        helpImg.setWidth(250);
        helpImg.setHeight(64);
        helpImg.setPosition(600, 950);
        helpImg.setTouchable(Touchable.enabled);

        helpImg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                blockUI(1f);
                game.getSoundManager().play(game.sfxclick);
                game.startHelp();
            }
        });

        helpLabel = new Label(game.msg.get("help"), grayFontStyle);
        helpLabel.setFontScale(3f / 4f);
        helpLabel.setPosition(600, 950);
        helpLabel.setWidth(250);
        helpLabel.setAlignment(Align.center);
        helpLabel.setTouchable(Touchable.disabled);

        mainGroup.addActor(helpImg);
        mainGroup.addActor(helpLabel);

        Label labelMissions = new Label(game.msg.get("missions"), game.whiteFontStyle);
        labelMissions.setPosition(100, 950);

        mainGroup.addActor(labelMissions);

        // Mission tiles live in a group the size of the whole stage at the panel's origin, so
        // their coordinates are panel coordinates; Touchable.childrenOnly lets taps on its empty
        // areas reach the portrait and buttons below.
        missionsGroup = new Group();
        missionsGroup.setWidth(getStage().getWidth());
        missionsGroup.setHeight(getStage().getHeight());
        missionsGroup.setPosition(0, 0);
        missionsGroup.setTouchable(Touchable.childrenOnly);

        mainGroup.addActor(missionsGroup);

        Label labelCampaigns = new Label(game.msg.get("campaigns"), game.whiteFontStyle);
        labelCampaigns.setPosition(100, 520);

        mainGroup.addActor(labelCampaigns);

        // Campaign tiles are laid out left to right from x 0 inside this 800 by 310 strip at (80,
        // 200).
        campaignsGroup = new Group();
        campaignsGroup.setWidth(800);
        campaignsGroup.setHeight(310);
        campaignsGroup.setPosition(80, 200);

        mainGroup.addActor(campaignsGroup);

        // The four other panels are built now but stay off the stage until openMenu adds them;
        // they read grayFontStyle and amountStyle, so they must run after those are set.
        buildOptionGroup();

        buildShopGroup();

        buildRankGroup();

        buildDeckGroup();

        // Five navigation orbs 150 units apart from x 100; each passes its panel index to
        // openMenu.
        home = new Orb(game, "y", game.btn_main);
        home.setPosition(100, 10);

        getStage().addActor(home);

        home.setOnClick(new Runnable() {
            @Override
            public void run() {
                openMenu(0);
            }
        });

        cards = new Orb(game, "b", game.btn_cards);
        cards.setPosition(250, 10);

        getStage().addActor(cards);

        cards.setOnClick(new Runnable() {
            @Override
            public void run() {
                openMenu(1);
            }
        });

        ranking = new Orb(game, "r", game.btn_rank);
        ranking.setPosition(400, 10);

        getStage().addActor(ranking);

        ranking.setOnClick(new Runnable() {
            @Override
            public void run() {
                openMenu(2);
            }
        });

        shop = new Orb(game, "g", game.btn_shop);
        shop.setPosition(550, 10);

        getStage().addActor(shop);

        shop.setOnClick(new Runnable() {
            @Override
            public void run() {
                openMenu(3);
            }
        });

        options = new Orb(game, "p", game.btn_settings);
        options.setPosition(700, 10);

        getStage().addActor(options);

        options.setOnClick(new Runnable() {
            @Override
            public void run() {
                openMenu(4);
            }
        });

        // Marks home as the selected orb to match open being 0.
        home.setPressed(true);

        // updateHero fills the hero block and mission row on the next frame; refresh writes the
        // coin count into the shop label built above.
        updateHero();

        refresh();
    }

    /**
     * Builds the options panel: music and sound sliders, an invite button and the support and
     * credits labels, at fixed positions inside the standard frame.
     */
    private void buildOptionGroup() {
        optionGroup = new Group();

        Image backdrop = new Image(game.black);
        backdrop.setWidth(800);
        backdrop.setHeight(1140);
        backdrop.setPosition(58, 150);
        backdrop.setColor(1, 1, 1, 0.6f);

        optionGroup.addActor(backdrop);

        Image image = new Image(border);
        image.setWidth(880);
        image.setHeight(1200);
        image.setX(50);
        image.setY(100);

        optionGroup.addActor(image);

        optionGroup.setY(50);

        Label labelOptions = new Label(game.msg.get("options"), game.whiteFontStyle);
        labelOptions.setX(100);
        labelOptions.setY(1200);

        optionGroup.addActor(labelOptions);

        Label musicLabel = new Label(game.msg.get("music"), amountStyle);
        musicLabel.setFontScale(0.5f);
        musicLabel.setX(100);
        musicLabel.setY(1050);

        optionGroup.addActor(musicLabel);

        // Volume sliders run from 0 to 1 in steps of 0.1 and start at the manager's current
        // volume; every change event applies the value and calls saveState, so dragging saves at
        // each step.
        final Slider musicSlider = new Slider(0f, 1f, 0.1f, false, sliderStyle);
        musicSlider.setValue(game.getMusicManager().getVolume());
        musicSlider.setWidth(700);
        musicSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.getMusicManager().setVolume(musicSlider.getValue());
                game.saveState();
            }
        });

        musicSlider.setX(100);
        musicSlider.setY(950);

        optionGroup.addActor(musicSlider);

        Label sfxLabel = new Label(game.msg.get("sfx"), amountStyle);
        sfxLabel.setFontScale(0.5f);
        sfxLabel.setX(100);
        sfxLabel.setY(850);

        optionGroup.addActor(sfxLabel);

        soundSlider = new Slider(0f, 1f, 0.1f, false, sliderStyle);
        soundSlider.setValue(game.getSoundManager().getVolume());
        soundSlider.setWidth(700);

        soundSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.getSoundManager().setVolume(soundSlider.getValue());
                game.saveState();
            }
        });

        soundSlider.setX(100);
        soundSlider.setY(750);

        optionGroup.addActor(soundSlider);

        Label socialLabel = new Label(game.msg.get("social"), amountStyle);
        socialLabel.setFontScale(0.5f);
        socialLabel.setX(100);
        socialLabel.setY(650);

        optionGroup.addActor(socialLabel);

        // Invite button: a 450-wide progback image under an untouchable label, with the same
        // one-second input block as the other buttons.
        Image finvite = new Image(game.progback);
        finvite.setWidth(450);
        finvite.setHeight(64);
        finvite.setPosition(200, 550);
        finvite.setTouchable(Touchable.enabled);
        finvite.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                blockUI(1f);
                game.getSoundManager().play(game.sfxclick);
                game.getCallback().fbAppInvite();
            }
        });

        optionGroup.addActor(finvite);

        Label finviteLabel = new Label(game.msg.get("fbinvite"), grayFontStyle);
        finviteLabel.setFontScale(3f / 4f);
        finviteLabel.setPosition(200, 550);
        finviteLabel.setWidth(450);
        finviteLabel.setAlignment(Align.center);
        finviteLabel.setTouchable(Touchable.disabled);

        optionGroup.addActor(finviteLabel);

        // Support, credits and music credit are plain labels with no listeners.
        Label supportLabel = new Label(game.msg.get("support"), amountStyle);
        supportLabel.setFontScale(0.5f);
        supportLabel.setX(100);
        supportLabel.setY(325);

        optionGroup.addActor(supportLabel);

        Label creditsLabel = new Label(game.msg.get("credits"), amountStyle);
        creditsLabel.setFontScale(0.5f);
        creditsLabel.setX(100);
        creditsLabel.setY(250);

        optionGroup.addActor(creditsLabel);

        Label musicByLabel = new Label(game.msg.get("musicBy"), amountStyle);
        musicByLabel.setFontScale(0.5f);
        musicByLabel.setX(120);
        musicByLabel.setY(175);

        optionGroup.addActor(musicByLabel);
    }

    /**
     * Builds the shop panel: optional buy-coins and premium buttons, the animated coin with the
     * player's balance, a four-tab bar and a scrolling table whose content buildShopTab replaces
     * per tab.
     */
    private void buildShopGroup() {
        shopGroup = new Group();
        shopGroup.setWidth(880);

        Image background = new Image(game.black);
        background.setWidth(800);
        background.setHeight(1140);
        background.setPosition(58, 150);
        background.setColor(1, 1, 1, 0.6f);

        shopGroup.addActor(background);

        Image image = new Image(border);
        image.setWidth(880);
        image.setHeight(1200);
        image.setX(50);
        image.setY(100);

        shopGroup.addActor(image);

        shopGroup.setY(50);

        // Each purchase button is created only when the callback reports that kind of purchase as
        // available.
        if (game.getCallback().canBuyCoins()) {
            Image coinsBg = new Image(game.progback);
            coinsBg.setWidth(200);
            coinsBg.setHeight(64);
            coinsBg.setPosition(90, 1200);

            coinsBg.setTouchable(Touchable.enabled);
            coinsBg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    blockUI(1f);
                    game.getSoundManager().play(game.sfxclick);
                    game.getCallback().buyCoins();
                }
            });

            shopGroup.addActor(coinsBg);

            Label coinsLabel = new Label(game.msg.get("buy"), grayFontStyle);
            coinsLabel.setPosition(90, 1200);
            coinsLabel.setFontScale(3f / 4f);
            coinsLabel.setWidth(200);
            coinsLabel.setTouchable(Touchable.disabled);
            coinsLabel.setAlignment(Align.center);

            shopGroup.addActor(coinsLabel);
        }

        if (game.getCallback().canBuyPremium()) {
            Image premiumBg = new Image(game.progback);
            premiumBg.setWidth(250);
            premiumBg.setHeight(64);
            premiumBg.setPosition(300, 1200);

            premiumBg.setTouchable(Touchable.enabled);
            premiumBg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    blockUI(1f);
                    game.getSoundManager().play(game.sfxclick);
                    game.getCallback().buyPremium();
                }
            });

            shopGroup.addActor(premiumBg);

            Label premiumLabel = new Label(game.msg.get("premium"), grayFontStyle);
            premiumLabel.setFontScale(3f / 4f);
            premiumLabel.setPosition(300, 1200);
            premiumLabel.setWidth(250);
            premiumLabel.setAlignment(Align.center);
            premiumLabel.setTouchable(Touchable.disabled);

            shopGroup.addActor(premiumLabel);
        }

        // The coin cycles through every region of coinAtlas at 0.05 seconds per frame, drawn at
        // half scale.
        Animation animation = new Animation(0.05f, game.coinAtlas.getRegions());
        AnimatedImage coinImage = new AnimatedImage(animation);
        coinImage.setPosition(600, 1210);
        coinImage.setScale(0.5f);

        // Balance label starts at 0 and is set by refresh; right alignment in a 320-wide box from
        // x 500 keeps its right edge at 820 whatever the number of digits.
        coinLabel = new Label("0", game.goldFontStyle);
        coinLabel.setWidth(320);
        coinLabel.setFontScale(0.75f);
        coinLabel.setPosition(500, 1200);
        coinLabel.setAlignment(Align.right);

        shopGroup.addActor(coinLabel);
        shopGroup.addActor(coinImage);

        // Tab order fixes the indices buildShopTab uses: 0 mine, 1 new, 2 decks, 3 packs.
        tabBar = new TabBar(game);
        tabBar.setPosition(80, 1000);

        tabBar.addTab("mine");
        tabBar.addTab("new");
        tabBar.addTab("decks");
        tabBar.addTab("packs");

        shopGroup.addActor(tabBar);

        // The screen itself is the listener, so tabSelected serves only this bar; the ranking bar
        // has its own anonymous listener.
        tabBar.setTabSelectListener(this);

        shopTable = new Table();

        // Scrolling is disabled on y and enabled on x, so shop items form one horizontal row.
        shopScroller = new ScrollPane(shopTable);
        shopScroller.setScrollingDisabled(false, true);
        shopScroller.setWidth(760);
        shopScroller.setHeight(800);
        shopScroller.setPosition(80, 190);

        // The mine tab is filled at build time, before the bar reports any selection.
        buildShopTab(0);

        shopGroup.addActor(shopScroller);
    }

    /**
     * Rebuilds the shop table for one tab. Tab 0 lists inventory packs, each opening the pack
     * pop-up; tabs 1, 2 and any higher value pick the new, decks or packs entry of game.getShop()
     * and list those items with their price.
     */
    private void buildShopTab(int tab) {
        // Old items are dropped first, so each call shows one tab's content only.
        shopTable.clearChildren();

        String name = "";

        if (tab == 0) {

            // An empty inventory shows a single wrapped notice filling the cell instead of tiles.
            if (game.getInventory().isEmpty()) {
                Label label = new Label(game.msg.get("noInventory"), game.whiteFontStyle);
                label.setWidth(800);
                label.setFontScale(0.75f);
                label.setWrap(true);
                label.setAlignment(Align.center);

                shopTable.add(label).fill(true, true);
            } else {

                for (final InventoryPack ip : game.getInventory()) {
                    // Each tile is a 700 by 900 group; the 600 by 800 image at 0.75 scale covers
                    // 450 by 600, and x 125 centres it since (700 − 450) / 2 = 125, leaving y 150
                    // and 80 below it for the name and amount.
                    Group l = new Group();

                    l.setWidth(700);
                    l.setHeight(900);

                    // Starts with the deck-back texture for layout 1 and is replaced if the pack
                    // names its own image.
                    final NetworkImage im = new NetworkImage(game.getDeck(1));

                    im.setWidth(600);
                    im.setHeight(800);
                    im.setScale(0.75f);
                    im.setPosition(125, 250);
                    im.setTouchable(Touchable.enabled);

                    // Tapping opens the pack pop-up with this image and pack, and blocks input for
                    // a second so the pop-up is not opened twice.
                    im.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            blockUI(1f);
                            openPack(im, ip);
                        }
                    });

                    // A download starts only for a non-empty image name, fetched from img/ plus
                    // the name.
                    if (ip.image != null && !"".equals(ip.image)) {
                        game.getCallback().getNetworkImage("img/" + ip.image, new NetworkImageListener() {
                            @Override
                            public void success(byte[] imageData) {
                                // The bytes are decoded into a Pixmap in the callback, but the
                                // Texture is created inside postRunnable because GL objects must
                                // be created on the render thread; the Pixmap is disposed right
                                // after upload since the texture holds the pixels.
                                final Pixmap textureData = new Pixmap(imageData, 0, imageData.length);
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        im.setTexture(new Texture(textureData));
                                        textureData.dispose();
                                        im.setDownloaded(true);
                                        // Size and scale are set again after the texture swap, to
                                        // the same 600 by 800 at 0.75 as at creation.
                                        im.setWidth(600);
                                        im.setHeight(800);
                                        im.setScale(0.75f);
                                    }
                                });
                            }
                        });
                    }

                    l.addActor(im);

                    Label desc = new Label(ip.getName(game.msg.get("language")), game.whiteFontStyle);
                    desc.setWidth(700);
                    desc.setAlignment(Align.center);
                    desc.setPosition(0, 150);

                    l.addActor(desc);

                    Label label = new Label(game.msg.get("amount") + ": " + Integer.toString(ip.amount), game.goldFontStyle);
                    label.setWidth(700);
                    label.setAlignment(Align.center);
                    label.setPosition(0, 80);

                    l.addActor(label);

                    shopTable.add(l);
                }
            }
        } else if (tab == 1) {
            // Tabs above 0 only pick the key into the shop map here; the items are listed below.
            // Any index above 2 falls through to packs.
            name = "new";
        } else if (tab == 2) {
            name = "decks";
        } else {
            name = "packs";
        }

        if (tab > 0) {
            // A null shop, a missing key or an empty list all lead to the emptyGroup notice;
            // otherwise the map value is cast to a list of ShopItem.
            if (game.getShop() != null && game.getShop().containsKey(name) && !((List) game.getShop().get(name)).isEmpty()) {
                for (final ShopItem sh : (List<ShopItem>) (List) game.getShop().get(name)) {

                    // An item with a positive deck id is shown as that deck, taking precedence
                    // over its pack id; an item with neither a positive deck nor pack id gets no
                    // tile.
                    if (sh.deck > 0) {
                        // The deck is loaded for its layout, which picks the tile image, and its
                        // name.
                        Deck deck = game.getCallback().loadDeck(sh.deck);

                        Group l = new Group();

                        l.setWidth(700);
                        l.setHeight(900);

                        Image im = new Image(game.getDeck(deck.layout));

                        im.setWidth(600);
                        im.setHeight(800);
                        im.setScale(0.75f);
                        im.setPosition(125, 250);
                        im.setTouchable(Touchable.enabled);

                        // Tapping a deck item opens the deck view in buy mode through viewDeck.
                        im.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                super.clicked(event, x, y);
                                viewDeck(sh);
                            }
                        });

                        l.addActor(im);

                        Label desc = new Label(deck.name, game.whiteFontStyle);
                        desc.setWidth(700);
                        desc.setAlignment(Align.center);
                        desc.setPosition(0, 150);

                        l.addActor(desc);

                        Label label = new Label(Integer.toString(sh.price) + " " + game.msg.get("coins"), game.goldFontStyle);
                        label.setWidth(700);
                        label.setAlignment(Align.center);
                        label.setPosition(0, 80);

                        l.addActor(label);

                        shopTable.add(l);
                    } else if (sh.pack > 0) {
                        // Pack items start with the layout 1 deck back like inventory tiles and
                        // swap in the pack's own image when one is named; tapping hands the item
                        // to the callback through viewPack.
                        final Pack pack = game.loadPack(sh.pack);

                        Group l = new Group();

                        l.setWidth(700);
                        l.setHeight(900);

                        final NetworkImage im = new NetworkImage(game.getDeck(1));

                        im.setWidth(600);
                        im.setHeight(800);
                        im.setScale(0.75f);
                        im.setPosition(125, 250);
                        im.setTouchable(Touchable.enabled);

                        im.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                super.clicked(event, x, y);
                                viewPack(sh);
                            }
                        });

                        if (pack.image != null && !"".equals(pack.image)) {
                            game.getCallback().getNetworkImage("img/" + pack.image, new NetworkImageListener() {
                                @Override
                                public void success(byte[] imageData) {
                                    final Pixmap textureData = new Pixmap(imageData, 0, imageData.length);
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            im.setTexture(new Texture(textureData));
                                            textureData.dispose();
                                            im.setDownloaded(true);
                                            im.setWidth(600);
                                            im.setHeight(800);
                                            im.setScale(0.75f);
                                        }
                                    });
                                }
                            });
                        } else {
                            if (sh.deck > 0) {
                                Deck deck = game.getCallback().loadDeck(sh.deck);

                                im.setDrawable(new TextureRegionDrawable(game.getDeck(deck.layout)));
                            }
                        }

                        l.addActor(im);

                        Label desc = new Label(pack.getName(game.msg.get("language")), game.whiteFontStyle);
                        desc.setWidth(700);
                        desc.setAlignment(Align.center);
                        desc.setPosition(0, 150);

                        l.addActor(desc);

                        Label label = new Label(Integer.toString(sh.price) + " " + game.msg.get("coins"), game.goldFontStyle);
                        label.setWidth(700);
                        label.setAlignment(Align.center);
                        label.setPosition(0, 80);

                        l.addActor(label);

                        shopTable.add(l);
                    }
                }
            } else {
                // Shown when the chosen shop list is missing or empty.
                Label label = new Label(game.msg.get("emptyGroup"), game.whiteFontStyle);
                label.setWidth(800);
                label.setWrap(true);
                label.setFontScale(0.75f);
                label.setAlignment(Align.center);

                shopTable.add(label).fill(true, true);
            }
        }
    }

    /**
     * Records the shop item in game.buyDeck before opening, so the deck view can tell which item
     * is being bought; if loadDeck returns null, openDeck does nothing and buyDeck stays set.
     */
    private void viewDeck(final ShopItem sh) {
        game.buyDeck = sh;
        openDeck(game.getCallback().loadDeck(sh.deck), true);
    }

    /**
     * Sets game.openForBuy before handing the deck to game.openDeck so the deck view opens in the
     * right mode; true comes only from the shop path, false from the player's own decks and the
     * new-deck tile.
     */
    private void openDeck(Deck deck, boolean buyDeck) {

        if (deck == null) {
            return;
        }

        game.openForBuy = buyDeck;
        game.openDeck(deck);
    }

    /**
     * Shows the pack pop-up: dims the menu, grows a copy of the tapped image from scale 0 to 1
     * over half a second, and adds a prompt with the shared back and confirm orbs. The pack is
     * kept in selectedPack for yesPressed and onBackPressed.
     */
    private void openPack(final Image im, InventoryPack ip) {

        selectedPack = ip;

        // The overlay goes on first so it lies under the image and buttons added after it;
        // later-added actors draw on top and get taps first.
        getStage().addActor(modalOverlay);
        // A new Image sharing the drawable is made rather than moving the tile, so the shop row
        // stays intact.
        openImg = new Image(im.getDrawable());
        // Origin 300, 400 is the centre of a 600 by 800 area, so the grow animation expands from
        // there instead of from the bottom-left corner.
        openImg.setOrigin(300, 400);
        openImg.setPosition(180, 600);

        openImg.setScale(0);

        openImg.addAction(Actions.scaleTo(1, 1, 0.5f));

        getStage().addActor(openImg);

        openGroup = new Group();
        openGroup.setWidth(getStage().getWidth());
        openGroup.setHeight(getStage().getHeight());

        getStage().addActor(openGroup);

        Label label = new Label(game.msg.get("openpack"), game.whiteFontStyle);
        label.setPosition(50, 100);

        openGroup.addActor(label);

        // The orbs are moved here from wherever the last pop-up left them.
        openGroup.addActor(noOrb);
        openGroup.addActor(yesOrb);
    }

    /**
     * Shows a card from the collection over the overlay the same way as openPack. With
     * possibleOpen true it also adds a text and a train orb, but only for hero and rare hero card
     * types; other types get an empty openGroup. openedCard keeps the card for trainPressed.
     */
    private void openCard(final Image im, TcgeCard card, boolean possibleOpen) {

        openedCard = card;

        getStage().addActor(modalOverlay);
        openImg = new Image(im.getDrawable());
        openImg.setOrigin(300, 400);
        openImg.setPosition(180, 600);

        openImg.setScale(0);

        openImg.addAction(Actions.scaleTo(1, 1, 0.5f));

        getStage().addActor(openImg);

        // With possibleOpen false only the image is shown and no new openGroup is made.
        if (possibleOpen) {
            openGroup = new Group();
            openGroup.setWidth(getStage().getWidth());
            openGroup.setHeight(getStage().getHeight());

            getStage().addActor(openGroup);

            // card type 1 can be converted to a legendary card, type 9 is a training card
            if (card.cardType == TcgeCard.CARDTYPE_HERO) {

                Label label = new Label(game.msg.get("convertToLegendary"), game.whiteFontStyle);
                label.setFontScale(0.75f);
                label.setPosition(50, 100);

                openGroup.addActor(label);
            } else if (card.cardType == TcgeCard.CARDTYPE_RAREHERO) {

                Label label = new Label(game.msg.get("traincard"), game.whiteFontStyle);
                label.setFontScale(0.75f);
                label.setPosition(50, 100);

                openGroup.addActor(label);
            }

            // The train orb sits at y 72 on the right edge; one orb serves both types and
            // trainPressed chooses the action.
            if (card.cardType == TcgeCard.CARDTYPE_HERO || card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
                trainOrb = new Orb(game, "g", game.btn_ok);
                trainOrb.setLight(true);
                trainOrb.setPosition(832, 72);
                trainOrb.setOnClick(new Runnable() {
                    @Override
                    public void run() {
                        trainPressed();
                    }
                });
                openGroup.addActor(trainOrb);
            }
        }
    }

    /**
     * Hero cards are stored with game.setOpenedCard and sent to the callback's upgradeCard; any
     * other type goes to the card trainer. Reached only from the orb that openCard adds for hero
     * and rare hero cards.
     */
    private void trainPressed() {
        if (openedCard.cardType == TcgeCard.CARDTYPE_HERO) {
            game.setOpenedCard(openedCard);
            game.getCallback().upgradeCard(openedCard);
        } else {
            game.openCardTrainer(openedCard);
        }
    }

    /**
     * Asks the callback to open the pack chosen in openPack; the pop-up stays as it is until
     * showOpenedPack or a back press changes it.
     */
    private void yesPressed() {
        game.getCallback().openPack(selectedPack);
    }

    private void viewPack(final ShopItem sh) {
        game.getCallback().viewPack(sh);
    }

    /**
     * Turns the pack pop-up into a reveal of the given cards. The orbs go, the pack image shrinks
     * for 0.5 s, and only after a matching 0.5 s delay is openGroup emptied and filled with a note
     * and one image per card, so the rebuild does not cut the shrink short. Needs openPack to have
     * run first, since it uses openGroup and openImg.
     */
    public void showOpenedPack(final List<TcgeCard> list) {
        // The back orb goes too, so from here the reveal is left with the device back button.
        openGroup.removeActor(noOrb, true);
        openGroup.removeActor(yesOrb, true);

        openImg.addAction(Actions.scaleTo(0f, 0f, 0.5f));

        openGroup.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
            @Override
            public void run() {
                // From here openImg tracks the card that has focus in the reveal; null means none
                // is enlarged yet.
                openImg = null;

                openGroup.clearChildren();

                Label label = new Label(game.msg.get("findInInv"), game.whiteFontStyle);
                label.setPosition(50, 90);
                label.setWidth(800);
                label.setWrap(true);
                label.setFontScale(0.75f);

                openGroup.addActor(label);

                int i = 0;

                for (TcgeCard c : list) {
                    TextureRegion textureRegion = game.getCardFor(c);
                    final Image img = new Image(textureRegion);
                    img.setScale(0);
                    // Each image stores its index so it can work out its own grid slot again when
                    // another card takes focus.
                    img.setUserObject(i);
                    img.setOrigin(300, 400);
                    img.setPosition(180, 300);

                    // Cards appear 0.25 s apart and fly to a two-column grid at half scale: x is
                    // (i % 2) * 460 − 42 and y is (i / 2) * 450 + 50, so card 0 goes to (−42, 50),
                    // card 1 to (418, 50), card 2 to (−42, 500) and card 3 to (418, 500).
                    img.addAction(Actions.sequence(Actions.delay(i * 0.25f), Actions.parallel(Actions.scaleTo(0.5f, 0.5f, 0.5f), Actions.moveTo(((i % 2) * 460) - 42, (i / 2) * 450 + 50, 0.5f))));

                    img.setTouchable(Touchable.enabled);

                    img.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // A tap on the card that already has focus does nothing.
                            if (openImg == img) {
                                return;
                            }

                            // The card that had focus shrinks back to its grid slot, worked out
                            // from its stored index with the same formula as above.
                            if (openImg != null) {
                                Integer index = (Integer) openImg.getUserObject();
                                openImg.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0.5f, 0.5f, 0.5f), Actions.moveTo((index % 2) * 460 - 42, (index / 2) * 450 + 50, 0.5f))));
                            }

                            openImg = img;

                            // Removing and re-adding puts the card last among openGroup's
                            // children, so it draws above the others while it grows.
                            openGroup.removeActor(img, true);
                            openGroup.addActor(img);

                            // The card with focus grows to full scale at (180, 300), the spot
                            // every card starts from.
                            img.addAction(Actions.parallel(Actions.moveTo(180, 300, 0.5f), Actions.scaleTo(1f, 1f, 0.5f)));
                        }
                    });

                    openGroup.addActor(img);

                    i++;
                }
            }
        })));
    }


    /**
     * Builds the cards panel with two areas, your decks at y 730 and your cards at y 170. Only
     * placeholder texts are added here; updateDecks and updateCards fill both areas each time
     * openMenu shows the panel.
     */
    private void buildDeckGroup() {
        deckGroup = new Group();

        Image background = new Image(game.black);
        background.setWidth(800);
        background.setHeight(1140);
        background.setPosition(58, 150);
        background.setColor(1, 1, 1, 0.6f);

        deckGroup.addActor(background);

        Image image = new Image(border);
        image.setWidth(880);
        image.setHeight(1200);
        image.setX(50);
        image.setY(100);

        deckGroup.addActor(image);

        deckGroup.setY(50);

        Label yourDecksLabel = new Label(game.msg.get("yourDecks"), game.whiteFontStyle);
        yourDecksLabel.setX(100);
        yourDecksLabel.setFontScale(3f / 4f);
        yourDecksLabel.setY(1200);

        deckGroup.addActor(yourDecksLabel);

        yourDecksGroup = new Group();
        yourDecksGroup.setWidth(800);
        yourDecksGroup.setHeight(450);
        yourDecksGroup.setPosition(80, 730);

        if (game.getActiveHero() == null) {
            Label lGetHero = new Label(game.msg.get("chooseHero"), game.whiteFontStyle);
            lGetHero.setX(100);
            lGetHero.setY(300);

            yourDecksGroup.addActor(lGetHero);
        }

        deckGroup.addActor(yourDecksGroup);

        Label yourCardsLabel = new Label(game.msg.get("yourCards"), game.whiteFontStyle);
        yourCardsLabel.setX(100);
        yourCardsLabel.setFontScale(3f / 4f);
        yourCardsLabel.setY(650);

        deckGroup.addActor(yourCardsLabel);

        yourCardsGroup = new Group();
        yourCardsGroup.setWidth(800);
        yourCardsGroup.setHeight(600);
        yourCardsGroup.setPosition(80, 170);

        if (game.getActiveCards() == null || game.getActiveCards().isEmpty()) {
            Label cLabel = new Label(game.msg.get("nocards"), game.whiteFontStyle);
            cLabel.setFontScale(0.5f);
            cLabel.setX(100);
            cLabel.setY(300);

            yourCardsGroup.addActor(cLabel);
        }

        deckGroup.addActor(yourCardsGroup);
    }

    /**
     * Builds the ranking panel: three orbs for external scores, achievements and quests when the
     * callback allows them, a four-tab bar, and a scrolling table that buildRankTab fills from the
     * callback.
     */
    private void buildRankGroup() {
        rankGroup = new Group();

        Image background = new Image(game.black);
        background.setWidth(800);
        background.setHeight(1140);
        background.setPosition(58, 150);
        background.setColor(1, 1, 1, 0.6f);

        rankGroup.addActor(background);

        Image image = new Image(border);
        image.setWidth(880);
        image.setHeight(1200);
        image.setX(50);
        image.setY(100);

        rankGroup.addActor(image);

        rankGroup.setY(50);

        if (game.getCallback().canGoogle()) {
            Orb googleOrb = new Orb(game, "g", game.btn_grank);
            googleOrb.setLight(true);
            googleOrb.setOnClick(new Runnable() {
                @Override
                public void run() {
                    onGoogleRanking();
                }
            });
            googleOrb.setPosition(600, 1140);

            rankGroup.addActor(googleOrb);

            Orb googleAch = new Orb(game, "p", game.btn_gach);
            googleAch.setLight(true);
            googleAch.setOnClick(new Runnable() {
                @Override
                public void run() {
                    onGoogleAchieve();
                }
            });
            googleAch.setPosition(400, 1140);

            rankGroup.addActor(googleAch);

            Orb googleQuest = new Orb(game, "y", game.btn_gquest);
            googleQuest.setLight(true);
            googleQuest.setOnClick(new Runnable() {
                @Override
                public void run() {
                    onGoogleQuests();
                }
            });
            googleQuest.setPosition(200, 1140);

            rankGroup.addActor(googleQuest);
        }

        rankBar = new TabBar(game);
        rankBar.setPosition(80, 1000);

        rankBar.addTab("xp");
        rankBar.addTab("cards");
        rankBar.addTab("pve");
        rankBar.addTab("pvp");

        rankGroup.addActor(rankBar);

        // The ranking bar has its own listener, separate from the screen's tabSelected, which
        // serves the shop bar.
        rankBar.setTabSelectListener(new OnTabSelectListener() {
            @Override
            public void tabSelected(TabBar bar) {
                buildRankTab(bar.getActiveTab());
            }
        });

        rankTable = new Table();

        rankScroller = new ScrollPane(rankTable);
        // Opposite of the shop scroller: x scrolling off, y on, so entries form a vertical list.
        rankScroller.setScrollingDisabled(true, false);
        rankScroller.setWidth(760);
        rankScroller.setHeight(800);
        rankScroller.setPosition(80, 190);

        rankGroup.addActor(rankScroller);

        // Requests the xp ranking right away, matching the first tab.
        buildRankTab(0);
    }

    private void onGoogleQuests() {
        game.getCallback().showGoogleQuests();
    }

    private void onGoogleAchieve() {
        game.getCallback().showGoogleAchievements();
    }

    private void onGoogleRanking() {
        game.getCallback().showGoogleScores();
    }

    /**
     * Shows a loading text, then asks the callback for one ranking and rebuilds the table when it
     * answers. Tab 0 maps to xp, 1 to rcard, 2 to pve and any other value to pvp.
     */
    private void buildRankTab(int selectedTab) {
        rankTable.clearChildren();

        // The loading label is the only content until the answer arrives, when clearChildren
        // removes it.
        Label lLoading = new Label(game.msg.get("loading"), game.whiteFontStyle);
        lLoading.setWidth(800);
        lLoading.setFontScale(0.75f);
        lLoading.setWrap(true);
        lLoading.setAlignment(Align.center);

        rankTable.add(lLoading).fill(true, true);

        String externTab;

        if (selectedTab == 0) {
            externTab = "xp";
        } else if (selectedTab == 1) {
            externTab = "rcard";
        } else if (selectedTab == 2) {
            externTab = "pve";
        } else {
            externTab = "pvp";
        }

        // The rebuild is posted to the render thread, where scene2d changes belong; the entries
        // come from the callback object's result field.
        game.getCallback().requestRanking(externTab, new RankingResult() {
            @Override
            public void received() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {

                        rankTable.clearChildren();

                        // Rank starts at 1 and follows the order of result; each row has three
                        // cells, 100 for rank, 530 for name and 100 for value, 730 of the
                        // scroller's 760 width.
                        int rank = 1;

                        for (RankingEntry re : result) {
                            String num = Integer.toString(rank);

                            Label np = new Label(num, game.whiteFontStyle);
                            np.setWidth(100);
                            np.setAlignment(Align.left);
                            np.setFontScale(0.75f);

                            rankTable.add(np).width(100);

                            Label name = new Label(re.heroName, game.whiteFontStyle);
                            name.setWidth(530);
                            name.setAlignment(Align.left);
                            name.setFontScale(0.75f);

                            rankTable.add(name).width(530);

                            // intValue keeps only the integer part, so a floating value of 1234.9
                            // would show as 1234.
                            Label value = new Label(Integer.toString(re.value.intValue()), game.whiteFontStyle);
                            value.setWidth(100);
                            value.setAlignment(Align.right);
                            value.setFontScale(0.75f);

                            rankTable.add(value).width(100);

                            rankTable.row();

                            rank++;
                        }

                        if (ZombieWars.doDebug) {
                            Gdx.app.log("ZombieWars", "Added " + rank + " entries");
                        }
                    }
                });
            }
        });

    }

    /**
     * Refreshes everything tied to the active hero. The mission list is emptied at once and the
     * rest runs on the render thread: the mission row is rebuilt, then either the no-hero texts
     * and portrait are shown and pvp hidden, or the hero's name, level and portrait are set, pvp
     * shown again, and missions, inventory and campaigns requested or redrawn.
     */
    public void updateHero() {

        // The previous hero's missions are dropped; an empty list, unlike null, makes
        // updateMissions show an empty slot for the new hero.
        activeMissions = new LinkedList<Mission>();

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                updateMissions();

                if (game.getActiveHero() == null) {
                    heroName.setText(game.msg.get("noHeroSelected"));
                    heroDesc.setText(game.msg.get("tapToChooseHero"));
                    portraitImage.setDrawable(new TextureRegionDrawable(new TextureRegion(game.noportrait)));
                    mainGroup.removeActor(pvpImg);
                    mainGroup.removeActor(pvpLabel);
                } else {
                    heroName.setText(game.getActiveHero().name);
                    heroDesc.setText(game.msg.get("level") + " " + game.getActiveHero().level);
                    // The portrait is fetched as portrait/hero plus the portrait number plus .jpg
                    // and swapped in on the render thread like the other network images.
                    game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
                        @Override
                        public void success(byte[] imageData) {
                            final Pixmap textureData = new Pixmap(imageData, 0, imageData.length);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    portraitImage.setTexture(new Texture(textureData));
                                    textureData.dispose();
                                    portraitImage.setDownloaded(true);
                                }
                            });
                        }
                    });

                    if (game.getCallback().canPvp()) {
                        // Adding an actor that is already a child of mainGroup only moves it to
                        // the end, so repeat calls do not duplicate it.
                        mainGroup.addActor(pvpImg);
                        mainGroup.addActor(pvpLabel);
                    }

                    // Heroes below level 2 get the welcome screen every time this runs.
                    if (game.getActiveHero().level < 2) {
                        game.getCallback().showWelcome();
                    }

                    // Missions and inventory are requested from the callback; updateCampaigns
                    // redraws the tiles from the list already held.
                    game.getCallback().loadMissions(game.getActiveHero());
                    game.getCallback().loadInventory();

                    updateCampaigns();
                }
            }
        });
    }

    /**
     * Redraws the campaign strip from activeCampaigns: one 190 by 304 tile per campaign, 220 units
     * apart, with its name on top, a circling particle effect for campaigns whose last value is
     * below 1, and a hint after the tiles when fewer than three are shown.
     */
    public void updateCampaigns() {
        if (ZombieWars.doDebug) {
            Gdx.app.log("ZombieWars", "Updating Campaigns");
        }

        campaignsGroup.clearChildren();

        int i = 0;

        if (activeCampaigns != null) {
            for (final Campaign campaign : activeCampaigns) {

                final NetworkImage img = new NetworkImage(game.newtaskback);
                // Tile i starts at x 220 * i, so three tiles cover 0 to 630 of the 800-wide strip.
                img.setPosition(220 * i, 0);
                img.setTouchable(Touchable.enabled);

                img.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        openCampaign(campaign);
                    }
                });

                img.setWidth(190);
                img.setHeight(304);

                campaignsGroup.addActor(img);

                // Tiles start with newtaskback and swap in the campaign image when one is named.
                if (campaign.image != null && !"".equals(campaign.image)) {
                    game.getCallback().getNetworkImage("img/" + campaign.image, new NetworkImageListener() {
                        @Override
                        public void success(byte[] imageData) {
                            final Pixmap textureData = new Pixmap(imageData, 0, imageData.length);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    img.setTexture(new Texture(textureData));
                                    textureData.dispose();
                                    img.setDownloaded(true);
                                    img.setWidth(190);
                                    img.setHeight(304);
                                }
                            });
                        }
                    });
                }

                Label label = new Label(campaign.getName(game.msg.get("language")), game.whiteFontStyle);
                label.setFontScale(0.5f);
                label.setAlignment(Align.center);
                label.setPosition(220 * i + 5, 240);
                label.setWidth(180);
                label.setWrap(true);

                campaignsGroup.addActor(label);

                if (campaign.last < 1) {
                    ParticleEffectActor effect = new ParticleEffectActor(game, "eff3");
                    effect.setPosition(220 * i - 80, -250);
                    effect.start();
                    // The effect moves right by the tile width, up by its height, then left and
                    // down again, looping forever around the tile: 1.5 + 2.5 + 1.5 + 2.5 = 8
                    // seconds per lap.
                    effect.addAction(Actions.forever(Actions.sequence(Actions.moveBy(img.getWidth(), 0, 1.5f),
                            Actions.moveBy(0, img.getHeight(), 2.5f),
                            Actions.moveBy(-img.getWidth(), 0, 1.5f),
                            Actions.moveBy(0, -img.getHeight(), 2.5f))));

                    campaignsGroup.addActor(effect);
                }
                i++;
            }
        }

        if (this.campaignsHint != null) {
            campaignsGroup.removeActor(this.campaignsHint);
        }

        // The hint starts 5 units into the next free slot and takes the rest of the strip: with
        // one campaign it sits at x 225 and is 800 − (220 + 85) = 495 wide.
        if (i < 3) {
            campaignsHint = new Label(game.msg.get("campaignHint"), game.goldFontStyle);
            campaignsHint.setFontScale(0.5f);
            campaignsHint.setWidth(800 - (220 * i + 85));
            campaignsHint.setWrap(true);
            campaignsHint.setPosition(220 * i + 5, 150);
            campaignsGroup.addActor(campaignsHint);
        }
    }

    private void openCampaign(Campaign campaign) {
        game.getCallback().displayCampaign(campaign);
    }

    /**
     * Redraws the mission row from the hero and activeMissions. Each mission becomes a scaled tile
     * that zooms open on tap; if the hero has room for more, one add slot follows that is live
     * only once nextMission has passed, and a hint fills the rest when fewer than two slots were
     * used.
     */
    public void updateMissions() {

        if (ZombieWars.doDebug) {
            Gdx.app.log("ZombieWars", "Updating Missions");
        }

        missionsGroup.clearChildren();

        // Without a hero there are no slots, only the start hint across 715 units from x 85.
        if (game.getActiveHero() == null) {

            if (missionLabel != null) {
                missionsGroup.removeActor(missionLabel);
            }

            if (missionHint != null) {
                missionsGroup.removeActor(missionHint);
            }

            missionHint = new Label(game.msg.get("startHint"), game.goldFontStyle);
            missionHint.setFontScale(0.5f);
            missionHint.setWidth(715);
            missionHint.setWrap(true);
            missionHint.setPosition(85, 790);
            missionsGroup.addActor(missionHint);
        } else {

            int maxMissions;

            // The slot limit grows with hero level: below 5 one mission, below 10 two, below 15
            // three, else four, and premium adds one; a level 12 premium hero gets 3 + 1 = 4.
            if (game.getActiveHero().level < 5) {
                maxMissions = 1;
            } else if (game.getActiveHero().level < 10) {
                maxMissions = 2;
            } else if (game.getActiveHero().level < 15) {
                maxMissions = 3;
            } else {
                maxMissions = 4;
            }

            if (game.isPremium()) {
                maxMissions++;
            }

            int i = 0;

            if (activeMissions != null) {
                for (final Mission mission : activeMissions) {
                    // game.buildMissionGroup makes the full-size mission card; here it is shown
                    // shrunk and viewMission zooms it.
                    final Group missionGroup = game.buildMissionGroup(mission);
                    // Scales 0.95 / 3 ≈ 0.317 across and 1.14 / 3 = 0.38 up; viewMission returns
                    // it to 1 and onBackPressed restores these values.
                    missionGroup.setScale(0.95f/3f, 1.14f/3f);
                    // Tile i is placed at x 220 * i − 110, so −110, 110 and 330 for the first
                    // three.
                    missionGroup.setPosition(220 * i - 110, 390);
                    missionGroup.setTouchable(Touchable.enabled);
                    missionGroup.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            viewMission(mission, missionGroup);
                        }
                    });
                    missionsGroup.addActor(missionGroup);
                    i++;
                }

                // The add slot appears only while the number of missions is below the limit, and
                // counts as one more slot for the hint check.
                if (activeMissions.size() < maxMissions) {
                    final Image add = new Image(game.newtaskback);
                    add.setPosition(220 * i + 80, 640);
                    // The slot pulses between 0.8 and full alpha, one second each way, forever.
                    add.addAction(Actions.forever(Actions.sequence(Actions.alpha(0.8f, 1.0f), Actions.alpha(1, 1.0f))));
                    missionsGroup.addActor(add);

                    // Once nextMission lies in the past the slot is live: tapping it plays the
                    // click, blocks input for a second and asks the callback for a mission, and a
                    // particle effect circles it. The label reads newMission, which render checks
                    // so it does not rebuild again.
                    if (game.getActiveHero().nextMission < game.getTime()) {
                        missionLabel = new Label(game.msg.get("newMission"), game.whiteFontStyle);
                        missionLabel.setFontScale(0.5f);
                        missionLabel.setAlignment(Align.center);
                        missionLabel.setPosition(220 * i + 85, 790);
                        missionLabel.setWidth(180);
                        missionLabel.setWrap(true);

                        missionsGroup.addActor(missionLabel);

                        add.setTouchable(Touchable.enabled);
                        add.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                game.getSoundManager().play(game.sfxclick);
                                blockUI(1f);
                                game.getCallback().pickMission();
                            }
                        });

                        final ParticleEffectActor effect = new ParticleEffectActor(game, "eff3");
                        effect.setPosition(220 * i + 80, 588);
                        effect.start();
                        effect.addAction(Actions.forever(Actions.sequence(Actions.moveBy(add.getWidth(), 0, 1.5f),
                                Actions.moveBy(0, add.getHeight(), 2.5f),
                                Actions.moveBy(-add.getWidth(), 0, 1.5f),
                                Actions.moveBy(0, -add.getHeight(), 2.5f))));

                        missionsGroup.addActor(effect);

                        i++;
                    } else {
                        // Before that time the slot has no listener; render overwrites this label
                        // each frame with the time left and calls updateMissions once time is up
                        // and the text differs from newMission.
                        missionLabel = new Label(game.msg.get("newMission"), game.whiteFontStyle);
                        missionLabel.setAlignment(Align.center);
                        missionLabel.setFontScale(0.5f);
                        missionLabel.setPosition(220 * i + 85, 790);
                        missionLabel.setWidth(180);
                        missionLabel.setWrap(true);
                        missionsGroup.addActor(missionLabel);

                        i++;
                    }
                } else {
                    // With no add slot there is no countdown label, so render has nothing to
                    // update.
                    missionLabel = null;
                }

                if (missionHint != null) {
                    missionsGroup.removeActor(missionHint);
                }

                // The hint fills the width after the used slots: with one slot it starts at x 305
                // and is 800 − 305 = 495 wide.
                if (i < 2) {
                    missionHint = new Label(game.msg.get("missionHint"), game.goldFontStyle);
                    missionHint.setFontScale(0.5f);
                    missionHint.setWidth(800 - (220 * i + 85));
                    missionHint.setWrap(true);
                    missionHint.setPosition(220 * i + 85, 790);
                    missionsGroup.addActor(missionHint);
                }
            } else {

                if (missionLabel != null) {
                    missionsGroup.removeActor(missionLabel);
                }

                if (missionHint != null) {
                    missionsGroup.removeActor(missionHint);
                }

                // A hero with no mission list yet shows the start hint over the full 715 width.
                missionHint = new Label(game.msg.get("startHint"), game.goldFontStyle);
                missionHint.setFontScale(0.5f);
                missionHint.setWidth(715);
                missionHint.setWrap(true);
                missionHint.setPosition(85, 790);
                missionsGroup.addActor(missionHint);
            }
        }
    }

    /**
     * Ignores all input for the given seconds by removing the input processor and restoring the
     * multiplexer from a stage action after the delay. The restore runs only while the stage is
     * acted on in render, and overlapping calls each restore at the end of their own delay.
     */
    private void blockUI(float duration) {
        Gdx.input.setInputProcessor(null);
        stage.addAction(Actions.sequence(Actions.delay(duration), Actions.run(new Runnable() {
            @Override
            public void run() {
                Gdx.input.setInputProcessor(inputMultiplexer);
            }
        })));
    }

    /**
     * Zooms a mission tile to full size in the middle of the stage over the overlay. The tile's
     * position and scale in missionsGroup are saved for onBackPressed, then it is moved onto the
     * stage itself so it draws above the overlay.
     */
    private void viewMission(final Mission mission, Group actor) {
        // A tap on the tile already open, or still animating back, is ignored, since openActor is
        // cleared only when that animation ends.
        if (openActor == actor) {
            return;
        }

        oldX = actor.getX();
        oldY = actor.getY();
        oldScaleX = actor.getScaleX();
        oldScaleY = actor.getScaleY();

        // The tile leaves mainGroup, which sits 50 units up on the stage, so its y is shifted
        // into stage coordinates. mainGroup's x is 0, so x needs no change.
        actor.setY(actor.getY() + mainGroup.getY());

        // The overlay is added before the tile so the tile lands above it.
        getStage().addActor(modalOverlay);

        // remove() detaches the tile from missionsGroup before it is added to the stage; its local
        // coordinates carry over, which is why y was shifted by mainGroup's offset first.
        actor.remove();

        getStage().addActor(actor);

        openActor = actor;

        // Centres a 600 by 800 card: on the 960 by 1600 stage it moves to (480 − 300, 800 − 400) =
        // (180, 400) while scaling to 1 over 0.75 s.
        actor.addAction(Actions.parallel(Actions.scaleTo(1f, 1f, 0.75f), Actions.moveTo(getStage().getWidth() / 2.0f - 300, getStage().getHeight() / 2.0f - 400, 0.75f)));
    }

    /**
     * State of the zoomed mission: openActor is the tile on the stage, the old values are where it
     * sat in missionsGroup and how it was scaled.
     */
    private Group openActor;
    private float oldX;
    private float oldY;
    private float oldScaleX;
    private float oldScaleY;

    /**
     * Switches panels: the current one shrinks, moves toward its orb and fades over 0.5 s and is
     * removed when done, while the chosen one grows from its own orb to (0, 50). The orbs' pressed
     * state follows the switch.
     */
    private void openMenu(int index) {
        if (index == open) {
            return;
        }

        // Each panel collapses to a point 64 units right of and above its orb's position: home's
        // orb at (100, 10) gives (164, 74), and cards, ranking, shop and options give 314, 464,
        // 614 and 764 with the same y.
        if (open == 0) {
            mainGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(164, 74, 0.5f), Actions.fadeOut(0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    mainGroup.remove();
                }
            })));

            home.setPressed(false);
        } else if (open == 1) {
            deckGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(314, 74, 0.5f), Actions.fadeOut(0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    deckGroup.remove();
                }
            })));
            cards.setPressed(false);
        } else if (open == 2) {
            rankGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(464, 74, 0.5f), Actions.fadeOut(0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    rankGroup.remove();
                }
            })));
            ranking.setPressed(false);
        } else if (open == 3) {
            shopGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(614, 74, 0.5f), Actions.fadeOut(0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    shopGroup.remove();
                }
            })));
            shop.setPressed(false);
        } else if (open == 4) {
            optionGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(764, 74, 0.5f), Actions.fadeOut(0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    optionGroup.remove();
                }
            })));
            options.setPressed(false);
        }

        // open changes at once, before the closing animation ends.
        open = index;

        // Each panel starts at scale 0 and alpha 0 at its orb point, so it grows out of the tapped
        // orb.
        if (open == 0) {
            mainGroup.setPosition(164, 74);
            mainGroup.setScale(0);
            mainGroup.setColor(1, 1, 1, 0);
            mainGroup.addAction(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveTo(0, 50, 0.5f), Actions.fadeIn(0.5f)));
            getStage().addActor(mainGroup);

            home.setPressed(true);
        } else if (open == 1) {
            deckGroup.setPosition(314, 74);
            deckGroup.setScale(0);
            deckGroup.setColor(1, 1, 1, 0);
            deckGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveTo(0, 50, 0.5f), Actions.fadeIn(0.5f))));
            getStage().addActor(deckGroup);

            // The cards panel rereads decks and cards every time it opens.
            updateDecks();
            updateCards();

            cards.setPressed(true);
        } else if (open == 2) {
            rankGroup.setPosition(464, 74);
            rankGroup.setScale(0);
            rankGroup.setColor(1, 1, 1, 0);
            rankGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveTo(0, 50, 0.5f), Actions.fadeIn(0.5f))));
            getStage().addActor(rankGroup);

            ranking.setPressed(true);
        } else if (open == 3) {
            shopGroup.setPosition(614, 74);
            shopGroup.setScale(0);
            shopGroup.setColor(1, 1, 1, 0);
            shopGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveTo(0, 50, 0.5f), Actions.fadeIn(0.5f))));
            getStage().addActor(shopGroup);

            shop.setPressed(true);
        } else if (open == 4) {
            optionGroup.setPosition(764, 74);
            optionGroup.setScale(0);
            optionGroup.setColor(1, 1, 1, 0);
            optionGroup.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveTo(0, 50, 0.5f), Actions.fadeIn(0.5f))));
            getStage().addActor(optionGroup);

            options.setPressed(true);
        }
    }

    /**
     * Rebuilds the card list as a horizontal scroller: one group per entry with a loaded card, its
     * image at 300 by 400 and the owned amount below; tapping opens the card pop-up with training
     * allowed. A null or empty list shows only the nocards text.
     */
    public void updateCards() {
        // clear() also drops actions and listeners on the group itself, not just its children.
        yourCardsGroup.clear();

        Table cardsTable = new Table();

        if (game.getActiveCards() == null || game.getActiveCards().isEmpty()) {
            Label label = new Label(game.msg.get("nocards"), game.whiteFontStyle);
            label.setFontScale(0.5f);
            label.setX(100);
            label.setY(300);

            yourCardsGroup.addActor(label);
        }

        if (game.getActiveCards() != null) {
            for (final DeckCard card : game.getActiveCards()) {
                // Entries whose card object is null are skipped and get no tile.
                if (card.card != null) {
                    Group group = new Group();
                    group.setWidth(500);
                    group.setHeight(550);

                    if (card.card == null) {
                        Gdx.app.log("ZombieWars", "Could not load card for " + card.id);
                    }

                    final Image im = new Image(game.getCardFor(card.card));
                    im.setSize(300, 400);
                    im.setPosition(150, 60);
                    im.setTouchable(Touchable.enabled);

                    im.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            openCard(im, card.card, true);
                        }
                    });

                    group.addActor(im);

                    Label amount = new Label(Integer.toString(card.amount), game.goldFontStyle);
                    amount.setWidth(400);
                    amount.setFontScale(0.5f);
                    amount.setAlignment(Align.center);
                    amount.setPosition(100, 0);

                    group.addActor(amount);

                    // Table cells are fixed at 400 by 550 and centred.
                    cardsTable.add(group).width(400).height(550).center();
                }
            }
        }

        // Only horizontal scrolling, in a 750 by 550 box.
        ScrollPane cardsScroller = new ScrollPane(cardsTable);
        cardsScroller.setScrollingDisabled(false, true);
        cardsScroller.setWidth(750);
        cardsScroller.setHeight(550);

        yourCardsGroup.addActor(cardsScroller);
    }

    /**
     * Rebuilds the deck strip: one tile per active deck with its name, a basic or custom tag and
     * its layout image opening the deck editor, then an add tile when a hero is active and has at
     * least one deck.
     */
    public void updateDecks() {
        yourDecksGroup.clearChildren();

        Table decksTable = new Table();

        // The chooseHero text also shows when a hero exists but has no decks, and then no add tile
        // is offered.
        if (game.getActiveHero() == null || game.getActiveDecks() == null || game.getActiveDecks().isEmpty()) {
            Label label = new Label(game.msg.get("chooseHero"), game.whiteFontStyle);
            label.setX(100);
            label.setFontScale(0.5f);
            label.setY(300);

            yourDecksGroup.addActor(label);
        }

        if (game.getActiveDecks() != null) {
            for (final Deck deck : game.getActiveDecks()) {

                Group group = new Group();
                group.setWidth(400);
                group.setHeight(450);

                Label deckName = new Label(deck.name, grayFontStyle);
                deckName.setFontScale(0.5f);
                deckName.setWidth(400);
                deckName.setY(50);
                deckName.setX(0);
                deckName.setAlignment(Align.center);

                group.addActor(deckName);

                if (deck.basic) {
                    Label label = new Label(game.msg.get("basic"), amountStyle);
                    label.setFontScale(0.5f);
                    label.setWidth(400);
                    label.setY(20);
                    label.setAlignment(Align.center);

                    group.addActor(label);
                } else if (deck.custom) {
                    Label label = new Label(game.msg.get("custom"), amountStyle);
                    label.setFontScale(0.5f);
                    label.setWidth(400);
                    label.setY(20);
                    label.setAlignment(Align.center);

                    group.addActor(label);
                }

                Image im = new Image(game.newtaskback);

                // Decks with layout 0 or below keep the newtaskback image.
                if (deck.layout > 0) {
                    im.setDrawable(new TextureRegionDrawable(game.getDeck(deck.layout)));
                }

                im.setWidth(264);
                im.setHeight(350);
                // x = 400 / 2 − 264 / 2 = 68 centres the 264-wide image in the 400-wide group.
                im.setPosition((400 / 2.0f) - (im.getWidth() / 2.0f), 100);

                im.setTouchable(Touchable.enabled);

                im.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);
                        openDeck(deck, false);
                    }
                });

                group.addActor(im);

                decksTable.add(group);
            }
        }

        if (game.getActiveHero() != null && game.getActiveDecks() != null && !game.getActiveDecks().isEmpty()) {
            Group group = new Group();
            group.setWidth(400);
            group.setHeight(450);

            Label deckName = new Label(game.msg.get("addDeck"), grayFontStyle);
            deckName.setFontScale(0.5f);
            deckName.setWidth(400);
            deckName.setY(50);
            deckName.setX(0);
            deckName.setAlignment(Align.center);

            group.addActor(deckName);

            Image im = new Image(game.newtaskback);

            im.setWidth(264);
            im.setHeight(350);
            im.setPosition((400 / 2.0f) - (im.getWidth() / 2.0f), 100);

            im.setTouchable(Touchable.enabled);

            im.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);

                    // The add tile opens a fresh unsaved Deck marked custom, named with the
                    // unnamedDeck text, layout 4 and tied to the active hero's id, in edit mode
                    // rather than buy mode.
                    Deck newDeck = new Deck();
                    newDeck.custom = true;
                    newDeck.name = game.msg.get("unnamedDeck");
                    newDeck.layout = 4;
                    newDeck.hero = game.getActiveHero().id;

                    openDeck(newDeck, false);
                }
            });

            group.addActor(im);

            decksTable.add(group);
        }

        // Only horizontal scrolling, 760 by 450, filling yourDecksGroup.
        ScrollPane decksScroller = new ScrollPane(decksTable);
        decksScroller.setWidth(760);
        decksScroller.setHeight(450);
        decksScroller.setScrollingDisabled(false, true);

        yourDecksGroup.addActor(decksScroller);
    }

    /**
     * Clears the screen, advances actions, updates the next-mission countdown and draws the stage.
     */
    @Override
    public void render(float dt) {
        Gdx.gl.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        getStage().act(dt);

        // The countdown needs both a label, which exists only while an add slot is shown, and an
        // active hero.
        if (missionLabel != null && game.getActiveHero() != null) {
            long timeDiff = game.getActiveHero().nextMission - game.getTime();
            if (timeDiff > 0) {
                // Shows the time left as formatted by ValueFormatter.
                missionLabel.setText(ValueFormatter.formatTimestamp(timeDiff));
            } else {
                // When time is up the row is rebuilt once; the new label reads newMission, so
                // later frames skip this.
                if (!missionLabel.getText().toString().equals(game.msg.get("newMission"))) {
                    updateMissions();
                }
            }
        }

        getStage().draw();
    }

    /**
     * Stores the list at once and rebuilds the row on the render thread, so it can be called from
     * outside the render loop.
     */
    public void setActiveMissions(List<Mission> missions) {
        this.activeMissions = missions;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateMissions();
            }
        });
    }

    /**
     * Same pattern as setActiveMissions, for the campaign strip.
     */
    public void setActiveCampaigns(List<Campaign> campaigns) {
        this.activeCampaigns = campaigns;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateCampaigns();
            }
        });
    }

    /**
     * Closes the open pop-up and returns true, or defers to the parent screen when none is open.
     * The pack pop-up is checked first, then anything that put modalOverlay on the stage: a card
     * view or a zoomed mission.
     */
    @Override
    public boolean onBackPressed() {
        // Closing the pack pop-up removes overlay, image and group at once and forgets the pack;
        // this also covers the card reveal from showOpenedPack, where openImg is the card with
        // focus or null.
        if (selectedPack != null) {
            modalOverlay.remove();
            if (openImg != null) {
                openImg.remove();
            }
            openGroup.remove();

            selectedPack = null;

            return true;
        }


        // contains(..., true) compares by identity.
        if (getStage().getActors().contains(modalOverlay, true)) {
            modalOverlay.remove();
            if (openGroup != null) {
                openGroup.remove();
            }

            // If openImg is on the stage this was a card view; otherwise the overlay belonged to a
            // zoomed mission tile.
            if (getStage().getActors().contains(openImg, true)) {
                openImg.remove();
            } else {
                // The mission tile animates back to its saved scale and position over 0.75 s;
                // openActor is cleared only at the end, and only if no other tile was opened
                // meanwhile.
                final Actor oldActor = openActor;
                openActor.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(oldScaleX, oldScaleY, 0.75f), Actions.moveTo(oldX, oldY, 0.75f)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (oldActor == openActor) {
                            openActor = null;
                        }
                    }
                })));

                // The tile goes back into missionsGroup right away, so the saved coordinates,
                // which are in missionsGroup space, are the right target.
                missionsGroup.addActor(openActor);
            }

            return true;
        } else {
            return super.onBackPressed();
        }
    }

    public List<Mission> getActiveMissions() {
        return activeMissions;
    }

    /**
     * Serves only the shop tab bar; the ranking bar has its own listener.
     */
    @Override
    public void tabSelected(TabBar bar) {
        buildShopTab(bar.getActiveTab());
    }

    /**
     * Rebuilds whichever shop tab is active from the current game.getShop() and inventory.
     */
    public void updateShop() {
        tabSelected(tabBar);
    }

    /**
     * Only the mine tab shows inventory, so other tabs are left alone.
     */
    public void updateInventory() {
        if (tabBar.getActiveTab() == 0) {
            buildShopTab(0);
        }
    }

    /**
     * Sets the shop's balance label from game.getCoins(); needs onStart to have built the shop
     * panel.
     */
    public void refresh() {
        coinLabel.setText(Integer.toString(game.getCoins()));
    }

}
