/*
 * Runs the game as a libGDX Game. It queues textures, atlases, particle effects and sounds in an
 * asset manager, later copies them into public fields that screens read, and switches between
 * cached StagedScreen instances behind a one-second black fade. It also holds the player's session
 * data (heroes, decks, cards, missions, shop, inventory, PvP opponent), which the platform
 * callback pushes in; each push posts a menu refresh to the render thread. Card faces are drawn
 * once into 600x800 frame buffers and kept in a map keyed per card, and Card3D views add energy
 * chips and status overlays on top. create must run before initialize, and initialize only once
 * the manager has finished loading.
 */
package de.belrivex.zombiewars;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Timer;

import de.belrivex.zombiewars.listener.MessageProcessor;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.listener.messages.PvpMessage;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.Campaign;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.Hero;
import de.belrivex.zombiewars.pojo.InventoryPack;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.pojo.ZWSettings;
import de.belrivex.zombiewars.screens.BattleScreen;
import de.belrivex.zombiewars.screens.CampaignScreen;
import de.belrivex.zombiewars.screens.DeckScreen;
import de.belrivex.zombiewars.screens.HelpScreen;
import de.belrivex.zombiewars.screens.MenuScreen;
import de.belrivex.zombiewars.screens.PvpScreen;
import de.belrivex.zombiewars.screens.PvpSelectScreen;
import de.belrivex.zombiewars.screens.SplashScreen;
import de.belrivex.zombiewars.screens.StagedScreen;
import de.belrivex.zombiewars.screens.TrainScreen;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.PixmapCardCache;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.util.ICallback;
import de.belrivex.zombiewars.util.InternalAssetManager;
import de.belrivex.zombiewars.util.InternalMusic;
import de.belrivex.zombiewars.util.MusicManager;
import de.belrivex.zombiewars.util.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Central game object shared by all screens. The constructor also publishes it through the static
 * instance field, and Game.render forwards each frame to whichever screen setScreen last
 * installed.
 */
public class ZombieWars extends Game {

    public static final String TAG = "ZombieWars";

    /**
     * Screens built by getScreen, keyed by name. Each name is built once and reused, so a screen
     * keeps its fields between visits.
     */
    protected Map<String, StagedScreen> screenCache = new HashMap<String, StagedScreen>();
    /**
     * Shared batch for all off-screen card drawing. create gives it a fixed 600x800 orthographic
     * projection, so every card layout below is written in those units, whatever the window size.
     */
    protected SpriteBatch spriteBatch;
    protected OrthographicCamera cam;

    private SplashScreen splashScreen;
    private MusicManager musicManager;
    private SoundManager soundManager;

    /**
     * create queues every asset path here and initialize reads them back; calling get before
     * loading has finished makes the manager throw.
     */
    public InternalAssetManager manager;
    /**
     * Most of these are assigned in initialize and stay null until then; onBackPressed relies on
     * black being null to tell that loading is not done. progfont holds the mission progress bar
     * fill, not a font.
     */
    public Texture black, actg, progfont, chip_cyborg, chip_generic, chip_meat, chip_ghost, chip_psycho, noportrait, flare, portraitBorder, cover1, cover2, cover3, cover5, deck_blood, deck_meat, deck_cyborg, deck_psycho, deck_ghost, deck_none, concrete, btn_rank, btn_shop, btn_cards, btn_main, btn_settings, menuBack, energy_meat, energy_ghost, energy_psycho, energy_cyborg, energy_generic, btn_ok, btn_no, lineblock, hp, btn_gach, btn_grank, btn_gpvp, btn_gquest, newtaskback, title, xp;
    private Texture cardinfo, chip_blood, cover4, crazy, energy_blood, legendary, para, splash;
    /**
     * Filled by initialize from the packed atlases that create queued.
     */
    public TextureAtlas brd, creepAtlas, coinAtlas;
    /**
     * Each sound is fetched from the manager in initialize under the sfx path of the same name.
     */
    public Sound sfxrise, sfxexplosion, sfxpling, sfxscratch, sfxslurp, sfxbell, sfxbite, sfxscream, sfxclick, sfxdraw, sfxenergy, sfxgain, sfxheal, sfxhit1, sfxmove, sfxshuffle, sfxstar, sfxstart, sfxtobank, sfxtodone, sfxwin, sfxvomit, sfxroar, sfxenforce;
    /**
     * Fifteen regions, keyed by a colour letter (y, r, g, b, p) plus _norm, _lit or _down, so a
     * lookup such as "r_lit" gives the red orb in its lit state.
     */
    public HashMap<String, TextureRegion> orbs = new HashMap<String, TextureRegion>();
    /**
     * Built in initialize: white, dark, gold and black over the main font, red and gold over the
     * plasma font. blackFontStyle is not assigned here.
     */
    public Label.LabelStyle whiteFontStyle, darkFontStyle, goldFontStyle, blackFontStyle, redPlasmaFont, goldPlasmaFont;
    /**
     * Nine-patch with 10-unit borders on every side, so the glass frame keeps its corners while
     * the middle stretches to 480x64.
     */
    public NinePatch progback;
    public BitmapFont font;
    private BitmapFont plasmaFont;
    /**
     * Localised strings. The key "language" gives the code passed to the card's getName and
     * getDesc, so card text follows the bundle's locale.
     */
    public I18NBundle msg;

    /**
     * Decks per hero id, replaced whole by setDecks. getActiveDecks reads the entry of the active
     * hero.
     */
    private Map<Long, List<Deck>> deckList = new HashMap<Long, List<Deck>>();
    /**
     * Cards per hero id, sorted by setCards before they are stored.
     */
    private Map<Long, List<DeckCard>> cardList = new HashMap<Long, List<DeckCard>>();
    private Map<String, List<ShopItem>> shop;

    /**
     * Set at the start of readState. Until then saveState writes nothing, so default values can
     * never overwrite a saved file before it has been read.
     */
    private boolean stateLoaded = false;
    private List<Hero> heroes;
    private Hero activeHero;
    private Deck pvpDeck;
    private PvpMessage pvpOpponent;
    /**
     * readState ORs the saved value into this field, so a sign-in recorded before the file was
     * read is not undone by it.
     */
    private boolean signedin = false;

    private Campaign activeCampaign;

    /**
     * Rendered card faces. Basic energy uses front combined with element as key, other non-hero
     * cards use front, and the four hero types use "c" plus the card id; uncache only removes the
     * last kind.
     */
    private Map<String, TextureRegion> cards = new HashMap<String, TextureRegion>();

    private List<CampaignPart> activeCampaignParts;

    protected int coins;

    private List<InventoryPack> inventory = new ArrayList<>();

    /**
     * Card shown by the trainer screen. openCardTrainer, setOpenedCard and refreshCard set it.
     */
    private TcgeCard openedCard;

    private Deck visibleDeck;
    /**
     * Platform bridge used for login data, the last hero id, card and pack loading, card art
     * files, ads and player sync.
     */
    private final ICallback callback;

    /**
     * Created on the first getPixmapCardFor call.
     */
    private PixmapCardCache pixmapCardCache;

    private boolean showTutorial = true;

    /**
     * Local clock minus server clock in milliseconds, set by setTime; getTime subtracts it to give
     * server time.
     */
    private long timediff;

    /**
     * Missions by id, merged in by setMissions and read by loadMission.
     */
    private Map<Long, Mission> mission = new HashMap<>();
    /**
     * Non-null while a PvP game is set up or running. selectHero, opponentLeft and leavePvp check
     * it, and leavePvp clears it.
     */
    private MessageProcessor processor;
    /**
     * When false, battle2menu asks the callback to show an ad.
     */
    private boolean premium = false;

    private int facebookReminder;

    private String facebookId;

    public int currVersion;

    public int minVersion;

    public int myVersion;

    public ShopItem buyDeck;

    public boolean openForBuy;

    /**
     * Set by the constructor, so it refers to the most recently constructed game.
     */
    public static ZombieWars instance;

    /**
     * Turns on extra log lines in receivePvpMessage and refreshDecks.
     */
    public static boolean doDebug = false;

    public final InternalMusic menuMusic;

    /**
     * When a track ends it plays the menu track and passes itself again, so the menu music keeps
     * restarting after each finish.
     */
    private Music.OnCompletionListener mainCompletionListener;

    public final InternalMusic campaignMusic;

    public PixmapPacker pp = new PixmapPacker(600, 800, Pixmap.Format.RGB888, 0, false);

    /**
     * Only stores the callback and the two music handles. Textures, the batch and the bundle are
     * left to create, which is where the GL context is available.
     */
    public ZombieWars(final ICallback callback) {
        this.callback = callback;
        ZombieWars.instance = this;

        this.menuMusic = new InternalMusic("sfx/main.mp3");
        this.campaignMusic = new InternalMusic("sfx/campaign.ogg");
    }

    /**
     * Order matters. The bundle and manager come first, readState restores the volumes before
     * music starts, and the splash screen is set before the assets are queued. The load calls
     * below only queue work; nothing is in memory until the manager finishes, and only then may
     * initialize run.
     */
    @Override
    public void create() {
        // With the simple formatter msg.format only replaces {0}-style arguments, without
        // MessageFormat quoting or number formatting.
        I18NBundle.setSimpleFormatter(true);
        this.msg = I18NBundle.createBundle(Gdx.files.internal("i18n/msg"));
        this.manager = new InternalAssetManager();
        // Textures created from here on register with this manager, which lets libGDX reload
        // managed textures after a context loss.
        Texture.setAssetManager(this.manager);

        // Runs before any music plays, so the stored volumes apply from the first note.
        readState();

        this.setScreen(getSplashScreen());
        // Campaign music plays first. The listener set below switches to the menu track whenever
        // the current track completes.
        this.getMusicManager().play(this.campaignMusic, true);

        this.mainCompletionListener = new Music.OnCompletionListener() {

            @Override
            public void onCompletion(final Music music) {
                ZombieWars.this.getMusicManager().play(ZombieWars.this.menuMusic,
                        ZombieWars.this.mainCompletionListener);
            }
        };
        this.getMusicManager().setListener(this.mainCompletionListener);

        // Loaded first in the queue because black backs every fade and the onBackPressed readiness
        // check.
        this.manager.load("data/black.png", Texture.class);

        this.manager.load("data/border.png", Texture.class);
        this.manager.load("data/actg.png", Texture.class);
        this.manager.load("data/killed.png", Texture.class);
        this.manager.load("data/levelup.png", Texture.class);
        this.manager.load("data/chest.png", Texture.class);
        this.manager.load("data/y_norm.png", Texture.class);
        this.manager.load("data/y_down.png", Texture.class);
        this.manager.load("data/y_lit.png", Texture.class);

        this.manager.load("data/r_norm.png", Texture.class);
        this.manager.load("data/r_down.png", Texture.class);
        this.manager.load("data/r_lit.png", Texture.class);

        this.manager.load("data/g_norm.png", Texture.class);
        this.manager.load("data/g_down.png", Texture.class);
        this.manager.load("data/g_lit.png", Texture.class);

        this.manager.load("data/b_norm.png", Texture.class);
        this.manager.load("data/b_down.png", Texture.class);
        this.manager.load("data/b_lit.png", Texture.class);

        this.manager.load("data/p_norm.png", Texture.class);
        this.manager.load("data/p_down.png", Texture.class);
        this.manager.load("data/p_lit.png", Texture.class);

        this.manager.load("data/btn_settings.png", Texture.class);
        this.manager.load("data/btn_main.png", Texture.class);
        this.manager.load("data/shop.png", Texture.class);
        this.manager.load("data/rank.png", Texture.class);
        this.manager.load("data/btn_cards.png", Texture.class);
        this.manager.load("data/btn_gach.png", Texture.class);
        this.manager.load("data/btn_grank.png", Texture.class);
        this.manager.load("data/btn_pvp.png", Texture.class);
        this.manager.load("data/btn_quests.png", Texture.class);
        this.manager.load("data/imgborder.png", Texture.class);
        this.manager.load("data/deck_none.png", Texture.class);
        this.manager.load("data/cover.png", Texture.class);
        this.manager.load("data/cover2.png", Texture.class);
        this.manager.load("data/cover3.png", Texture.class);
        this.manager.load("data/cover5.png", Texture.class);
        this.manager.load("data/cover4.png", Texture.class);
        this.manager.load("data/noportrait.jpg", Texture.class);
        this.manager.load("data/newtaskback.png", Texture.class);
        this.manager.load("data/menuback.jpg", Texture.class);
        this.manager.load("data/asphalt.png", Texture.class);
        this.manager.load("data/deck_blood.png", Texture.class);
        this.manager.load("data/deck_psycho.jpg", Texture.class);
        this.manager.load("data/deck_ghost.jpg", Texture.class);
        this.manager.load("data/deck_meat.png", Texture.class);
        this.manager.load("data/deck_cyborg.jpg", Texture.class);
        this.manager.load("data/energy_meat.png", Texture.class);
        this.manager.load("data/energy_cyborg.jpg", Texture.class);
        this.manager.load("data/energy_blood.jpg", Texture.class);
        this.manager.load("data/energy_psycho.jpg", Texture.class);
        this.manager.load("data/energy_ghost.jpg", Texture.class);
        this.manager.load("data/energy_generic.png", Texture.class);
        this.manager.load("data/line2.png", Texture.class);
        this.manager.load("data/legendary.png", Texture.class);
        this.manager.load("data/btn_ok.png", Texture.class);
        this.manager.load("data/btn_no.png", Texture.class);
        this.manager.load("data/hp.png", Texture.class);
        this.manager.load("data/splash.png", Texture.class);

        this.manager.load("data/tutbox.jpg", Texture.class);
        this.manager.load("data/chip_cyborg.png", Texture.class);
        this.manager.load("data/chip_meat.png", Texture.class);
        this.manager.load("data/chip_ghost.png", Texture.class);
        this.manager.load("data/chip_psycho.png", Texture.class);
        this.manager.load("data/chip_blood.png", Texture.class);
        this.manager.load("data/chip_generic.png", Texture.class);

        // Atlases for the creep animation and the coin animation used by mission rewards.
        this.manager.load("data/creep.pack", TextureAtlas.class);
        this.manager.load("data/coin.pack", TextureAtlas.class);
        this.manager.load("data/xp.png", Texture.class);
        this.manager.load("data/completed.png", Texture.class);

        this.manager.load("data/glass_section.png", Texture.class);
        this.manager.load("data/glass_fill.png", Texture.class);

        this.manager.load("data/mission_none.jpg", Texture.class);
        this.manager.load("data/mission_blood.jpg", Texture.class);
        this.manager.load("data/mission_meat.jpg", Texture.class);
        this.manager.load("data/mission_psycho.jpg", Texture.class);
        this.manager.load("data/mission_ghost.jpg", Texture.class);
        this.manager.load("data/mission_cyborg.jpg", Texture.class);

        this.manager.load("data/flare.png", Texture.class);
        this.manager.load("data/cardinfo.png", Texture.class);
        this.manager.load("data/brd.pack", TextureAtlas.class);

        // Particle effects are only queued. initialize keeps no field for them, so they stay
        // reachable only through the manager by their path.
        this.manager.load("data/blood.eff", ParticleEffect.class);
        this.manager.load("data/swirl.eff", ParticleEffect.class);
        this.manager.load("data/bloodbath.eff", ParticleEffect.class);
        this.manager.load("data/cardwin.eff", ParticleEffect.class);
        this.manager.load("data/bloodsuck.eff", ParticleEffect.class);
        this.manager.load("data/scratch.eff", ParticleEffect.class);
        this.manager.load("data/explosion.eff", ParticleEffect.class);
        this.manager.load("data/scream.eff", ParticleEffect.class);
        this.manager.load("data/vomit.eff", ParticleEffect.class);
        this.manager.load("data/fire.eff", ParticleEffect.class);
        this.manager.load("data/shield.eff", ParticleEffect.class);
        this.manager.load("data/eff1.eff", ParticleEffect.class);
        this.manager.load("data/eff2.eff", ParticleEffect.class);
        this.manager.load("data/eff3.eff", ParticleEffect.class);
        this.manager.load("data/effstar.eff", ParticleEffect.class);
        this.manager.load("data/purplewhirl.eff", ParticleEffect.class);
        this.manager.load("data/darkwhirl.eff", ParticleEffect.class);

        // Each sound queued here has a matching field filled in initialize.
        this.manager.load("sfx/bell.ogg", Sound.class);
        this.manager.load("sfx/bite.ogg", Sound.class);
        this.manager.load("sfx/scream.ogg", Sound.class);
        this.manager.load("sfx/click.ogg", Sound.class);
        this.manager.load("sfx/draw.ogg", Sound.class);
        this.manager.load("sfx/energy.ogg", Sound.class);
        this.manager.load("sfx/gain.ogg", Sound.class);
        this.manager.load("sfx/explosion.mp3", Sound.class);
        this.manager.load("sfx/heal.ogg", Sound.class);
        this.manager.load("sfx/hit1.ogg", Sound.class);
        this.manager.load("sfx/move.ogg", Sound.class);
        this.manager.load("sfx/shuffle.ogg", Sound.class);
        this.manager.load("sfx/star.ogg", Sound.class);
        this.manager.load("sfx/start.ogg", Sound.class);
        this.manager.load("sfx/tobank.ogg", Sound.class);
        this.manager.load("sfx/todone.ogg", Sound.class);
        this.manager.load("sfx/win.ogg", Sound.class);
        this.manager.load("sfx/rise.ogg", Sound.class);
        this.manager.load("sfx/pling.ogg", Sound.class);
        this.manager.load("sfx/scratch.ogg", Sound.class);
        this.manager.load("sfx/roar.ogg", Sound.class);
        this.manager.load("sfx/enforce.ogg", Sound.class);
        this.manager.load("sfx/slurp.ogg", Sound.class);
        this.manager.load("sfx/vomit.ogg", Sound.class);

        // Overlays that getCardFor(Card3D, FrameBuffer) draws for paralysed and crazy cards.
        this.manager.load("data/para.png", Texture.class);
        this.manager.load("data/crazy.png", Texture.class);

        // The batch is created last. Its projection maps 0..600 by 0..800, matching the 600x800
        // card buffers one to one; the 650x850 Card3D buffers get the same units stretched over
        // their larger viewport.
        this.spriteBatch = new SpriteBatch();
        final Matrix4 projection = new Matrix4();
        projection.setToOrtho2D(0, 0, 600, 800);
        this.spriteBatch.setProjectionMatrix(projection);
    }

    /**
     * Built lazily and kept, so repeated calls return the same splash instance.
     */
    private Screen getSplashScreen() {
        if (this.splashScreen == null) {
            this.splashScreen = new SplashScreen(this);
        }
        return this.splashScreen;

    }

    /**
     * Clears to opaque black each frame before Game.render draws the current screen, so areas a
     * screen leaves undrawn stay black.
     */
    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        super.render();
    }

    /**
     * Builds the named screen on first request and caches it; the known names are menu, campaign,
     * battle, deck, pvpselect, pvp, help and trainer. Because later calls return the same
     * instance, callers such as startPve can prepare a screen before switching to it.
     */
    public StagedScreen getScreen(final String screenName) {

        if (this.screenCache.containsKey(screenName)) {
            return this.screenCache.get(screenName);
        }
        StagedScreen screen = null;
        if ("menu".equals(screenName)) {
            screen = new MenuScreen(this);
        } else if ("campaign".equals(screenName)) {
            screen = new CampaignScreen(this);
        } else if ("battle".equals(screenName)) {
            screen = new BattleScreen(this);
        } else if ("deck".equals(screenName)) {
            screen = new DeckScreen(this);
        } else if ("pvpselect".equals(screenName)) {
            screen = new PvpSelectScreen(this);
        } else if ("pvp".equals(screenName)) {
            screen = new PvpScreen(this);
        } else if ("help".equals(screenName)) {
            screen = new HelpScreen(this);
        } else if ("trainer".equals(screenName)) {
            screen = new TrainScreen(this);
        }
        this.screenCache.put(screenName, screen);

        return screen;
    }

    /**
     * Ends the current screen, starts the target, then installs it. The current screen is cast, so
     * it must be a StagedScreen when this runs.
     */
    public void startScreen(final String screenName) {
        ((StagedScreen) this.screen).onEnd();
        final StagedScreen screen = this.getScreen(screenName);
        screen.onStart();
        this.setScreen(screen);
    }

    /**
     * Adds a one-second fade to black on ss's stage, and a second action on the same stage that
     * after one second calls startScreen(nextScreen) and then ss.onEnd. Both run as stage actions,
     * so they happen while ss's stage is being acted on the render thread.
     */
    public void fadeThenEnd(final StagedScreen ss, final String nextScreen) {
        fadeOut(ss.getStage());

        ss.getStage().addAction(Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.startScreen(nextScreen);
                ss.onEnd();
            }
        })));
    }

    /**
     * Covers the whole stage with black starting at alpha 0 and fading to alpha 1 over one second.
     * The image stays on the stage after the fade.
     */
    public void fadeOut(final Stage stage) {
        final Image black = new Image(this.black);
        black.setWidth(stage.getWidth());
        black.setHeight(stage.getHeight());
        Color c = black.getColor();
        c.a = 0;
        black.setColor(c);
        black.addAction(Actions.fadeIn(1f));
        stage.addActor(black);
    }

    /**
     * Starts fully black and fades out over one second, then removes the image so the stage no
     * longer has it on top.
     */
    public void fadeIn(final Stage stage) {
        final Image black = new Image(this.black);
        black.setWidth(stage.getWidth());
        black.setHeight(stage.getHeight());
        Color c = black.getColor();
        c.a = 1f;
        black.setColor(c);
        black.addAction(Actions.sequence(Actions.fadeOut(1f), Actions.run(new Runnable() {

            @Override
            public void run() {
                black.remove();

            }
        })));
        stage.addActor(black);
    }

    /**
     * Returns true when the back key is taken. With no screen it is not taken. Before assets load
     * it is swallowed. The screen's own handler goes first. On the menu the key is not taken, so
     * the platform can act on it. Anywhere else a fade back to the menu is posted.
     */
    public boolean onBackPressed() {
        if (this.getScreen() == null) {
            return false;
        }
        // Until the assets are loaded there is nothing to fade with; the key is taken and ignored.
        if (this.black == null) {
            return true;
        }
        // A screen that handles back itself, for example to close a dialog, stops the fallback to
        // the menu.
        if (((StagedScreen) this.getScreen()).onBackPressed()) {
            return true;
        }

        if (this.getScreen() == this.screenCache.get("menu")) {
            return false;
        }
        // The fade touches stage actions, so it is posted to run on the render thread rather than
        // in the caller's thread.
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.fadeThenEnd((StagedScreen) ZombieWars.this.getScreen(), "menu");
            }
        });

        return true;
    }

    /**
     * Lazy, so readState can set the volume even before create starts any music.
     */
    public MusicManager getMusicManager() {
        if (this.musicManager == null) {
            this.musicManager = new MusicManager();
        }
        return this.musicManager;
    }

    /**
     * Lazy for the same reason as the music manager: readState sets its volume early.
     */
    public SoundManager getSoundManager() {
        if (this.soundManager == null) {
            this.soundManager = new SoundManager();
        }
        return this.soundManager;
    }

    /**
     * Base64-encodes the text and overwrites the local file, since append is false. Always returns
     * 0.
     */
    public long writeFile(final String fileName, final String state) {
        Gdx.files.local(fileName).writeString(Base64Coder.encodeString(state), false);
        return 0;
    }

    /**
     * Returns the decoded content, or "" when the file is missing or empty; both cases log a line.
     * readState treats "" as no saved settings.
     */
    public String readFile(final String fileName) {
        final FileHandle fh = Gdx.files.local(fileName);
        if (fh != null && fh.exists()) {
            String encoded = fh.readString();
            if (!encoded.isEmpty()) {
                return Base64Coder.decodeString(encoded);
            }
        }
        Gdx.app.log(ZombieWars.TAG, "could not load " + fileName);
        return "";
    }

    /**
     * Collects settings from the callback, both audio managers and fields into a ZWSettings and
     * writes them as Base64 JSON. showTutorial is stored negated and readState negates it back, so
     * a round trip keeps the value: true in memory is written as false and read back as true.
     */
    public void saveState() {
        if (!this.stateLoaded) {
            return;
        }
        final Json json = new Json();
        final ZWSettings settings = new ZWSettings();
        // The login data and last hero come from the callback, not from fields, so the callback
        // must have them set before saving.
        settings.lastHero = this.getCallback().getLastHero();
        settings.username = this.getCallback().getUsername();
        settings.password = this.getCallback().getPassword();
        settings.signedin = this.signedin;
        settings.showTutorial = !this.showTutorial;
        settings.musicVolume = this.getMusicManager().getVolume();
        settings.soundVolume = this.getSoundManager().getVolume();
        settings.fbId = this.getFacebookId();
        settings.facebookReminder = this.getFacebookReminder();
        final String state = json.toJson(settings);
        this.writeFile("state.sav", state);
    }

    public ICallback getCallback() {
        return this.callback;
    }

    /**
     * Restores settings written by saveState. stateLoaded is set first, so saveState works
     * afterwards even when no file existed. With no file only showTutorial is set, to true, and
     * everything else keeps its default.
     */
    public void readState() {
        this.stateLoaded = true;
        final Json json = new Json();
        final String settings = this.readFile("state.sav");
        if (settings == null || "".equals(settings)) {
            this.showTutorial = true;
            return;
        }
        final ZWSettings state = json.fromJson(ZWSettings.class, settings);
        this.getCallback().setUsername(state.username);
        this.getCallback().setPassword(state.password);
        this.getCallback().setLastHero(state.lastHero);
        // OR keeps a sign-in made before this point: false in memory and true on file gives true,
        // and true in memory stays true whatever the file says.
        this.signedin = this.signedin || state.signedin;
        this.showTutorial = !state.showTutorial;
        this.getMusicManager().setVolume(state.musicVolume);
        this.getSoundManager().setVolume(state.soundVolume);
        this.facebookId = state.fbId;
        this.facebookReminder = state.facebookReminder;
    }

    /**
     * Must run only after every queued asset has loaded, because manager.get throws for anything
     * not yet loaded. It copies assets into fields, builds the orb regions, label styles and
     * progress nine-patch, and finally tells the callback that the game is ready.
     */
    public void initialize() {
        this.black = this.manager.get("data/black.png", Texture.class);
        this.actg = this.manager.get("data/actg.png", Texture.class);

        this.orbs.put("y_norm", new TextureRegion(this.manager.get("data/y_norm.png", Texture.class)));
        this.orbs.put("y_lit", new TextureRegion(this.manager.get("data/y_lit.png", Texture.class)));
        this.orbs.put("y_down", new TextureRegion(this.manager.get("data/y_down.png", Texture.class)));

        this.orbs.put("r_norm", new TextureRegion(this.manager.get("data/r_norm.png", Texture.class)));
        this.orbs.put("r_lit", new TextureRegion(this.manager.get("data/r_lit.png", Texture.class)));
        this.orbs.put("r_down", new TextureRegion(this.manager.get("data/r_down.png", Texture.class)));

        this.orbs.put("g_norm", new TextureRegion(this.manager.get("data/g_norm.png", Texture.class)));
        this.orbs.put("g_lit", new TextureRegion(this.manager.get("data/g_lit.png", Texture.class)));
        this.orbs.put("g_down", new TextureRegion(this.manager.get("data/g_down.png", Texture.class)));

        this.orbs.put("b_norm", new TextureRegion(this.manager.get("data/b_norm.png", Texture.class)));
        this.orbs.put("b_lit", new TextureRegion(this.manager.get("data/b_lit.png", Texture.class)));
        this.orbs.put("b_down", new TextureRegion(this.manager.get("data/b_down.png", Texture.class)));

        this.orbs.put("p_norm", new TextureRegion(this.manager.get("data/p_norm.png", Texture.class)));
        this.orbs.put("p_lit", new TextureRegion(this.manager.get("data/p_lit.png", Texture.class)));
        this.orbs.put("p_down", new TextureRegion(this.manager.get("data/p_down.png", Texture.class)));

        this.cover1 = this.manager.get("data/cover.png", Texture.class);
        this.cover2 = this.manager.get("data/cover2.png", Texture.class);
        this.cover3 = this.manager.get("data/cover3.png", Texture.class);
        this.cover4 = this.manager.get("data/cover4.png", Texture.class);
        this.cover5 = this.manager.get("data/cover5.png", Texture.class);

        // The one-argument get looks an asset up by path alone; these paths were queued as
        // Texture, so the assigned type matches.
        this.btn_settings = this.manager.get("data/btn_settings.png");
        this.btn_rank = this.manager.get("data/rank.png");
        this.btn_shop = this.manager.get("data/shop.png");
        this.legendary = this.manager.get("data/legendary.png");
        this.btn_main = this.manager.get("data/btn_main.png");
        this.btn_cards = this.manager.get("data/btn_cards.png");
        this.portraitBorder = this.manager.get("data/imgborder.png");
        this.noportrait = this.manager.get("data/noportrait.jpg");
        this.newtaskback = this.manager.get("data/newtaskback.png");
        this.menuBack = this.manager.get("data/menuback.jpg");
        this.concrete = this.manager.get("data/asphalt.png");

        this.cardinfo = this.manager.get("data/cardinfo.png");

        this.deck_blood = this.manager.get("data/deck_blood.png");
        this.deck_meat = this.manager.get("data/deck_meat.png");
        this.deck_psycho = this.manager.get("data/deck_psycho.jpg");
        this.deck_ghost = this.manager.get("data/deck_ghost.jpg");
        this.deck_cyborg = this.manager.get("data/deck_cyborg.jpg");
        this.deck_none = this.manager.get("data/deck_none.png");

        this.lineblock = this.manager.get("data/line2.png");

        this.energy_meat = this.manager.get("data/energy_meat.png");
        this.energy_blood = this.manager.get("data/energy_blood.jpg");
        this.energy_psycho = this.manager.get("data/energy_psycho.jpg");
        this.energy_ghost = this.manager.get("data/energy_ghost.jpg");
        this.energy_cyborg = this.manager.get("data/energy_cyborg.jpg");
        this.energy_generic = this.manager.get("data/energy_generic.png");

        this.btn_ok = this.manager.get("data/btn_ok.png");
        this.btn_no = this.manager.get("data/btn_no.png");

        this.flare = this.manager.get("data/flare.png");
        this.para = this.manager.get("data/para.png");
        this.crazy = this.manager.get("data/crazy.png");

        this.btn_gach = this.manager.get("data/btn_gach.png", Texture.class);
        this.btn_grank = this.manager.get("data/btn_grank.png", Texture.class);
        this.btn_gpvp = this.manager.get("data/btn_pvp.png", Texture.class);
        this.btn_gquest = this.manager.get("data/btn_quests.png", Texture.class);

        this.hp = this.manager.get("data/hp.png");
        this.splash = this.manager.get("data/splash.png");

        this.chip_cyborg = this.manager.get("data/chip_cyborg.png");
        this.chip_meat = this.manager.get("data/chip_meat.png");
        this.chip_blood = this.manager.get("data/chip_blood.png");
        this.chip_psycho = this.manager.get("data/chip_psycho.png");
        this.chip_ghost = this.manager.get("data/chip_ghost.png");
        this.chip_generic = this.manager.get("data/chip_generic.png");

        this.brd = this.manager.get("data/brd.pack", TextureAtlas.class);

        // Fonts are read straight from files through loadFont, not through the asset manager, so
        // the manager does not track them.
        this.font = this.loadFont("main");
        this.whiteFontStyle = new Label.LabelStyle(this.font, new Color(1, 1, 1, 1));
        this.darkFontStyle = new Label.LabelStyle(this.font, new Color(0.4f, 0.4f, 0.4f, 1));
        this.plasmaFont = this.loadFont("plasma");
        this.redPlasmaFont = new Label.LabelStyle(this.plasmaFont, new Color(0.75f, 0.0f, 0.0f, 1.0f));
        this.goldPlasmaFont = new Label.LabelStyle(this.plasmaFont, new Color(0.95f, 0.8f, 0.0f, 1.0f));
        this.goldFontStyle = new Label.LabelStyle(this.font, new Color(0.95f, 0.8f, 0.0f, 1.0f));

        this.xp = this.manager.get("data/xp.png");
        // The 10-unit borders keep the glass frame's edges intact when the bar is stretched to
        // 480x64 in buildMissionGroup.
        this.progback = new NinePatch(new TextureRegion(this.manager.get("data/glass_section.png", Texture.class)), 10,
                10, 10, 10);
        this.progfont = this.manager.get("data/glass_fill.png");
        this.creepAtlas = this.manager.get("data/creep.pack");
        this.coinAtlas = this.manager.get("data/coin.pack");

        this.sfxrise = this.manager.get("sfx/rise.ogg", Sound.class);
        this.sfxexplosion = this.manager.get("sfx/explosion.mp3", Sound.class);
        this.sfxpling = this.manager.get("sfx/pling.ogg", Sound.class);
        this.sfxscratch = this.manager.get("sfx/scratch.ogg", Sound.class);
        this.sfxslurp = this.manager.get("sfx/slurp.ogg", Sound.class);

        this.sfxbell = this.manager.get("sfx/bell.ogg", Sound.class);
        this.sfxbite = this.manager.get("sfx/bite.ogg", Sound.class);
        this.sfxscream = this.manager.get("sfx/scream.ogg", Sound.class);
        this.sfxclick = this.manager.get("sfx/click.ogg", Sound.class);
        this.sfxdraw = this.manager.get("sfx/draw.ogg", Sound.class);
        this.sfxenergy = this.manager.get("sfx/energy.ogg", Sound.class);
        this.sfxgain = this.manager.get("sfx/gain.ogg", Sound.class);
        this.sfxheal = this.manager.get("sfx/heal.ogg", Sound.class);
        this.sfxhit1 = this.manager.get("sfx/hit1.ogg", Sound.class);
        this.sfxmove = this.manager.get("sfx/move.ogg", Sound.class);
        this.sfxshuffle = this.manager.get("sfx/shuffle.ogg", Sound.class);
        this.sfxstar = this.manager.get("sfx/star.ogg", Sound.class);
        this.sfxstart = this.manager.get("sfx/start.ogg", Sound.class);
        this.sfxtobank = this.manager.get("sfx/tobank.ogg", Sound.class);
        this.sfxtodone = this.manager.get("sfx/todone.ogg", Sound.class);
        this.sfxwin = this.manager.get("sfx/win.ogg", Sound.class);
        this.sfxvomit = this.manager.get("sfx/vomit.ogg", Sound.class);
        this.sfxroar = this.manager.get("sfx/roar.ogg", Sound.class);
        this.sfxenforce = this.manager.get("sfx/enforce.ogg", Sound.class);
        // Called last, so the callback sees every field already assigned.
        this.getCallback().initialized();

    }

    public String getFacebookId() {
        return this.facebookId;
    }

    /**
     * @param facebookId the facebookId to set
     */
    public void setFacebookId(final String facebookId) {
        this.facebookId = facebookId;
    }

    public int getFacebookReminder() {
        return this.facebookReminder;
    }

    /**
     * @param facebookReminder the facebookReminder to set
     */
    public void setFacebookReminder(final int facebookReminder) {
        this.facebookReminder = facebookReminder;
    }

    /**
     * Reads data/<name>.fnt and data/<name>.png, not flipped, with integer glyph positions. Linear
     * filtering smooths the glyphs when labels scale them down to between 0.4 and 0.75.
     */
    public BitmapFont loadFont(final String fontName) {
        final FileHandle df = Gdx.files.internal("data/" + fontName + ".fnt");

        final BitmapFont font = new BitmapFont(df,
                Gdx.files.internal("data/" + fontName + ".png"), false, true);
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return font;
    }

    public List<Hero> getHeroes() {
        return this.heroes;
    }

    /**
     * Replaces the hero list. If a hero is active, activeHero is pointed at the new object with
     * the same id so it carries the fresh data; if that id is not in the new list, the old object
     * stays. With no active hero, the hero whose id matches the callback's last hero is chosen
     * through chooseHero, which also saves state.
     */
    public void setHeroes(final List<Hero> list) {
        this.heroes = list;
        if (this.activeHero != null && list != null) {
            for (final Hero h : list) {
                if (h.id == this.activeHero.id) {
                    this.activeHero = h;
                }
            }

        } else if (this.getCallback().getLastHero() > 0 && list != null) {
            for (final Hero h : list) {
                if (h.id == this.getCallback().getLastHero()) {
                    this.chooseHero(h.id);
                }
            }
        }

    }

    /**
     * Posted to the render thread, because the sync that triggers this may report from another
     * thread and the menu changes its stage.
     */
    public void updateAfterSync() {
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.getMenuScreen().refresh();

            }
        });
    }

    public Hero getActiveHero() {
        return this.activeHero;
    }

    /**
     * Records heroId as the last hero and saves before looking it up. Id 0 clears the active hero.
     * An id that matches no hero leaves the previous active hero in place.
     */
    public void chooseHero(final long heroId) {

        this.getCallback().setLastHero(heroId);
        this.saveState();

        if (heroId == 0) {
            this.activeHero = null;
            return;
        }
        for (final Hero h : this.getHeroes()) {
            if (h.id == heroId) {
                this.activeHero = h;
            }
        }
    }

    public void setCoins(final int coins) {
        this.coins = coins;

    }

    /**
     * Switches the hero only when the menu screen already exists, and then updates the menu;
     * unlike chooseHero it records nothing and does not save. If a PvP processor is held, PvP
     * selection is started again with it, and startPvp fades to pvpselect once a hero is active.
     */
    public void selectHero(final long heroId) {
        if (this.screenCache.containsKey("menu")) {

            for (final Hero h : this.getHeroes()) {
                if (h.id == heroId) {
                    this.activeHero = h;
                }
            }
            ((MenuScreen) this.getScreen("menu")).updateHero();
        }
        if (this.getProcessor() != null) {
            this.startPvp(this.getProcessor());
        }

    }

    public MenuScreen getMenuScreen() {
        return (MenuScreen) this.getScreen("menu");
    }

    /**
     * Example: local clock 1,000,500 and server time 1,000,000 give timediff 500, so getTime later
     * returns local time minus 500.
     */
    public void setTime(final long time) {
        this.timediff = System.currentTimeMillis() - time;

    }

    public long getTime() {
        return System.currentTimeMillis() - this.timediff;
    }

    /**
     * Merges into the mission map: new ids are added, equal ids replaced, and missions not in
     * readMissions are kept. The menu, built now if it was not built before, receives only the new
     * list.
     */
    public void setMissions(final List<Mission> readMissions) {
        for (final Mission m : readMissions) {
            this.mission.put(m.getId(), m);
        }
        ((MenuScreen) this.getScreen("menu")).setActiveMissions(readMissions);

    }

    /**
     * Goes straight to the menu screen, building it if needed; campaigns are not stored here.
     */
    public void setCampaigns(final List<Campaign> readCamps) {
        ((MenuScreen) this.getScreen("menu")).setActiveCampaigns(readCamps);
    }

    /**
     * A null list is ignored and the previous decks stay. The menu is refreshed only for the
     * active hero, only once the menu exists, and on the render thread.
     */
    public void setDecks(final Hero hero, final List<Deck> deckList) {
        if (deckList == null) {
            return;
        }
        this.deckList.put(hero.id, deckList);

        if (this.screenCache.containsKey("menu") && this.getActiveHero() != null
                && hero.id == this.getActiveHero().id) {
            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    ZombieWars.this.getMenuScreen().updateDecks();
                }
            });
        }

    }

    /**
     * Returns a new empty list when nothing is stored for the active hero; otherwise it returns
     * the stored list itself, so changes by the caller reach the stored decks.
     */
    public List<Deck> getActiveDecks() {
        final List<Deck> al = new LinkedList<Deck>();
        if (this.deckList == null || this.getActiveHero() == null
                || !this.deckList.containsKey(this.getActiveHero().id)) {
            return al;
        }
        return this.deckList.get(this.getActiveHero().id);
    }

    /**
     * Same rule as getActiveDecks: an empty new list when nothing is stored, else the stored,
     * sorted list itself.
     */
    public List<DeckCard> getActiveCards() {
        final List<DeckCard> al = new LinkedList<>();
        if (this.cardList == null || this.getActiveHero() == null
                || !this.cardList.containsKey(this.getActiveHero().id)) {
            return al;
        }
        return this.cardList.get(this.getActiveHero().id);
    }

    /**
     * Sorts the given list in place before storing it. Example: types 3, 9, 1 come out as 9, 1, 3.
     * An exception in the comparison, such as from a null card, counts the pair as equal.
     * Collections.sort is stable, so equal cards keep their input order.
     */
    public void setCards(final Hero hero, final List<DeckCard> cards) {
        // rare cards (type 9) first, the rest by ascending card type
        Collections.sort(cards, new Comparator<DeckCard>() {

            @Override
            public int compare(final DeckCard o1, final DeckCard o2) {
                try {
                    if (o1.card.cardType == TcgeCard.CARDTYPE_RAREHERO && o2.card.cardType != TcgeCard.CARDTYPE_RAREHERO) {
                        return -1;
                    }
                    if (o2.card.cardType == TcgeCard.CARDTYPE_RAREHERO && o1.card.cardType != TcgeCard.CARDTYPE_RAREHERO) {
                        return 1;
                    }
                    if (o1.card.cardType < o2.card.cardType) {
                        return -1;
                    }
                    if (o1.card.cardType > o2.card.cardType) {
                        return 1;
                    }
                } catch (final Exception e) {

                }
                return 0;
            }
        });
        // Stored for hero.id whether or not that hero is active; only the menu refresh below
        // depends on the active hero.
        this.cardList.put(hero.id, cards);
        if (this.screenCache.containsKey("menu") && this.getActiveHero() != null
                && hero.id == this.getActiveHero().id) {
            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    ZombieWars.this.getMenuScreen().updateCards();
                }
            });
        }
    }

    public Campaign getActiveCampaign() {
        return this.activeCampaign;
    }

    public List<CampaignPart> getActiveCampaignParts() {
        return this.activeCampaignParts;
    }

    /**
     * Stores the campaign and its parts before the fade, so the campaign screen can read them when
     * it starts.
     */
    public void showCampaign(final Campaign c, final List<CampaignPart> cps) {
        this.activeCampaign = c;
        this.activeCampaignParts = cps;
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.fadeThenEnd(((StagedScreen) ZombieWars.this.getScreen()), "campaign");

            }
        });

    }

    public void setActiveCampaign(final Campaign currentCamp) {
        this.activeCampaign = currentCamp;

    }

    /**
     * 1, 3, 4 and 5 map to their covers; any other value, such as 0, 2 or 7, gives cover2. A new
     * region is made on each call.
     */
    public TextureRegion getDeck(final int i) {
        if (i == 1) {
            return new TextureRegion(this.cover1);
        }
        if (i == 3) {
            return new TextureRegion(this.cover3);
        }
        if (i == 4) {
            return new TextureRegion(this.cover4);
        }
        if (i == 5) {
            return new TextureRegion(this.cover5);
        }

        return new TextureRegion(this.cover2);
    }

    /**
     * The battle screen is initialised before the fade starts, so it is ready by the time
     * startScreen shows it.
     */
    public void startPve(final Deck d, final CampaignPart part) {
        ((BattleScreen) this.getScreen("battle")).init(d, part);
        this.fadeThenEnd((StagedScreen) this.getScreen(), "battle");

    }

    /**
     * Draws a card face once into a 600x800 frame buffer and caches the region; later calls return
     * the cached one. There are three layouts: basic energy, other non-hero cards, and the four
     * hero types. It must run on the render thread, and the shared batch must not be in a begin
     * block when it is called.
     */
    public TextureRegion getCardFor(final TcgeCard card) {

        if (card.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY) {
            if (this.cards.containsKey(card.front + card.element)) {
                return this.cards.get(card.front + card.element);
            }

            // Energy faces share one layout per element, so they are keyed by front and element
            // together.
            final FrameBuffer front = new FrameBuffer(Pixmap.Format.RGB565, 600, 800, false);

            front.begin();

            this.spriteBatch.begin();

            if (card.element == TcgeCard.ELEMENT_MEAT) {
                this.spriteBatch.draw(this.energy_meat, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                this.spriteBatch.draw(this.energy_blood, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                this.spriteBatch.draw(this.energy_psycho, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_GHOST) {
                this.spriteBatch.draw(this.energy_ghost, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                this.spriteBatch.draw(this.energy_cyborg, 0, 0);
            } else {
                this.spriteBatch.draw(this.energy_generic, 0, 0);
            }
            // Cards without an element use the dark style, which reads better than white on the
            // generic background. The name sits 72 units below the top.
            Label l = new Label(card.getName(this.msg.get("language")), card.element == TcgeCard.ELEMENT_NONE ? this.darkFontStyle
                    : this.whiteFontStyle);
            l.setFontScale(.75f);
            l.setPosition(35, 800 - 72);
            l.draw(this.spriteBatch, 1);

            this.spriteBatch.end();
            front.end();

            // Frame buffer textures come out upside down in TextureRegion coordinates, so the
            // region is flipped vertically before it is used.
            final TextureRegion tr = new TextureRegion(front.getColorBufferTexture(), 0, 0, 600, 800);
            tr.flip(false, true);
            this.cards.put(card.front + card.element, tr);

            return tr;
        } else if (card.cardType != TcgeCard.CARDTYPE_HERO && card.cardType != TcgeCard.CARDTYPE_HEROLV2 && card.cardType != TcgeCard.CARDTYPE_HEROLV3 && card.cardType != TcgeCard.CARDTYPE_RAREHERO) {
            if (this.cards.containsKey(card.front)) {
                return this.cards.get(card.front);
            }

            // Card art comes from a file the callback supplies. If loading throws, str stays null
            // and the face is drawn without art.
            Texture str = null;
            try {
                str = new Texture(new FileHandle(this.getCallback().getFile(card.front)));
            } catch (final Exception e) {
            }
            // RGB888 is tried first; if the device rejects it, the face falls back to RGB565.
            FrameBuffer front;
            try {
                front = new FrameBuffer(Pixmap.Format.RGB888, 600, 800, false);
            } catch (final Exception e) {
                front = new FrameBuffer(Pixmap.Format.RGB565, 600, 800, false);
            }
            final TextureRegion tr = new TextureRegion(front.getColorBufferTexture(), 0, 0, 600, 800);
            tr.flip(false, true);
            front.begin();
            // Cleared to black so no earlier buffer content shows through transparent parts of the
            // background.
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            this.spriteBatch.begin();

            if (card.element == TcgeCard.ELEMENT_GHOST) {
                this.spriteBatch.draw(this.deck_ghost, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                this.spriteBatch.draw(this.deck_psycho, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                this.spriteBatch.draw(this.deck_blood, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            } else if (card.element == TcgeCard.ELEMENT_MEAT) {
                this.spriteBatch.draw(this.deck_meat, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                this.spriteBatch.draw(this.deck_cyborg, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            } else {
                this.spriteBatch.draw(this.deck_none, 0.0f, 0.0f, 600, 800, 0, 0, 600, 800, false, false);
            }
            if (str != null) {
                // Art fills the 540x413 window starting at (30, 371), leaving 30 units of frame on
                // each side.
                this.spriteBatch.draw(str, 30, 371, 540, 413);
            }
            Label l = new Label(card.getName(this.msg.get("language")), this.whiteFontStyle);
            l.setPosition(35, 303);
            l.setFontScale(.75f);
            l.draw(this.spriteBatch, 1);

            // The description wraps inside 530 units starting at x 35, 100 units above the bottom.
            l = new Label(card.getDesc(this.msg.get("language")), this.whiteFontStyle);
            l.setFontScale(.65f);
            l.setPosition(35, 800 - 700);
            l.setWidth(530);
            l.setWrap(true);
            l.draw(this.spriteBatch, 1);

            this.spriteBatch.end();
            front.end();
            // Disposed only after end, because the batch draws queued sprites at end; freeing the
            // texture earlier would leave the art undrawn.
            if (str != null) {
                str.dispose();
            }

            this.cards.put(card.front, tr);

            return tr;
        } else {
            // Hero faces show per-card data such as hp and attacks, so they are cached by card id,
            // and uncache can drop one face alone.
            if (this.cards.containsKey("c" + card.id)) {
                return this.cards.get("c" + card.id);
            }

            Texture str = null;
            try {
                str = new Texture(new FileHandle(this.getCallback().getFile(card.front)));
            } catch (final Exception e) {
            }
            // Unlike the middle branch, there is no fallback to RGB565 here.
            final FrameBuffer front = new FrameBuffer(Pixmap.Format.RGB888, 600, 800, false);

            front.begin();

            this.spriteBatch.begin();

            if (card.element == TcgeCard.ELEMENT_NONE) {
                this.spriteBatch.draw(this.deck_none, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_MEAT) {
                this.spriteBatch.draw(this.deck_meat, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_BLOOD) {
                this.spriteBatch.draw(this.deck_blood, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_PSYCHO) {
                this.spriteBatch.draw(this.deck_psycho, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_GHOST) {
                this.spriteBatch.draw(this.deck_ghost, 0, 0);
            } else if (card.element == TcgeCard.ELEMENT_CYBORG) {
                this.spriteBatch.draw(this.deck_cyborg, 0, 0);
            } else {
                // An unknown element gets the meat background, while ELEMENT_NONE above uses
                // deck_none.
                this.spriteBatch.draw(this.deck_meat, 0, 0);
            }
            if (str != null) {
                this.spriteBatch.draw(str, 30, 371, 540, 413);
            }
            // Info frame drawn over the art at the same origin, (30, 371).
            this.spriteBatch.draw(this.cardinfo, 30, 371);

            // The tag is chosen from the hero type and drawn small at (40, 393); it stays empty
            // when no type matches.
            Label l = new Label("", this.darkFontStyle);
            if (card.cardType == TcgeCard.CARDTYPE_HERO) {
                l.setText(this.msg.get("basicUnit"));
            } else if (card.cardType == TcgeCard.CARDTYPE_HEROLV2) {
                l.setText(this.msg.get("phase1"));
            } else if (card.cardType == TcgeCard.CARDTYPE_HEROLV3) {
                l.setText(this.msg.get("phase2"));
            } else if (card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
                l.setText(this.msg.get("rare"));
            }
            l.setFontScale(.5f);
            l.setPosition(40, 393);
            l.draw(this.spriteBatch, 1);

            // The parent card is loaded through the callback. A half-transparent strip at (35,
            // 730), 500 by 50, sits behind the evolves-from line.
            if (card.comesFrom > 0) {
                final TcgeCard from = this.loadCard(card.comesFrom);
                if (from != null) {
                    // half transparent strip behind the "evolves from" text
                    this.spriteBatch.setColor(1, 1, 1, .5f);
                    this.spriteBatch.draw(this.black, 35, 730, 500, 50);
                    this.spriteBatch.setColor(1, 1, 1, 1);
                    l = new Label(this.msg.format("evolvesFrom", from.getName(this.msg.get("language"))),
                            this.whiteFontStyle);
                    l.setFontScale(.5f);
                    l.setPosition(35, 722);
                    l.draw(this.spriteBatch, 1);
                }
            }
            // Only rare heroes get the full-size legendary overlay.
            if (card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
                this.spriteBatch.draw(this.legendary, 0, 0);
            }
            // The hp badge sits in the top-right corner, at (488, 720) and 112x80. The hp number
            // is centred across the same 112-unit width.
            this.spriteBatch.draw(this.hp, 488, 800 - 80, 112, 80);

            l = new Label(card.getName(this.msg.get("language")), this.whiteFontStyle);
            l.setFontScale(.75f);
            l.setPosition(35, 303);
            l.draw(this.spriteBatch, 1);

            l = new Label(Integer.toString(card.hp), this.whiteFontStyle);
            l.setPosition(488, 730);
            l.setWidth(112);
            l.setAlignment(Align.center);
            l.draw(this.spriteBatch, 1);

            int line = 1;
            for (final CardAttack attack : card.getAttacks()) {
                l = new Label(attack.getName(this.msg.get("language")), this.whiteFontStyle);
                l.setFontScale(.75f);
                final float y = 280 - line * 50;
                l.setPosition(110, y);
                l.draw(this.spriteBatch, 1);
                // Damage is right-aligned in a 75-unit box starting at x 490, so numbers of any
                // length end at x 565.
                if (attack.dealsDamage()) {
                    final Label dmg = new Label(Integer.toString(attack.getAttackDmg()), this.whiteFontStyle);
                    dmg.setFontScale(.75f);
                    dmg.setPosition(490, y);
                    dmg.setWidth(75);
                    dmg.setAlignment(Align.right);
                    dmg.draw(this.spriteBatch, 1);
                }
                final String desc = attack.getDesc(this.msg.get("language"));
                // nextLine is one past line when there is a description, so the following attack
                // skips the row the description uses.
                int nextLine;
                if (desc != null && !"".equals(desc)) {
                    nextLine = line + 1;
                    final Label descLabel = new Label(desc, this.whiteFontStyle);
                    descLabel.setFontScale(.4f);
                    descLabel.setPosition(100, 280 - nextLine * 50);
                    descLabel.draw(this.spriteBatch, 1);
                } else {
                    nextLine = line;
                }
                // cost chips wrap to the next row after three
                int chip = 0;
                // Example: two basic and two special chips draw at x 35 and 60, then x 85; the
                // count then passes 2, so the fourth chip goes one row lower, back at x 35.
                for (int i = 0; i < attack.getCostBasic(); i++) {
                    this.spriteBatch.draw(this.chip_generic, chip * 25 + 35, 300 - line * 50, 25, 25);
                    if (++chip > 2) {
                        line++;
                        chip = 0;
                    }
                }
                for (int i = 0; i < attack.getCostSpecial(); i++) {
                    if (attack.getCostSpecialType() == TcgeCard.ELEMENT_MEAT) {
                        this.spriteBatch.draw(this.chip_meat, chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_BLOOD) {
                        this.spriteBatch.draw(this.chip_blood, chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_PSYCHO) {
                        this.spriteBatch.draw(this.chip_psycho, chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_GHOST) {
                        this.spriteBatch.draw(this.chip_ghost, chip * 25 + 35, 300 - line * 50, 25, 25);
                    } else if (attack.getCostSpecialType() == TcgeCard.ELEMENT_CYBORG) {
                        this.spriteBatch.draw(this.chip_cyborg, chip * 25 + 35, 300 - line * 50, 25, 25);
                    }
                    if (++chip > 2) {
                        line++;
                        chip = 0;
                    }
                }
                // The next attack's row comes from nextLine alone; the wrapping of chips does not
                // change it.
                line = nextLine + 1;
            }

            l = new Label(this.msg.get("withdraw"), this.whiteFontStyle);
            l.setFontScale(.5f);
            l.setPosition(35, 30);
            l.draw(this.spriteBatch, 1);
            // One generic chip per withdraw point, 30 units apart. Example: 3 gives chips at x 35,
            // 65 and 95.
            for (int i = 0; i < card.withdraw; i++) {
                this.spriteBatch.draw(this.chip_generic, i * 30 + 35, 12, 30, 30);
            }

            l = new Label(this.msg.get("resistence"), this.whiteFontStyle);
            l.setFontScale(.5f);
            l.setPosition(200, 30);
            l.draw(this.spriteBatch, 1);
            // The chip is chosen by the resistance element; an element outside the five listed
            // draws no chip.
            if (card.resistence == TcgeCard.ELEMENT_MEAT) {
                this.spriteBatch.draw(this.chip_meat, 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_BLOOD) {
                this.spriteBatch.draw(this.chip_blood, 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_PSYCHO) {
                this.spriteBatch.draw(this.chip_psycho, 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_GHOST) {
                this.spriteBatch.draw(this.chip_ghost, 200, 12, 30, 30);
            } else if (card.resistence == TcgeCard.ELEMENT_CYBORG) {
                this.spriteBatch.draw(this.chip_cyborg, 200, 12, 30, 30);
            }

            l = new Label(this.msg.get("weakness"), this.whiteFontStyle);
            l.setFontScale(.5f);
            l.setPosition(400, 30);
            l.draw(this.spriteBatch, 1);
            // Same chip choice for the second element field, drawn at x 400.
            if (card.weakness == TcgeCard.ELEMENT_MEAT) {
                this.spriteBatch.draw(this.chip_meat, 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_BLOOD) {
                this.spriteBatch.draw(this.chip_blood, 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_PSYCHO) {
                this.spriteBatch.draw(this.chip_psycho, 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_GHOST) {
                this.spriteBatch.draw(this.chip_ghost, 400, 12, 30, 30);
            } else if (card.weakness == TcgeCard.ELEMENT_CYBORG) {
                this.spriteBatch.draw(this.chip_cyborg, 400, 12, 30, 30);
            }

            this.spriteBatch.end();
            front.end();

            // Flipped for the same frame buffer orientation as the other branches; the art is
            // disposed only after end has drawn it.
            final TextureRegion tr = new TextureRegion(front.getColorBufferTexture(), 0, 0, 600, 800);
            tr.flip(false, true);
            if (str != null) {
                str.dispose();
            }
            this.cards.put("c" + card.id, tr);
            return tr;
        }
    }

    /**
     * Builds a Card3D face on the CPU side. The cached card pixmap is scaled from 650x850 into
     * 550x750 at (0, 50), and the attached card's 800x600 art is scaled into 200x150 at (400,
     * 475). Each call makes a new Texture that is not cached here, so freeing it is up to the
     * caller.
     */
    public TextureRegion getPixmapCardFor(final Card3D c) {

        if (this.pixmapCardCache == null) {
            this.pixmapCardCache = new PixmapCardCache(this);
        }

        final Pixmap b = this.pixmapCardCache.getCardFor(c.tcgeCard);
        final Pixmap pm = new Pixmap(650, 850, Pixmap.Format.RGBA8888);
        // Pixmap coordinates run top-down, so the 50-unit offset leaves a blank band at the top of
        // the 650x850 pixmap.
        pm.drawPixmap(b, 0, 0, 650, 850, 0, 50, 550, 750);

        Pixmap attached = null;
        if (c.attached != null) {

            try {
                // A failure to read the attachment is logged, and the card is drawn without it.
                attached = new Pixmap(new FileHandle(this.getCallback().getFile(c.attached.front)));

            } catch (final Exception e) {
                Gdx.app.log(ZombieWars.TAG, e.getMessage(), e);
            }
            if (attached != null) {
                pm.drawPixmap(attached, 0, 0, 800, 600, 400, 475, 200, 150);
            }

        }

        if (attached != null) {
            attached.dispose();
        }

        final Texture texture = new Texture(pm);
        // The pixmap can be freed once the Texture has been made from it.
        pm.dispose();
        final TextureRegion br = new TextureRegion(texture);
        Gdx.app.log(ZombieWars.TAG, "Finished " + c.tcgeCard.getName("en"));
        return br;
    }

    /**
     * Frees the Card3D's previous frame buffer, if any, and stores a new 650x850 one on it, so the
     * next call frees this one in turn.
     */
    public TextureRegion getCardFor(final Card3D c) {
        if (c.framebuffer != null) {
            c.framebuffer.dispose();
        }
        final FrameBuffer b = new FrameBuffer(Pixmap.Format.RGBA8888, 650, 850, false);
        c.framebuffer = b;
        return this.getCardFor(c, b);
    }

    /**
     * Draws into b: the cached face at (0, 50) scaled to 550x750, the attachment art, the status
     * overlays, remaining hp and one row of loaded energy chips. The face is fetched before
     * b.begin because getCardFor may begin its own frame buffer and batch, and those cannot nest.
     */
    public TextureRegion getCardFor(final Card3D c, final FrameBuffer b) {

        final TextureRegion cardtr = this.getCardFor(c.tcgeCard);
        final TextureRegion tr = new TextureRegion(b.getColorBufferTexture(), 0, 0, 650, 850);
        tr.flip(false, true);
        b.begin();
        // Cleared with alpha 0, so the parts of the buffer that nothing draws on stay transparent.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        this.spriteBatch.begin();

        this.spriteBatch.draw(cardtr, 0.0f, 50, 550, 750);

        Texture attachedT = null;
        if (c.attached != null) {
            try {
                attachedT = new Texture(new FileHandle(this.getCallback().getFile(c.attached.front)));
            } catch (final Exception e) {
                Gdx.app.log(ZombieWars.TAG, e.getMessage(), e);
            }
            if (attachedT != null) {
                // The attachment sits at (400, 475) and reaches x 600, past the face's right edge
                // at 550.
                this.spriteBatch.draw(attachedT, 400, 475, 200, 150);
            }
        }

        if (c.paralyzed) {
            this.spriteBatch.draw(this.para, 0, 430, 550, 370);
        }
        if (c.crazy) {
            this.spriteBatch.draw(this.crazy, 0, 430, 550, 370);
        }
        // Only damaged cards show the splash, at the top right of the face, with hp minus damage:
        // hp 120 and damage 30 show 90.
        if (c.damage > 0) {
            this.spriteBatch.draw(this.splash, 550 - this.splash.getWidth(), 800 - this.splash.getHeight());
            final Label l = new Label(Integer.toString(c.tcgeCard.hp - c.damage), this.whiteFontStyle);
            l.setFontScale(.7f);
            l.setPosition(428, 720);
            l.setWidth(112);
            l.setAlignment(Align.center);
            l.draw(this.spriteBatch, 1);
        }
        // All chips share one row, 80 units apart from x 25, in the order basic, meat, blood,
        // psycho, ghost, cyborg. Example: 3 basic and 2 meat give generic chips at x 25, 105 and
        // 185, then meat at 265 and 345.
        int allcount = 0;
        for (int i = 0; i < c.basicEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_generic, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        for (int i = 0; i < c.meatEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_meat, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        for (int i = 0; i < c.bloodEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_blood, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        for (int i = 0; i < c.psychoEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_psycho, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        for (int i = 0; i < c.ghostEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_ghost, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        for (int i = 0; i < c.cyborgEnergyLoaded; i++) {
            this.spriteBatch.draw(this.chip_cyborg, allcount * 80 + 25, 0, 80, 80);
            allcount++;
        }
        this.spriteBatch.end();
        b.end();
        // Freed only after b.end, once the batch has drawn the queued attachment.
        if (attachedT != null) {
            attachedT.dispose();
        }
        return tr;
    }

    public AssetManager getAssetManager() {

        return this.manager;
    }

    public TcgeCard loadCard(final long cardId) {
        return this.getCallback().loadCard(cardId);
    }

    /**
     * Builds a 600x800 mission card. A null mission gives an empty group. The background and chip
     * follow the mission element. The progress fill image is set as the group's user object, so
     * holders of the group can resize it later.
     */
    public Group buildMissionGroup(final Mission mission) {
        final Group g = new Group();
        g.setSize(600, 800);
        g.setOrigin(300, 400);

        if (mission == null) {
            return g;
        }
        String bgpath;
        if (mission.getMissionElement() == TcgeCard.ELEMENT_MEAT) {
            bgpath = "data/mission_meat.jpg";
        } else {
            if (mission.getMissionElement() == TcgeCard.ELEMENT_BLOOD) {
                bgpath = "data/mission_blood.jpg";
            } else {
                if (mission.getMissionElement() == TcgeCard.ELEMENT_PSYCHO) {
                    bgpath = "data/mission_psycho.jpg";
                } else {
                    if (mission.getMissionElement() == TcgeCard.ELEMENT_GHOST) {
                        bgpath = "data/mission_ghost.jpg";
                    } else {
                        if (mission.getMissionElement() == TcgeCard.ELEMENT_CYBORG) {
                            bgpath = "data/mission_cyborg.jpg";
                        } else {
                            bgpath = "data/mission_none.jpg";
                        }
                    }
                }
            }
        }
        // The background textures are fetched by path and were queued in create; the mission
        // element picks which one.
        final Image bg = new Image(this.manager.get(bgpath, Texture.class));
        bg.setSize(600, 800);
        g.addActor(bg);

        Label label = null;
        Label.LabelStyle ls = this.whiteFontStyle;

        // Every type other than the three PvP types gets the PvE heading.
        if (mission.getMissionType() != Mission.MISSION_PVPDEALDMG
                && mission.getMissionType() != Mission.MISSION_PVPKILLENEMY
                && mission.getMissionType() != Mission.MISSION_PVPUPGRADE) {
            label = new Label(this.msg.get("pvemission"), ls);
        } else {
            label = new Label(this.msg.get("pvpmission"), ls);
        }

        label.setFontScale(.75f);
        label.setWidth(540);
        label.setAlignment(Align.center);
        label.setPosition(30, 800 - 80);
        g.addActor(label);

        if (mission.getMissionType() == Mission.MISSION_PVPUPGRADE
                || mission.getMissionType() == Mission.MISSION_PVEUPGRADE) {
            label = new Label(this.msg.get("missionupgrade"), ls);
        } else {
            if (mission.getMissionType() == Mission.MISSION_PVPDEALDMG
                    || mission.getMissionType() == Mission.MISSION_PVEDEALDMG) {
                label = new Label(this.msg.get("missiondamage"), ls);
            } else {
                if (mission.getMissionType() == Mission.MISSION_PVEKILLENEMY
                        || mission.getMissionType() == Mission.MISSION_PVPKILLENEMY) {
                    label = new Label(this.msg.get("missionkill"), ls);
                }
            }
        }
        label.setFontScale(.75f);
        label.setWidth(540);
        label.setAlignment(Align.center);
        label.setPosition(30, 800 - 130);
        g.addActor(label);

        // The amount label is added only after the element branch below has chosen its height: 550
        // for no element, 350 when a specific chip is shown.
        label = new Label(Integer.toString(mission.getMissionAmount()), this.redPlasmaFont);
        label.setFontScale(2);
        label.setWidth(540);
        label.setAlignment(Align.center);
        label.setPosition(30, 800 - 250);

        // With no element, an any-unit line goes at y 400. Otherwise a specific-unit line goes at
        // y 580 and the element chip is centred at y 300.
        if (mission.getMissionElement() == TcgeCard.ELEMENT_NONE) {
            final Label anytype = new Label(this.msg.get("anyunittype"), ls);
            anytype.setWidth(540);
            anytype.setAlignment(Align.center);
            anytype.setPosition(30, 800 - 400);
            g.addActor(anytype);

        } else {
            final Label spectype = new Label(this.msg.get("specunittype"), ls);
            spectype.setWidth(540);
            spectype.setAlignment(Align.center);
            spectype.setPosition(30, 800 - 220);
            g.addActor(spectype);

            if (mission.getMissionElement() == TcgeCard.ELEMENT_MEAT) {
                final Image ico = new Image(this.chip_meat);
                ico.setPosition((600.0f / 2.0f) - (ico.getWidth() / 2.0f), 800.0f - 500.0f);
                g.addActor(ico);
            } else {
                if (mission.getMissionElement() == TcgeCard.ELEMENT_BLOOD) {
                    final Image ico = new Image(this.chip_blood);
                    ico.setPosition((600.0f / 2.0f) - (ico.getWidth() / 2.0f), 800.0f - 500.0f);
                    g.addActor(ico);
                } else {
                    if (mission.getMissionElement() == TcgeCard.ELEMENT_PSYCHO) {
                        final Image ico = new Image(this.chip_psycho);
                        ico.setPosition((600.0f / 2.0f) - (ico.getWidth() / 2.0f), 800.0f - 500.0f);
                        g.addActor(ico);
                    } else {
                        if (mission.getMissionElement() == TcgeCard.ELEMENT_GHOST) {
                            final Image ico = new Image(this.chip_ghost);
                            ico.setPosition((600.0f / 2.0f) - (ico.getWidth() / 2.0f), 800.0f - 500.0f);
                            g.addActor(ico);
                        } else {
                            if (mission.getMissionElement() == TcgeCard.ELEMENT_CYBORG) {
                                final Image ico = new Image(this.chip_cyborg);
                                ico.setPosition((600.0f / 2.0f) - (ico.getWidth() / 2.0f), 800.0f - 500.0f);
                                g.addActor(ico);
                            }
                        }
                    }
                }

            }

            label.setPosition(30, 800 - 450);
        }

        g.addActor(label);

        final Group progress = new Group();
        progress.setWidth(480);
        progress.setHeight(64);
        progress.setOrigin(480 / 2, 64 / 2);

        final Image progback = new Image(this.progback);
        progback.setWidth(480);
        progback.setHeight(64);
        progress.addActor(progback);

        final Image fill = new Image(this.progfont);
        // The fill width is done over amount times 460, inside the 10-unit glass border. Example:
        // 3 of 10 done gives 138.
        fill.setWidth((float) mission.getDone() / (float) mission.getMissionAmount() * 460.0f);
        fill.setHeight(64 - 20);
        fill.setPosition(10, 10);

        progress.addActor(fill);
        progress.setPosition(300 - progress.getWidth() / 2.0f, 800 - 600f);
        g.addActor(progress);

        g.setUserObject(fill);

        label = new Label(this.msg.get("reward"), ls);
        label.setPosition(30 * 2, 800 - 700);
        label.setFontScale(.75f);
        g.addActor(label);

        // An xp reward takes priority. Coins are shown only when xp is 0 and the reward is coins.
        if (mission.getXp() > 0) {
            final Image xpimg = new Image(this.xp);
            xpimg.setPosition(120 * 2, 800 - 770);
            g.addActor(xpimg);

            final Label xpa = new Label(Integer.toString(mission.getXp()), this.goldFontStyle);
            xpa.setPosition(400, 800 - 730);
            g.addActor(xpa);
        } else {
            if (mission.getRewardType() == Mission.MISSIONREWARD_COIN) {
                // The coin animation steps through the coin atlas regions at 0.05 seconds per
                // frame, drawn at half scale.
                final Animation anim = new Animation(0.05f, this.coinAtlas.getRegions());

                final AnimatedImage xpimg = new AnimatedImage(anim);
                xpimg.setScale(.5f);
                xpimg.setPosition(120 * 2 + 40, 800 - 735);
                g.addActor(xpimg);

                final Label coina = new Label(Integer.toString(mission.getRewardAmount()), this.goldFontStyle);
                coina.setPosition(400, 800 - 740);
                g.addActor(coina);
            }
        }
        return g;
    }

    /**
     * Returns null for an id that setMissions has not supplied.
     */
    public Mission loadMission(final long missionId) {
        return this.mission.get(missionId);
    }

    public void setPremium(final boolean premium) {
        this.premium = premium;
    }

    public boolean isPremium() {
        return this.premium;
    }

    public List<InventoryPack> getInventory() {
        return this.inventory;
    }

    /**
     * Stores the shop and refreshes the menu on the render thread.
     */
    public void setShop(final Map<String, List<ShopItem>> shop) {
        this.shop = shop;
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.getMenuScreen().updateShop();
            }
        });
    }

    public Map<String, List<ShopItem>> getShop() {
        return this.shop;
    }

    public void updateShop() {
    }

    /**
     * Replaces the inventory list and posts a menu refresh, as setShop does.
     */
    public void setInventory(final List<InventoryPack> inventory) {
        this.inventory = inventory;
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.getMenuScreen().updateInventory();
            }
        });
    }

    public Pack loadPack(final long packId) {
        return this.getCallback().loadPack(packId);
    }

    public int getCoins() {
        return this.coins;
    }

    public void addCoins(final int value) {
    }

    /**
     * Posted so the menu's stage is only touched on the render thread.
     */
    public void showOpenedPack(final List<TcgeCard> list) {
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                ZombieWars.this.getMenuScreen().showOpenedPack(list);
            }
        });

    }

    /**
     * A null deck only clears visibleDeck and stays on the current screen.
     */
    public void openDeck(final Deck d) {
        this.visibleDeck = d;
        if (d != null) {
            this.fadeThenEnd((StagedScreen) this.getScreen(), "deck");
        }
    }

    /**
     * Rewards arriving while another screen is shown are dropped.
     */
    public void setRewards(final BattleRewards rewards) {
        if (this.getScreen() instanceof BattleScreen) {
            ((BattleScreen) this.getScreen()).rewards = rewards;
        }
    }

    /**
     * Leaves any PvP game, fades to the menu, shows an ad for non-premium players, and records the
     * active hero's id with the callback. It does not call saveState.
     */
    public void battle2menu() {
        this.leavePvp();
        this.fadeThenEnd((StagedScreen) this.getScreen(), "menu");
        if (!this.premium) {
            this.getCallback().showAd();
        }
        this.getCallback().setLastHero(this.getActiveHero().id);
    }

    public Deck getVisibleDeck() {

        return this.visibleDeck;
    }

    /**
     * The processor is kept even with no active hero; a later selectHero then uses it to open PvP
     * selection.
     */
    public void startPvp(final MessageProcessor processor) {
        if (this.getActiveHero() != null) {
            this.fadeThenEnd((StagedScreen) this.getScreen(), "pvpselect");
        }
        this.processor = processor;
    }

    /**
     * Leaves any PvP game and drops its processor, so that a later hero pick starts no PvP.
     */
    public void leavePvp() {
        if (this.getProcessor() != null) {
            this.getProcessor().leaveGame();
            this.processor = null;
        }
    }

    public MessageProcessor getProcessor() {

        return this.processor;
    }

    /**
     * A HeroIntroduction becomes the current opponent: its rare cards are saved through the
     * callback, and the select screen is updated if it exists. Any other message goes to the PvP
     * screen, or is logged and dropped when that screen has not been built yet.
     */
    public void receivePvpMessage(final PvpMessage msg) {
        final PvpScreen ps = (PvpScreen) this.screenCache.get("pvp");
        if (msg instanceof HeroIntroduction) {

            if (doDebug) {
                Gdx.app.log(TAG, "Hi: " + msg.toString());
            }
            this.pvpOpponent = msg;
            for (final TcgeCard tc : ((HeroIntroduction) this.pvpOpponent).getRares()) {
                this.getCallback().saveCard(tc);
            }
            if (this.screenCache.containsKey("pvpselect")) {
                ((PvpSelectScreen) this.screenCache.get("pvpselect")).updateOpponent();
            }
        } else {
            if (ps != null) {
                ps.receiveMessage(msg);
            } else {
                Gdx.app.log(TAG, "Received message too early: " + msg.toString());
            }
        }
    }

    /**
     * The deck is stored before the fade, so the PvP screen can read it when it starts.
     */
    public void startPvpScreen(final Deck deck) {
        this.pvpDeck = deck;
        this.fadeThenEnd((StagedScreen) this.getScreen(), "pvp");
    }

    public Deck getPvpDeck() {

        return this.pvpDeck;
    }

    public HeroIntroduction getPvpOpponent() {
        return (HeroIntroduction) this.pvpOpponent;
    }

    /**
     * While the active hero has no decks, it retries every 5 seconds through the libGDX Timer;
     * once decks exist, it asks the callback to sync the player.
     */
    public void refreshDecks() {
        if (this.getActiveDecks() == null || this.getActiveDecks().size() <= 0) {
            if (doDebug) {
                Gdx.app.log(TAG,
                        "Received refreshDecks but decks not yet loaded");
            }
            Timer.instance().scheduleTask(new Timer.Task() {

                @Override
                public void run() {
                    ZombieWars.this.refreshDecks();
                }
            }, 5);
            return;
        }
        this.getCallback().syncPlayer();
    }

    /**
     * Runs on the render thread; a match that this player has left already (no processor) is
     * done. Once the game has started, the PvP screen is told; before that, the selection screen is
     * told.
     */
    public void opponentLeft() {
        Gdx.app.postRunnable(new Runnable() {

            @Override
            public void run() {
                if (ZombieWars.this.getProcessor() == null) {
                    return;
                }
                if (ZombieWars.this.getProcessor().isStarted()) {

                    if (ZombieWars.this.screenCache.containsKey("pvp")) {
                        ((PvpScreen) ZombieWars.this.screenCache.get("pvp")).opponentLeft();
                    }
                } else {
                    if (ZombieWars.this.getScreen() == ZombieWars.this.screenCache.get("pvpselect")) {
                        ((PvpSelectScreen) ZombieWars.this.screenCache.get("pvpselect")).opponentLeft();
                    } else {
                        // The match's select screen is still on its way: the leave waits for it.
                        ZombieWars.this.opponentLeft();
                    }
                }
            }
        });

    }

    public void startHelp() {
        this.fadeThenEnd((StagedScreen) this.getScreen(), "help");
    }

    /**
     * The card is stored before the fade so the trainer screen finds it when it starts.
     */
    public void openCardTrainer(final TcgeCard card) {
        this.openedCard = card;
        this.fadeThenEnd((StagedScreen) this.getScreen(), "trainer");
    }

    public void setOpenedCard(final TcgeCard openedCard) {
        this.openedCard = openedCard;

    }

    /**
     * The sync is requested at once, while the fade back to the menu is still running.
     */
    public void backToMenuAndRefresh() {
        this.fadeThenEnd((StagedScreen) this.getScreen(), "menu");
        this.getCallback().syncPlayer();
    }

    public TcgeCard getOpenedCard() {
        return this.openedCard;
    }

    /**
     * Frees the frame buffer texture of a hero-type face and drops it, so the next getCardFor
     * redraws it. Faces cached under other keys are left alone.
     */
    public void uncache(final TcgeCard card) {
        if (this.cards.containsKey("c" + card.id)) {
            this.cards.get("c" + card.id).getTexture().dispose();
            this.cards.remove("c" + card.id);
        }
    }

    /**
     * Swaps the updated card object into every matching DeckCard of the active hero, both in the
     * card list and in each deck, matched by id, and makes it the opened card.
     */
    public void refreshCard(final TcgeCard c) {
        for (final DeckCard dc : this.getActiveCards()) {
            if (dc.card.id == c.id) {
                dc.card = c;
            }
        }
        for (final Deck d : this.getActiveDecks()) {
            for (final DeckCard dc : d.cards.values()) {
                if (dc.card.id == c.id) {
                    dc.card = c;
                }
            }
        }
        this.openedCard = c;
    }

    public boolean isDebug() {
        return doDebug;
    }

}
