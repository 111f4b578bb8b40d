/*
 * Holds the app-wide Volley request queue, the image loader and in-memory card, deck and pack
 * maps, and wraps each server call as a tagged request added to that single queue. onCreate must
 * run first: it sets the singleton and builds the disk-cached queue and the image loader that
 * every other method uses. Most methods only forward a NetworkResponse callback, while syncPlayer,
 * loadMissions, loadCampaigns, openItem and claimReward parse the reply themselves and push the
 * results into ZombieWars.instance. Card lookups by id succeed only for cards stored earlier with
 * saveCard, so parsing decks and opened items depends on card data saved before.
 */
package de.belrivex.zombiewars;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import de.belrivex.zombiewars.dialogs.InfoDialog;
import de.belrivex.zombiewars.network.AcceptMissionRequest;
import de.belrivex.zombiewars.network.BitmapLruCache;
import de.belrivex.zombiewars.network.ClaimReward;
import de.belrivex.zombiewars.network.ContentRequest;
import de.belrivex.zombiewars.network.CreateHeroRequest;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.FacebookLoginRequest;
import de.belrivex.zombiewars.network.ListCampaignsRequest;
import de.belrivex.zombiewars.network.ListMissionsRequest;
import de.belrivex.zombiewars.network.LoadCampaignRequest;
import de.belrivex.zombiewars.network.LoadInventoryRequest;
import de.belrivex.zombiewars.network.LoginRequest;
import de.belrivex.zombiewars.network.MyRequestQueue;
import de.belrivex.zombiewars.network.NetworkResponse;
import de.belrivex.zombiewars.network.PickMissionRequest;
import de.belrivex.zombiewars.network.PingRequest;
import de.belrivex.zombiewars.network.PlayCampaignRequest;
import de.belrivex.zombiewars.network.PlayPvpRequest;
import de.belrivex.zombiewars.network.RankingRequest;
import de.belrivex.zombiewars.network.RegisterRequest;
import de.belrivex.zombiewars.network.SaveDeckRequest;
import de.belrivex.zombiewars.network.SendGcmTokenRequest;
import de.belrivex.zombiewars.network.SendJsonRequest;
import de.belrivex.zombiewars.network.ShopBuyRequest;
import de.belrivex.zombiewars.network.ShopListRequest;
import de.belrivex.zombiewars.network.ShowWarningErrorListener;
import de.belrivex.zombiewars.network.SyncPlayerRequest;
import de.belrivex.zombiewars.network.UpgradeCardAttackRequest;
import de.belrivex.zombiewars.network.UpgradeCardRequest;
import de.belrivex.zombiewars.network.UpgradeDeckRequest;
import de.belrivex.zombiewars.network.UseItemRequest;
import de.belrivex.zombiewars.pojo.Campaign;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.pojo.Hero;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.util.BitmapSaver;
import de.belrivex.zombiewars.util.BitmapString;
import de.belrivex.zombiewars.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central Class for network connection and data management
 *
 */
public class ZombieWarsApplication extends MultiDexApplication implements Response.ErrorListener {
    /**
     * Size cap for the Volley disk cache: 25 * 1024 * 1024 = 26,214,400 bytes.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;
    public static final String TAG = "ZombieWars";
    /**
     * Base address that cacheImage puts in front of "img/" and the image name; the
     * zombiewars.endpoint system property overrides the built-in default.
     */
    public static final String ENDPOINT = System.getProperty("zombiewars.endpoint", "http://www.cardgame-server.example/tcge/");
    private static final String DEFAULT_CACHE_DIR = "zombiewars";
    private static final String DEFAULT_IMAGE_DIR = "cards";
    public int server = 25;
    /**
     * In-memory card store keyed by card id. saveCard overwrites an entry with the same id, and
     * loadCard returns null for ids never saved. parseDeck and syncPlayer depend on this map when
     * they resolve card ids.
     */
    protected Map<Long, TcgeCard> cards = new HashMap<Long, TcgeCard>();

    /**
     * Deck and pack stores keyed by id, written only by saveDeck(Deck) and savePack and read by
     * loadDeck and loadPack.
     */
    protected Map<Long, Deck> decks = new HashMap<Long, Deck>();
    protected Map<Long, Pack> packs = new HashMap<Long, Pack>();

    /**
     * Static fields set as a side effect of newRequestQueue, so they stay null until onCreate has
     * run; getFile builds every cached image path on imageDir.
     */
    private static DiskBasedCache diskBasedCache;
    private static File imageDir;

    /**
     * Builds and starts the queue that all requests go through. It picks a cache root, creates a
     * Volley response cache directory and an image directory under it, and joins a disk cache to a
     * HurlStack-based network.
     */
    private static MyRequestQueue newRequestQueue(Context context) {

        File rootCache = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal app
        // cache serves as the root instead.
        if (rootCache == null) {
            Log.w(TAG, "Can't find External Cache Dir, "
                    + "switching to application specific cache directory");
            rootCache = context.getCacheDir();
        }

        File cacheDir = new File(rootCache, DEFAULT_CACHE_DIR);
        // mkdirs returns false when the directory already exists; the result is ignored because
        // only the directory's presence matters.
        cacheDir.mkdirs();
        imageDir = new File(rootCache, DEFAULT_IMAGE_DIR);
        imageDir.mkdirs();
        HttpStack stack = new HurlStack();
        BasicNetwork network = new BasicNetwork(stack);
        diskBasedCache = new DiskBasedCache(cacheDir, DEFAULT_DISK_USAGE_BYTES);
        MyRequestQueue queue = new MyRequestQueue(diskBasedCache, network);
        // The queue is started before it is returned, so requests added right after onCreate are
        // dispatched without another step.
        queue.start();

        return queue;
    }



    /**
     * @see #getInstance()
     */
    private static ZombieWarsApplication mInstance;

    /**
     * Volley queue object
     */
    private MyRequestQueue mRequestQueue;

    /**
     * Returns a singleton instance
     *
     * @return ZombieWarsApplication
     */
    public static synchronized ZombieWarsApplication getInstance() {
        // Returns null until onCreate has assigned the instance.
        return mInstance;
    }

    public MyRequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Every request gets the same tag so that cancel() can drop all of them at once; requests put
     * straight on getRequestQueue() skip the tag and cancel() does not reach them.
     */
    public <T> void add(Request<T> request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    /**
     * Cancels every pending request that was added through add().
     */
    public void cancel() {
        mRequestQueue.cancelAll(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is published before the queue is built, and the queue is built before the
        // ImageLoader because the loader needs it as its transport.
        mInstance = this;
        mRequestQueue = newRequestQueue(getApplicationContext());
        BitmapLruCache bitmapCache = new BitmapLruCache();
        mImageLoader = new ImageLoader(mRequestQueue, bitmapCache);
    }

    /**
     * The password is never sent as entered. It is hashed together with the current millisecond
     * timestamp, and the same timestamp string is sent with the digest. For example, timestamp
     * "1000" and password "pw" hash the string "1000pw", so two logins with one password send
     * different digests.
     */
    public void login(String username, String password, NetworkResponse nr) {
        Long timestamp = System.currentTimeMillis();
        String hashedpw = MD5Util.createMD5(timestamp.toString() + password);

        add(new LoginRequest(username, timestamp.toString(), hashedpw, nr));
    }

    /**
     * Fallback error handler for requests that use this application as their listener: it logs the
     * Volley error and shows a short "Network error" toast.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.w(TAG, volleyError.getMessage(), volleyError);
        Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
    }

    public void register(String username, String password, NetworkResponse nr) {
        add(new RegisterRequest(username, password, nr));
    }

    /**
     * Fetches the player state and copies it into ZombieWars.instance: coins, server time, premium
     * flag, heroes with their decks and cards, and then achievements, events and scores. One outer
     * try covers the whole parse, so any exception stops at that point, skips updateAfterSync and
     * is only logged.
     */
    public void syncPlayer(final Runnable callback) {
        if (ZombieWars.doDebug) Log.i(TAG, "Synchronizing Player Data");
        add(new SyncPlayerRequest(new NetworkResponse() {

            @Override
            public void onResponse(CustomJsonRequest response) {
                try {
                    if (ZombieWars.doDebug) Log.i(TAG, "PlayerData:" + response.response.toString());
                    // Missing fields fall back to defaults: coins 0, and the server time falls
                    // back to the local clock.
                    ZombieWars.instance.setCoins(response.response.optInt("c", 0));
                    ZombieWars.instance.setTime(response.response.optLong("timestamp", System.currentTimeMillis()));
                    // "pr" is an expiry time compared with the server time just stored. For
                    // example, pr 2000 against timestamp 1500 gives premium true, and a missing pr
                    // (0) always gives false.
                    ZombieWars.instance.setPremium(response.response.optLong("pr", 0) > ZombieWars.instance.getTime());
                    // Heroes, decks and cards are replaced only when the reply has "heroes";
                    // otherwise the earlier lists in ZombieWars.instance stay as they are.
                    if (response.response.has("heroes")) {
                        List<Hero> heroes = new LinkedList<Hero>();
                        JSONArray heroData = response.response.getJSONObject("heroes").getJSONArray("data");

                        for (int i = 0; i < heroData.length(); i++) {
                            JSONObject heroRaw = heroData.getJSONObject(i);
                            Hero hero = new Hero();
                            hero.id = heroRaw.getLong("id");
                            hero.level = heroRaw.getInt("l");
                            hero.name = heroRaw.getString("name");
                            hero.portrait = heroRaw.getInt("p");
                            hero.nextMission = heroRaw.optLong("nm",0);
                            hero.upgradePoints = heroRaw.optInt("up",0);
                            // A portrait below 1, including 0 or a negative value from the server,
                            // is raised to 1.
                            if (hero.portrait < 1)
                                hero.portrait = 1;

                            hero.xp = heroRaw.optInt("xp", 0);
                            heroes.add(hero);

                            /**
                             * Assign Decks to heroes
                             */
                            List<Deck> playerDecks = new LinkedList<Deck>();
                            // A hero without "decks" still gets setDecks with an empty list, which
                            // clears any decks it had before. The same holds for "cards" below.
                            if (heroRaw.has("decks")) {
                                JSONArray decks = heroRaw.getJSONArray("decks");
                                for (int j = 0; j < decks.length(); j++) {
                                    Deck deck = parseDeck(decks.getJSONObject(j));
                                    // parseDeck does not know the owner, so the hero id is set
                                    // here after parsing.
                                    deck.hero = hero.id;
                                    playerDecks.add(deck);
                                }
                            }
                            ZombieWars.instance.setDecks(hero, playerDecks);

                            /**
                             * Assign Cards<->Hero
                             */

                            List<DeckCard> playerCards = new LinkedList<DeckCard>();
                            if (heroRaw.has("cards")) {
                                JSONArray cards = heroRaw.getJSONArray("cards");
                                for (int j = 0; j < cards.length(); j++) {
                                    JSONObject cr = cards.getJSONObject(j);
                                    DeckCard deckCard = new DeckCard();
                                    deckCard.amount = cr.getInt("a");
                                    // A card may arrive inline under "ca". It is parsed and saved
                                    // before the lookup below, so a card sent inline under the
                                    // same id is found by loadCard.
                                    if (cr.has("ca")) {
                                        TcgeCard newCard = AndroidLauncher.parseCard(cr.getJSONObject("ca"));
                                        saveCard(newCard);
                                        // The image download starts only when the card names a
                                        // front image.
                                        if (newCard.front != null && !"".equals(newCard.front))
                                            cacheImage(newCard.front);
                                    }
                                    // Without an inline card, the id must already be in the card
                                    // map; otherwise deckCard.card is null.
                                    deckCard.card = loadCard(cr.getLong("c"));
                                    playerCards.add(deckCard);
                                }
                            }
                            ZombieWars.instance.setCards(hero, playerCards);
                        }
                        ZombieWars.instance.setHeroes(heroes);
                    }

                    // Achievements, events and scores each have their own try, so a broken list
                    // there is dropped quietly and the sync goes on. They are forwarded only while
                    // AndroidLauncher.instance exists.
                    if (response.response.has("ga")) {
                        try {
                            JSONArray ja = response.response.getJSONArray("ga");
                            List<String> achievements = new LinkedList<>();
                            for (int i = 0; i < ja.length(); i++) {
                                achievements.add(ja.getString(i));
                            }
                            if (AndroidLauncher.instance != null)
                                AndroidLauncher.instance.submitAchievements(achievements);
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                    if (response.response.has("ge")) {
                        // This getJSONArray sits outside the inner try, so a "ge" value that is
                        // not an array throws into the outer catch, and updateAfterSync is then
                        // skipped.
                        JSONArray ja = response.response.getJSONArray("ge");
                        try {
                            Map<String, Long> mapEvents = new HashMap<>();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject oEvent = ja.getJSONObject(i);
                                mapEvents.put(oEvent.getString("id"), oEvent.getLong("v"));
                            }
                            if (AndroidLauncher.instance != null)
                                AndroidLauncher.instance.submitEvents(mapEvents);
                        } catch (Exception ex) {
                            //ignore
                        }

                    }
                    if (response.response.has("gs")) {
                        try {
                            JSONArray ja = response.response.getJSONArray("gs");
                            Map<String, Long> scores = new HashMap<>();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject oScore = ja.getJSONObject(i);
                                scores.put(oScore.getString("id"), oScore.getLong("v"));
                            }
                            if (AndroidLauncher.instance != null)
                                AndroidLauncher.instance.submitScores(scores);
                        } catch (Exception ex) {
                            //ignore
                        }

                    }

                    // Reached only when no parse step threw.
                    ZombieWars.instance.updateAfterSync();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                // The callback runs after the parse whether it succeeded or failed, so callers are
                // always continued once a reply arrives.
                if (callback != null) callback.run();
            }
        }));
    }

    /**
     * Builds a Deck from its JSON. id, "l", name and "cards" are required and throw JSONException
     * when missing, while the three flags default to false.
     */
    public Deck parseDeck(JSONObject json) throws JSONException {
        Deck deck = new Deck();
        deck.id = json.getLong("id");
        deck.layout = json.getInt("l");
        deck.name = json.getString("name");
        deck.basic = json.optBoolean("b", false);
        deck.custom = json.optBoolean("c", false);
        deck.active = json.optBoolean("a", false);

        JSONArray cardArray = json.getJSONArray("cards");
        for (int i = 0; i < cardArray.length(); i++) {
            DeckCard deckCard = parseDeckCard(cardArray.getJSONObject(i));
            // Card entries whose id is not in the card map are dropped, so a deck parsed before
            // its cards were saved comes out shorter.
            if (deckCard != null && deckCard.card != null) {
                deck.addCard(deckCard);
            }
        }
        return deck;
    }

    /**
     * Builds a Pack with one name and description per language entry in "tx", keyed by the
     * language code under "l". A later entry with the same code is passed again to setName and
     * setDesc.
     */
    public Pack parsePack(JSONObject json) throws JSONException {
        Pack pack = new Pack();
        pack.id = json.getLong("id");
        pack.image = json.getString("i");
        JSONArray translations = json.getJSONArray("tx");
        for (int i = 0; i < translations.length(); i++) {
            JSONObject j = translations.getJSONObject(i);
            pack.setName(j.getString("l"), j.getString("n"));
            pack.setDesc(j.getString("l"), j.getString("d"));
        }
        return pack;
    }

    /**
     * Never returns null, but card is null when the id under "c" was never saved.
     */
    private DeckCard parseDeckCard(JSONObject json) throws JSONException {
        DeckCard deckCard = new DeckCard();
        deckCard.id = json.getLong("id");
        deckCard.card = loadCard(json.getLong("c"));
        return deckCard;
    }

    /**
     * Requests content with the fixed argument "0" and leaves the reply to the caller's
     * NetworkResponse.
     */
    public void syncContent(AndroidLauncher androidLauncher, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Synchronizing Content");
        add(new ContentRequest(androidLauncher, "0", nr));
    }

    private long lastHero;

    public long getLastHero() {
        return lastHero;
    }

    /**
     * Setting the last hero also reloads missions and campaigns for whichever hero ZombieWars
     * reports as active; nothing is reloaded when there is none.
     */
    public void setLastHero(long lastHero) {
        this.lastHero = lastHero;
        if (ZombieWars.instance.getActiveHero() != null) {
            loadMissions(ZombieWars.instance.getActiveHero());
            loadCampaigns(ZombieWars.instance.getActiveHero());
        }
    }

    private ImageLoader mImageLoader;

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void createHero(String name, Integer portrait, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Creating hero " + name + "," + portrait);
        add(new CreateHeroRequest(name, portrait, nr));
    }

    /**
     * Stores or replaces the card under its id, so loadCard and the deck parsers can find it
     * later.
     */
    public void saveCard(TcgeCard card) {
        cards.put(card.id, card);
    }

    public TcgeCard loadCard(long id) {
        return cards.get(id);
    }

    public void saveDeck(Deck deck) {
        decks.put(deck.id, deck);
    }

    /**
     * Forwards the launcher and hero id to the server request; the caller's NetworkResponse
     * handles the result.
     */
    public void pickMission(AndroidLauncher androidLauncher, Hero hero, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Picking new Mission");
        add(new PickMissionRequest(androidLauncher, hero.id, nr));
    }

    public void acceptMission(Hero hero, Mission mission, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Accepting Mission");
        add(new AcceptMissionRequest(hero.id, mission.getId(), nr));
    }

    /**
     * Replaces the mission list for ZombieWars.instance. A reply without "data" gives an empty
     * list, which clears the missions, and an entry that fails to parse is skipped without
     * stopping the rest.
     */
    public void loadMissions(Hero hero) {
        if (ZombieWars.doDebug) Log.i(TAG, "Loading active Missions");
        add(new ListMissionsRequest(hero.id, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                List<Mission> missions = new LinkedList<Mission>();
                JSONArray arr = response.response.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            missions.add(parseMission(arr.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ZombieWars.instance.setMissions(missions);
            }
        }));
    }

    /**
     * Only "done" is optional (default 0); every other field is required, so a missing key throws
     * and loadMissions skips that mission.
     */
    public Mission parseMission(JSONObject m) throws JSONException {
        Mission mission = new Mission();
        mission.setDone(m.optInt("done",0));
        mission.setId(m.getLong("id"));
        mission.setMinLevel(m.getInt("min"));
        mission.setMaxLevel(m.getInt("max"));
        mission.setXp(m.getInt("xp"));
        mission.setMissionElement(m.getInt("e"));
        mission.setMissionAmount(m.getInt("a"));
        mission.setMissionType(m.getInt("t"));
        mission.setRewardType(m.getInt("rt"));
        mission.setRewardAmount(m.getInt("ra"));
        return mission;
    }

    /**
     * Load campaigns
     * @param hero
     */
    public void loadCampaigns(Hero hero) {
        // Replaces the campaign list for ZombieWars.instance. A reply without "data" clears it,
        // and each campaign is parsed in its own try, so one bad entry drops only that campaign.
        if (ZombieWars.doDebug) Log.i(TAG, "Loading active Campaigns");
        add(new ListCampaignsRequest(hero.id, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                if (ZombieWars.doDebug) Log.i(TAG,"CampaignResult: "+response.response.toString());
                List<Campaign> campaigns = new LinkedList<Campaign>();
                JSONArray arr = response.response.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject jCam = arr.getJSONObject(i);
                            Campaign c = new Campaign();
                            c.id = jCam.getLong("id");
                            c.min = jCam.getInt("min");
                            c.max = jCam.getInt("max");
                            // "i" defaults to an empty string and "last" to 0; "tx" below is
                            // required, so a campaign without texts is skipped.
                            c.image = jCam.optString("i");
                            c.last = jCam.optLong("last",0);
                            JSONArray multiText = jCam.getJSONArray("tx");
                            for (int j = 0; j < multiText.length(); j++) {
                                JSONObject multiTextElement = multiText.getJSONObject(j);
                                c.setName(multiTextElement.getString("l"), multiTextElement.getString("n"));
                                c.setDesc(multiTextElement.getString("l"), multiTextElement.getString("d"));
                            }
                            campaigns.add(c);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Called even when nothing parsed, so an empty or failed reply leaves an empty
                // list.
                ZombieWars.instance.setCampaigns(campaigns);
            }
        }));
    }

    public void loadCampaign(Campaign campaign, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Loading Campaign");
        add(new LoadCampaignRequest(campaign.id, nr));
    }

    /**
     * Maps an image name to its path in the image directory; this path is what cacheImage checks
     * before downloading.
     */
    public File getFile(String front) {
        return new File(imageDir, front);
    }

    /** The images already asked for a second time since the start. */
    private final Set<String> retried = new HashSet<String>();

    /**
     * Downloads a card image once and hands it to BitmapSaver under its name. Nothing happens when
     * a non-empty file already exists. A call from a background thread is moved to the UI thread,
     * because Volley's ImageLoader.get must be called on the main thread. A failed or too small
     * image is retried at most once per name while the process lives, tracked in retried.
     */
    public void cacheImage(final String front) {
        File cachedImage = getFile(front);
        // A zero-length file counts as missing, so an interrupted earlier save is downloaded
        // again.
        if (cachedImage.exists() && cachedImage.length() > 0) return;
        String url = ENDPOINT + "img/" + front;
        // This re-posts through AndroidLauncher.instance, so the launcher must exist when a
        // background thread calls this method.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            AndroidLauncher.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cacheImage(front);
                }
            });
            return;
        }

        mImageLoader.get(url, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (ZombieWars.doDebug) Log.i(TAG, "Successfully cached " + front);
                File cachedImage = getFile(front);
                try {
                    // Volley's ImageLoader calls onResponse right away with a null bitmap when the
                    // image is not in memory, then again once it loads. The first call is ignored
                    // here, so the success log above can appear twice.
                    if (response.getBitmap() == null) {
                        if (ZombieWars.doDebug) Log.i(TAG, "Waiting for " + front);
                        return;
                    }

                    // A bitmap narrower than 10 pixels is treated as a failed image: the catch
                    // below deletes any file with that name and retries.
                    if (response.getBitmap().getWidth() < 10)
                        throw new Exception("Image error for " + front);

                    // The bitmap and its file name go to BitmapSaver together, so the file appears
                    // under the same name that getFile and the exists check use.
                    new BitmapSaver().execute(new BitmapString(response.getBitmap(), front));


                } catch (Exception ex) {
                    Log.w(TAG, ex.getMessage(), ex);
                    try {
                        cachedImage.delete();
                    } catch (Exception e) {

                    }
                    // retried.add returns true only the first time a name is added, so each image
                    // gets at most one immediate second try.
                    if (retried.add(front)) cacheImage(front);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (ZombieWars.doDebug)
                    Log.w(TAG, "Error caching " + front + ":" + volleyError.getMessage());
                // Asked again once at once; after that, the next sync asks again.
                if (retried.add(front)) cacheImage(front);
            }
        });
    }

    /**
     * Sends the purchase data string as given and logs it in debug mode.
     */
    public void sendPurchase(String data, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Sending " + data);
        add(new SendJsonRequest(data, nr));
    }

    public void shopList(NetworkResponse nr) {
        add(new ShopListRequest(nr));
    }

    /**
     * Forwards hero, item and amount to the shop request unchanged; buyItem uses it with an amount
     * of 1.
     */
    public void shopBuy(Long hero, Long item, Integer amount, NetworkResponse networkResponse) {
        add(new ShopBuyRequest(hero, item, amount, networkResponse));
    }

    public void loadInventory(Hero hero, NetworkResponse networkResponse) {
        add(new LoadInventoryRequest(hero.id, networkResponse));
    }

    public void requestRanking(String rankingType, NetworkResponse nr) {
        add(new RankingRequest(rankingType, nr));
    }

    /**
     * Sends a campaign result as one JSON body: hero, campaign id under "cp", the win flag and the
     * kill, upgrade and damage maps under "k", "u" and "d". If building the body throws
     * JSONException, only a stack trace is printed; no request is sent and the callback never
     * fires.
     */
    public void playCampaign(Long campaign, Long hero, Map<Integer, Integer> kills, Map<Integer, Integer> upgrades, Map<Integer, Integer> damage, boolean won, NetworkResponse response) {
        JSONObject data = new JSONObject();
        try {
            data.put("hero", hero);
            data.put("cp", campaign);
            data.put("win", won);
            data.put("k", buildJSONObject(kills));
            data.put("u", buildJSONObject(upgrades));
            data.put("d", buildJSONObject(damage));

            add(new PlayCampaignRequest(data, response));

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Same body as playCampaign, except that the opponent id goes under "oppo" in place of a
     * campaign; on JSONException nothing is sent.
     */
    public void playPvp(long opponent, long activeHero, Map<Integer, Integer> kills, Map<Integer, Integer> upgrades, Map<Integer, Integer> damage, boolean won, NetworkResponse response) {
        JSONObject data = new JSONObject();
        try {
            data.put("hero", activeHero);
            data.put("oppo", opponent);
            data.put("win", won);
            data.put("k", buildJSONObject(kills));
            data.put("u", buildJSONObject(upgrades));
            data.put("d", buildJSONObject(damage));

            add(new PlayPvpRequest(data, response));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an integer-keyed map into a JSON object with string keys, because JSON object names
     * are strings. For example, {3=5, 7=1} becomes {"3":5,"7":1}. An entry that fails is skipped
     * without losing the others.
     */
    private JSONObject buildJSONObject(Map<Integer, Integer> data) {
        JSONObject jo = new JSONObject();
        for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
            try {
                jo.put(entry.getKey().toString(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    public void savePack(Pack pack) {
        packs.put(pack.id, pack);
    }

    /**
     * Both return null for ids never saved.
     */
    public Pack loadPack(Long id) {
        return packs.get(id);
    }

    public Deck loadDeck(long deck) {
        return decks.get(deck);
    }

    /**
     * Always buys exactly one unit of the item for the given hero.
     */
    public void buyItem(Hero activeHero, ShopItem shopItem, NetworkResponse nr) {
        shopBuy(activeHero.id, shopItem.id, 1, nr);
    }


    /**
     * Session state: null or empty means not logged in, as isLoggedIn and sendGcmToken test it;
     * nothing here sets it.
     */
    public String sessionkey;

    /**
     * Registers the push token with the server once a session exists.
     */
    public void sendGcmToken(final String refreshedToken) {
        // Without a session this call schedules itself again every 5000 ms until one appears. The
        // no-argument Handler binds to the calling thread's Looper, so the caller must be on a
        // thread that has one.
        if (sessionkey == null || "".equals(sessionkey)) {
            // not logged in yet, retry later
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendGcmToken(refreshedToken);
                }
            }, 5000);
            return;
        }
        // The server's reply is ignored; errors go to whatever listener the request itself uses.
        add(new SendGcmTokenRequest(refreshedToken, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                //ignore
            }
        }));
    }

    /**
     * Handles a push message given as a JSON string. "syncPlayer" triggers a player sync with no
     * callback, "contentUpdate" asks the launcher to resync content, and any other msgid is
     * ignored. Parse errors are logged only.
     */
    public void handleGcm(String dataStr) {
        if (ZombieWars.doDebug) Log.i(TAG, dataStr);
        try {
            JSONObject data = new JSONObject(dataStr);
            String msgid = data.getString("msgid");
            if ("syncPlayer".equals(msgid)) {
                syncPlayer(null);
            } else if ("contentUpdate".equals(msgid)) {
                // The value is not used, but getLong throws when "serverid" is missing or not
                // numeric, and the catch then blocks the content resync.
                data.getLong("serverid");
                if (AndroidLauncher.instance != null)
                    AndroidLauncher.instance.syncContent();
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }

    }

    /**
     * Opens an inventory item for the active hero. On "success" it shows the cards whose ids come
     * back under "data", then reloads the inventory and syncs the player. Any other status shows
     * an error dialog on the given launcher.
     */
    public void openItem(long id, long activeHero, final AndroidLauncher androidLauncher) {
        add(new UseItemRequest(activeHero, id, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                if (ZombieWars.doDebug)
                    Log.i(TAG, "UseItem: " + response.response.toString());
                String status = response.response.optString("status", "");
                if ("success".equals(status)) {
                    try {
                        JSONArray cardInfo = response.response.getJSONArray("data");
                        List<TcgeCard> cards = new ArrayList<TcgeCard>();
                        for (int i = 0; i < cardInfo.length(); i++) {
                            // Ids are resolved through the in-memory card map, so the opened cards
                            // must have been saved earlier, for example by syncPlayer or content
                            // sync.
                            cards.add(loadCard(cardInfo.getLong(i)));
                        }
                        ZombieWars.instance.showOpenedPack(cards);
                    } catch (JSONException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                    // Runs even when the "data" array could not be read, so inventory and player
                    // state are refreshed after every successful open.
                    androidLauncher.loadInventory();
                    syncPlayer(null);
                } else {
                    InfoDialog.create(androidLauncher, getString(R.string.openerror), getString(R.string.openerrordesc));
                }
            }
        }));
    }

    /**
     * Sends the deck JSON as a string together with the hero id converted to a string; the
     * caller's response handles the reply.
     */
    public void saveDeck(AndroidLauncher androidLauncher, Hero hero, JSONObject callData, NetworkResponse response) {
        if (ZombieWars.doDebug) Log.i(TAG, "Sending " + callData.toString());
        add(new SaveDeckRequest(androidLauncher, Long.toString(hero.id), callData.toString(), response));
    }

    /**
     * Claims a reward for the hero. Only a "success" status gives feedback, a congratulation
     * dialog followed by a player sync; any other status is ignored.
     */
    public void claimReward(Hero hero, String rewardData) {
        add(new ClaimReward(Long.toString(hero.id), rewardData, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                if (ZombieWars.doDebug)
                    Log.i(TAG, "Claim: " + response.response.toString());
                String status = response.response.optString("status", "");
                if ("success".equals(status)) {
                    InfoDialog.create(AndroidLauncher.instance,
                            getString(R.string.congratulations),
                            getString(R.string.rewardReceived));
                    syncPlayer(null);
                }
            }
        }));
    }

    /**
     * True only when a non-empty session key exists.
     */
    public boolean isLoggedIn() {
        return sessionkey != null && !"".equals(sessionkey);
    }

    /**
     * Builds a new listener bound to the launcher instance current at the time of the call.
     */
    public Response.ErrorListener getShowWarningErrorListener() {
        return new ShowWarningErrorListener(AndroidLauncher.instance);
    }

    /**
     * Returns the installed versionCode, or 1000 when the package lookup fails.
     */
    public int getVersionNumber() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }
        return 1000;
    }

    /**
     * Uses the same timestamp-plus-hash scheme as login, with the social login secret in place of
     * a password. The access token and email are passed through unchanged.
     */
    public void loginWithFacebook(String id, String secret, String accessToken, String email, NetworkResponse nr) {
        Long timestamp = System.currentTimeMillis();
        String hashedpw = MD5Util.createMD5(timestamp.toString() + secret);

        add(new FacebookLoginRequest(id, timestamp.toString(), hashedpw, accessToken, email, nr));
    }

    /**
     * Sends a ping and ignores the reply.
     */
    public void ping() {
        add(new PingRequest(new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                //ignore
            }
        }));
    }

    /**
     * Ids are sent as decimal strings; the reply goes to the caller's NetworkResponse.
     */
    public void upgradeDeck(AndroidLauncher androidLauncher, Hero hero, Deck deck, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Upgrading deck " + deck.id);
        add(new UpgradeDeckRequest(androidLauncher, Long.toString(hero.id), Long.toString(deck.id), nr));
    }

    public void upgradeCard(AndroidLauncher androidLauncher, Hero hero, TcgeCard card, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Upgrading card " + card.id);
        add(new UpgradeCardRequest(androidLauncher, Long.toString(hero.id), Long.toString(card.id), nr));
    }

    /**
     * A null attack is sent as attack id "0", both in the log and in the request; what and amount
     * are passed through unchanged.
     */
    public void upgradeAttack(AndroidLauncher androidLauncher, Hero hero, TcgeCard card, CardAttack attack, String what, String amount, NetworkResponse nr) {
        if (ZombieWars.doDebug) Log.i(TAG, "Upgrading attack " + (attack == null ? 0 : attack.getId()));
        add(new UpgradeCardAttackRequest(androidLauncher, Long.toString(hero.id), Long.toString(card.id), attack == null ? "0" : Long.toString(attack.getId()), what, amount, nr));
    }
}
