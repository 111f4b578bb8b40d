/*
 * Hosts the libGDX game on Android and answers its callback requests by turning them into network
 * calls on the application object, Android dialogs, and Play Games, billing, ad and Facebook
 * actions. Most requests move to the UI thread with runOnUiThread before a dialog or request
 * starts. Results that change game state move back to the render thread with Gdx.app.postRunnable.
 * Server replies are JSON objects parsed here into the game's plain objects (cards, missions, shop
 * items, rewards, ranking entries) and then handed to the game or stored by the application. A
 * login must succeed before the player sync, shop sync and ping loop start, and checkLoading
 * reports ready only after both a login and a full content sync; a few reply handlers held in
 * fields are shared by several requests.
 */
package de.belrivex.zombiewars;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.BillingClient;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.facebook.Facebook;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.QuickMatch;

import de.belrivex.zombiewars.android.ui.TouchInterfaceFactory;
import de.belrivex.zombiewars.dialogs.BuyCoinsDialog;
import de.belrivex.zombiewars.dialogs.BuyPremiumDialog;
import de.belrivex.zombiewars.dialogs.CampaignViewDialog;
import de.belrivex.zombiewars.dialogs.DeckNameDialog;
import de.belrivex.zombiewars.dialogs.HeroCreateDialog;
import de.belrivex.zombiewars.dialogs.HeroSelectDialog;
import de.belrivex.zombiewars.dialogs.ImproveCardSkill;
import de.belrivex.zombiewars.dialogs.InfoDialog;
import de.belrivex.zombiewars.dialogs.PickMissionDialog;
import de.belrivex.zombiewars.dialogs.RegisterDialog;
import de.belrivex.zombiewars.dialogs.ShopBuyDialog;
import de.belrivex.zombiewars.listener.MessageProcessor;
import de.belrivex.zombiewars.listener.MessageSender;
import de.belrivex.zombiewars.listener.RankingResult;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.network.CustomJsonRequest;
import de.belrivex.zombiewars.network.LoginRequest;
import de.belrivex.zombiewars.network.NetworkResponse;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.Campaign;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.Hero;
import de.belrivex.zombiewars.pojo.InventoryPack;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.MissionResult;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.RankingEntry;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.util.ICallback;
import de.belrivex.zombiewars.util.NetworkImageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity that starts the game, and the game's host: every ICallback call goes to the
 * application's requests and the dialogs from here.
 */
public class AndroidLauncher extends AndroidApplication implements ICallback {
    /**
     * Milliseconds between two pings while the player is logged in.
     */
    private static final long PING_INTERVAL = 60000;

    /**
     * Set in onCreate to the running activity, so code without a reference to it can still reach
     * it; it is null until the first onCreate and afterwards holds the activity created last.
     */
    public static AndroidLauncher instance;

    /**
     * Built in onCreate with this activity as its callback; most methods below dereference it and
     * so assume onCreate has already run.
     */
    private ZombieWars game;
    /**
     * Both credentials come from outside through the setters, and login sends whatever the setters
     * stored last.
     */
    private String username;
    private String password;
    /**
     * The hero id asked for last; it is stored even when setLastHero cannot apply it yet, so
     * getLastHero still returns it.
     */
    private long lastHero;
    /**
     * Becomes true only after a whole content reply has been parsed and saved, and nothing here
     * resets it; checkLoading depends on it.
     */
    private boolean contentSynced = false;
    /**
     * Guards startPing so that at most one ping loop is ever scheduled for this activity.
     */
    private boolean pinging = false;
    /**
     * Whatever Play Games sign-in returned; canGoogle, canPvp and the submit methods test it for
     * null.
     */
    private PlayGames games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the activity is already reachable while the game is built and initialized
        // below.
        instance = this;
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // The game gets this activity as its callback, and initialize then hands the game to the
        // Android backend with a default configuration.
        game = new ZombieWars(this);
        initialize(game, config);
        // The touch interface is set up only after initialize has attached the game.
        TouchInterfaceFactory.createInterface().initialize(this);
        games = PlayGames.signIn(this);
    }

    @Override
    public void onBackPressed() {
        // The game sees the back key first; only when there is no game, or the game reports the
        // key as unhandled, does the activity's default back handling run.
        if (game == null || !game.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Short access to the application singleton, which owns the network calls, the stored cards,
     * packs and decks, and the session key.
     */
    private static ZombieWarsApplication app() {
        return ZombieWarsApplication.getInstance();
    }

    public ZombieWars getGame() {
        return game;
    }

    /**
     * A card as the server sends it: TcgeCard's field names, names and desc as language maps, and
     * attacks with CardAttack's field names.
     */
    public static TcgeCard parseCard(JSONObject jc) throws JSONException {
        // Only id and cardType are required, because getLong and getInt throw JSONException when
        // they are missing and the caller has to handle that. Every other number defaults to 0 and
        // front to an empty string, while back defaults to null.
        TcgeCard card = new TcgeCard();
        card.id = jc.getLong("id");
        card.upgradesTo = jc.optLong("upgradesTo", 0);
        card.comesFrom = jc.optLong("comesFrom", 0);
        card.hero = jc.optLong("hero", 0);
        card.element = jc.optInt("element", 0);
        card.cardType = jc.getInt("cardType");
        card.cardSubType = jc.optInt("cardSubType", 0);
        card.front = jc.optString("front", "");
        card.back = jc.optString("back", null);
        card.hp = jc.optInt("hp", 0);
        card.weakness = jc.optInt("weakness", 0);
        card.resistence = jc.optInt("resistence", 0);
        card.withdraw = jc.optInt("withdraw", 0);
        // names and desc are objects keyed by language, and a missing object gives an empty map,
        // so the card simply gets no texts; for example {"en":"Bite"} calls setName("en", "Bite")
        // once.
        for (Map.Entry<String, String> e : texts(jc.optJSONObject("names")).entrySet()) {
            card.setName(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : texts(jc.optJSONObject("desc")).entrySet()) {
            card.setDesc(e.getKey(), e.getValue());
        }
        JSONArray attacks = jc.optJSONArray("attacks");
        // The null test in the loop condition lets a card without an attacks array come back with
        // no attacks; an attack without an id throws and fails the whole card.
        for (int i = 0; attacks != null && i < attacks.length(); i++) {
            JSONObject ja = attacks.getJSONObject(i);
            CardAttack ca = new CardAttack();
            ca.setId(ja.getLong("id"));
            ca.setAttackAnimation(ja.optInt("attackAnimation", 0));
            ca.setAttackDmg(ja.optInt("attackDmg", 0));
            ca.setAttackType(ja.optInt("attackType", 0));
            ca.setCostBasic(ja.optInt("costBasic", 0));
            ca.setCostSpecial(ja.optInt("costSpecial", 0));
            ca.setCostSpecialType(ja.optInt("costSpecialType", 0));
            ca.setSpecial(ja.optBoolean("special", false));
            for (Map.Entry<String, String> e : texts(ja.optJSONObject("names")).entrySet()) {
                ca.setName(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : texts(ja.optJSONObject("desc")).entrySet()) {
                ca.setDesc(e.getKey(), e.getValue());
            }
            // Attacks are added in array order, so their order on the card follows the server's
            // order.
            card.addAttack(ca);
        }
        return card;
    }

    /**
     * Copies a flat JSON object key by key into a new map; a null object gives an empty map, so
     * callers can loop over the result without a null check.
     */
    private static Map<String, String> texts(JSONObject jo) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (jo != null) {
            for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, jo.getString(key));
            }
        }
        return map;
    }

    /**
     * A reply counts as a success only when its status is exactly "success"; a missing status
     * reads as an empty string, so both {} and {"status":"error"} give false.
     */
    private static boolean success(CustomJsonRequest response) {
        return "success".equals(response.response.optString("status", ""));
    }

    /** A reply to a payment in coins: the player syncs, or a refusal says that the coins don't reach; whether it was paid. */
    private boolean paid(CustomJsonRequest response) {
        // Every status other than success is reported as a lack of coins, and in that case the
        // player is not synced again.
        if (!success(response)) {
            InfoDialog.create(this, getString(R.string.buyFailed), getString(R.string.notEnoughCoins));
            return false;
        }
        // After a payment the player is fetched again, so the game sees the new balance and items.
        app().syncPlayer(null);
        return true;
    }

    /**
     * Takes two string resource ids as caption and body; posting to the UI thread lets callers on
     * the game's thread use it.
     */
    private void info(final int caption, final int body) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InfoDialog.create(AndroidLauncher.this, getString(caption), getString(body));
            }
        });
    }

    // ---- account ----

    @Override
    public void initialized() {
        if (ZombieWars.doDebug) Log.i(ZombieWarsApplication.TAG, "Game initialized");
    }

    @Override
    public boolean checkLoading() {
        // Ready needs both a logged-in application and a finished content sync. If either is
        // missing, a short loading toast shows on the UI thread and the caller gets false, so it
        // can ask again later.
        if (app().isLoggedIn() && contentSynced) {
            return true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AndroidLauncher.this, R.string.loading, Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    @Override
    public void register() {
        // A Facebook player has no user name; it logs in with Facebook again.
        if (game.getFacebookId() != null && !"".equals(game.getFacebookId())) {
            fbLogin();
            return;
        }
        // Otherwise the registration dialog opens on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RegisterDialog.create(AndroidLauncher.this);
            }
        });
    }

    @Override
    public void login() {
        // On success the session key from the reply is stored first, ahead of the player sync,
        // shop sync and ping loop that follow it.
        app().login(username, password, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                if (((LoginRequest) response).success()) {
                    app().sessionkey = response.response.optString("sessionkey");
                    app().syncPlayer(null);
                    syncShop();
                    startPing();
                } else {
                    // A failed login falls back to the registration dialog rather than trying
                    // again.
                    RegisterDialog.create(AndroidLauncher.this);
                }
            }
        });
    }

    public void startPing() {
        // A second call, for example after a later login, returns here, so logins never stack ping
        // loops.
        if (pinging) {
            return;
        }
        pinging = true;
        // The handler is bound to the main looper, so every ping runs on the UI thread, whichever
        // thread called startPing.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                app().ping();
                // Posting itself again keeps the loop going: the first ping comes 60 seconds after
                // startPing, then one follows every 60 seconds.
                handler.postDelayed(this, PING_INTERVAL);
            }
        }, PING_INTERVAL);
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public long getLastHero() {
        return lastHero;
    }

    /**
     * Remembers the hero. Once the heroes are known, it becomes the game's active hero on the
     * render thread, is saved, and its missions and campaigns load.
     */
    @Override
    public void setLastHero(final long heroId) {
        // Stored before the checks below, so the id is kept even when it cannot be applied.
        this.lastHero = heroId;
        // Ids below 1, and a game whose heroes are not loaded yet, only update the field; for
        // example setLastHero(0) changes getLastHero but selects nothing.
        if (game.getHeroes() == null || heroId < 1) {
            return;
        }
        // Selection, saving and the application update run on the render thread in this order, so
        // the active hero is already set when the state is saved.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                game.selectHero(heroId);
                game.saveState();
                app().setLastHero(heroId);
            }
        });
    }

    @Override
    public void syncPlayer() {
        app().syncPlayer(null);
    }

    /**
     * content.php replies {"cards":[card],"packs":[pack],"decks":[deck]}.
     */
    @Override
    public void syncContent() {
        // The reply's three arrays are parsed and stored in the order cards, packs, decks.
        app().syncContent(this, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                try {
                    // getJSONArray throws when an array is missing, which skips everything after
                    // it and leaves contentSynced false; cards saved before the error stay saved.
                    JSONArray cards = response.response.getJSONArray("cards");
                    for (int i = 0; i < cards.length(); i++) {
                        TcgeCard card = parseCard(cards.getJSONObject(i));
                        app().saveCard(card);
                        // Only cards with a non-empty front image get that image cached ahead of
                        // time.
                        if (card.front != null && !"".equals(card.front))
                            app().cacheImage(card.front);
                    }
                    JSONArray packs = response.response.getJSONArray("packs");
                    for (int i = 0; i < packs.length(); i++) {
                        app().savePack(app().parsePack(packs.getJSONObject(i)));
                    }
                    JSONArray decks = response.response.getJSONArray("decks");
                    for (int i = 0; i < decks.length(); i++) {
                        app().saveDeck(app().parseDeck(decks.getJSONObject(i)));
                    }
                    // Set only after all three arrays went through, so a partial sync keeps
                    // checkLoading returning false.
                    contentSynced = true;
                } catch (JSONException e) {
                    Log.w(ZombieWarsApplication.TAG, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void selectHero() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog gets the game's hero list as it is at this moment.
                HeroSelectDialog.create(AndroidLauncher.this, game.getHeroes());
            }
        });
    }

    /**
     * Unlike most methods here it does not switch to the UI thread, so the caller must already be
     * on it.
     */
    public void createHero() {
        HeroCreateDialog.create(this);
    }

    // ---- cards, packs, decks ----

    @Override
    public Deck loadDeck(Long deckId) {
        return app().loadDeck(deckId);
    }

    @Override
    public Pack loadPack(Long packId) {
        return app().loadPack(packId);
    }

    @Override
    public TcgeCard loadCard(long id) {
        return app().loadCard(id);
    }

    @Override
    public List<TcgeCard> getCards() {
        // A new list copied from the application's card map, so the caller can change the list
        // without touching the map; the card objects themselves are the same ones.
        return new ArrayList<TcgeCard>(app().cards.values());
    }

    @Override
    public void saveCard(TcgeCard c) {
        app().saveCard(c);
    }

    @Override
    public File getFile(String front) {
        return app().getFile(front);
    }

    @Override
    public void getNetworkImage(final String path, final NetworkImageListener listener) {
        // A GET on the server endpoint plus the given path; the body is passed on as raw bytes,
        // and the cache entry comes from the response headers.
        app().add(new Request<byte[]>(Request.Method.GET, ZombieWarsApplication.ENDPOINT + path, null) {
            @Override
            protected Response<byte[]> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // The error listener given to the request is null, so the listener hears only of
                // success.
                listener.success(data);
            }
        });
    }

    // ---- messages ----

    @Override
    public void showWelcome() {
        info(R.string.welcome, R.string.welcomeBody);
    }

    @Override
    public void masterPreviousFirst() {
        // Here and in the next two methods the same string serves as both caption and body.
        info(R.string.masterPreviousFirst, R.string.masterPreviousFirst);
    }

    @Override
    public void not50Error() {
        info(R.string.not50Error, R.string.not50Error);
    }

    @Override
    public void showStickToTutorial() {
        info(R.string.stickToTutorial, R.string.stickToTutorial);
    }

    // ---- missions, inventory, shop ----

    @Override
    public void loadMissions(final Hero hero) {
        // The application loads the hero's missions on the UI thread; nothing comes back through
        // this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().loadMissions(hero);
            }
        });
    }

    /**
     * missions.php pick replies {"status":"success","data":[mission]} in the shape of the list.
     */
    @Override
    public void pickMission() {
        app().pickMission(this, game.getActiveHero(), new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                // Each mission is parsed on its own, so a bad entry is logged and skipped while
                // the rest still show; a missing data array gives an empty list, and the dialog
                // opens either way.
                List<Mission> missions = new LinkedList<Mission>();
                JSONArray arr = response.response.optJSONArray("data");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    try {
                        missions.add(app().parseMission(arr.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.w(ZombieWarsApplication.TAG, e.getMessage(), e);
                    }
                }
                PickMissionDialog.create(AndroidLauncher.this, missions);
            }
        });
    }

    /**
     * inventory.php load replies {"status":"success","data":[{"p":packId,"a":amount}]}. The shop
     * beside the inventory is refreshed with it.
     */
    @Override
    public void loadInventory() {
        // Without an active hero there is nothing to ask for, so even the shop is left as it is.
        if (game.getActiveHero() == null) {
            return;
        }
        // The shop is requested first; its reply is handled by itself and does not wait for the
        // inventory.
        syncShop();
        app().loadInventory(game.getActiveHero(), new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                List<InventoryPack> inventory = new LinkedList<InventoryPack>();
                JSONArray arr = response.response.optJSONArray("data");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject jo = arr.optJSONObject(i);
                    // Each entry names a pack id p and an amount a, and the pack comes from local
                    // storage; {"p":7,"a":2} becomes pack 7's createInventory(2), while an entry
                    // whose pack is not stored locally is dropped.
                    Pack pack = loadPack(jo.optLong("p"));
                    if (pack != null) {
                        inventory.add(pack.createInventory(jo.optInt("a")));
                    }
                }
                // The whole inventory is replaced, not merged with the old one.
                game.setInventory(inventory);
            }
        });
    }

    @Override
    public void openPack(InventoryPack pack) {
        app().openItem(pack.id, game.getActiveHero().id, this);
    }

    /**
     * shop.php list replies {"status":"success","data":[{"id","group","deck","card","pack","price"}]},
     * grouped here by group.
     */
    private void syncShop() {
        app().shopList(new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                // Items are grouped by their group string in reply order: for groups a, b, a the
                // map gets a with the first and third item and b with the second. A missing group
                // reads as an empty string and forms its own group.
                Map<String, List<ShopItem>> shop = new HashMap<String, List<ShopItem>>();
                JSONArray arr = response.response.optJSONArray("data");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject jo = arr.optJSONObject(i);
                    ShopItem item = new ShopItem();
                    item.id = jo.optLong("id");
                    item.group = jo.optString("group");
                    item.deck = jo.optLong("deck");
                    item.card = jo.optLong("card");
                    item.pack = jo.optLong("pack");
                    item.price = jo.optInt("price");
                    if (!shop.containsKey(item.group)) {
                        shop.put(item.group, new LinkedList<ShopItem>());
                    }
                    shop.get(item.group).add(item);
                }
                // The game gets a new map on every sync, which replaces the old shop.
                game.setShop(shop);
            }
        });
    }

    @Override
    public void viewPack(final ShopItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The purchase starts only from the dialog's confirm runnable, never from opening
                // the dialog.
                ShopBuyDialog.create(AndroidLauncher.this, item, new Runnable() {
                    @Override
                    public void run() {
                        buy(item);
                    }
                });
            }
        });
    }

    @Override
    public void viewDeck(ShopItem item) {
        // Decks use the same view and buy path as packs, since both are shop items.
        viewPack(item);
    }

    /**
     * shop.php buy replies {"status":"success"}, or another status when the coins don't reach.
     */
    private void buy(final ShopItem item) {
        app().buyItem(game.getActiveHero(), item, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                // Only a paid purchase reloads the inventory, which also refreshes the shop; paid
                // has already synced the player.
                if (paid(response)) {
                    loadInventory();
                }
            }
        });
    }

    // ---- campaigns and battles ----

    @Override
    public void displayCampaign(final Campaign campaign) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Confirming in the view dialog loads the campaign's parts and opens them.
                CampaignViewDialog.create(AndroidLauncher.this, campaign, new Runnable() {
                    @Override
                    public void run() {
                        openCampaign(campaign);
                    }
                });
            }
        });
    }

    /**
     * campaigns.php load replies {"status":"success","data":[part]}; a part is {"id","minutes",
     * "neededKills","xp","coins","previous","image","tx":[{"l","n","d"}],"card":card,"deck":deck}.
     */
    @Override
    public void openCampaign(final Campaign campaign) {
        app().loadCampaign(campaign, new NetworkResponse() {
            @Override
            public void onResponse(CustomJsonRequest response) {
                // A parse error stops the loop, but the parts parsed so far are still shown; for
                // example, if the third part lacks tx, the game shows the first two.
                List<CampaignPart> parts = new LinkedList<CampaignPart>();
                try {
                    JSONArray arr = response.response.getJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jp = arr.getJSONObject(i);
                        CampaignPart part = new CampaignPart();
                        part.id = jp.getLong("id");
                        part.minutes = jp.optInt("minutes");
                        part.neededKills = jp.optInt("neededKills");
                        part.xp = jp.optInt("xp");
                        part.coins = jp.optInt("coins");
                        part.previous = jp.optLong("previous");
                        part.image = jp.optString("image");
                        JSONArray tx = jp.getJSONArray("tx");
                        for (int j = 0; j < tx.length(); j++) {
                            // Each tx entry gives a language l with its name n and description d,
                            // both stored under that language.
                            part.setName(tx.getJSONObject(j).getString("l"), tx.getJSONObject(j).getString("n"));
                            part.setDesc(tx.getJSONObject(j).getString("l"), tx.getJSONObject(j).getString("d"));
                        }
                        // The reward card is optional; when present it is also saved to the
                        // application's cards.
                        if (jp.has("card")) {
                            part.card = parseCard(jp.getJSONObject("card"));
                            app().saveCard(part.card);
                        }
                        // Unlike the card, the deck is required, because getJSONObject throws when
                        // it is missing.
                        part.deck = app().parseDeck(jp.getJSONObject("deck"));
                        parts.add(part);
                    }
                } catch (JSONException e) {
                    Log.w(ZombieWarsApplication.TAG, e.getMessage(), e);
                }
                // Called outside the try, so the campaign is shown even when parsing failed,
                // possibly with no parts at all.
                game.showCampaign(campaign, parts);
            }
        });
    }

    /**
     * campaigns.php play and pvp reply {"status":"success","heroXP","heroLevelUp","coins","card",
     * "xpStart","xpMax","missionRes":[{"missionFinished","missionAdded","missionId","heroLevelUp",
     * "heroXpStart","heroXpMax"}]}.
     */
    private final NetworkResponse rewards = new NetworkResponse() {
        @Override
        public void onResponse(CustomJsonRequest response) {
            // The reply is parsed on the callback's thread, and only the finished rewards object
            // moves to the render thread.
            final JSONObject jr = response.response;
            final BattleRewards br = new BattleRewards();
            br.heroXP = jr.optInt("heroXP");
            br.heroLevelUp = jr.optBoolean("heroLevelUp");
            br.coins = jr.optInt("coins");
            br.card = jr.optLong("card");
            br.xpStart = jr.optInt("xpStart");
            // A missing xpMax keeps BattleRewards' own default instead of becoming 0, unlike the
            // other fields.
            br.xpMax = jr.optInt("xpMax", br.xpMax);
            JSONArray arr = jr.optJSONArray("missionRes");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject jm = arr.optJSONObject(i);
                MissionResult mr = new MissionResult();
                mr.missionFinished = jm.optBoolean("missionFinished");
                mr.missionAdded = jm.optInt("missionAdded");
                mr.missionId = jm.optLong("missionId");
                mr.heroLevelUp = jm.optBoolean("heroLevelUp");
                mr.heroXpStart = jm.optInt("heroXpStart");
                mr.heroXpMax = jm.optInt("heroXpMax");
                // Mission results keep the reply's order; when missionRes is absent, the list
                // stays as BattleRewards created it.
                br.missionRes.add(mr);
            }
            // The game receives the rewards on its render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    game.setRewards(br);
                }
            });
        }
    };

    private void playCampaign(final CampaignPart part, final Hero hero, final Map<Integer, Integer> kills,
                              final Map<Integer, Integer> upgrades, final Map<Integer, Integer> damage, final boolean won) {
        // The request starts from the UI thread, and its reply goes through the shared rewards
        // handler that PvP results use too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().playCampaign(part.id, hero.id, kills, upgrades, damage, won, rewards);
            }
        });
    }

    @Override
    public void winCampaign(CampaignPart campaignPart, Hero hero, Map<Integer, Integer> killedEnemies,
                            Map<Integer, Integer> upgraded, Map<Integer, Integer> dealtDamage) {
        // Winning and losing differ only in the won flag passed on, for campaigns here and for PvP
        // below.
        playCampaign(campaignPart, hero, killedEnemies, upgraded, dealtDamage, true);
    }

    @Override
    public void looseCampaign(CampaignPart campaignPart, Hero hero, Map<Integer, Integer> killedEnemies,
                              Map<Integer, Integer> upgraded, Map<Integer, Integer> dealtDamage) {
        playCampaign(campaignPart, hero, killedEnemies, upgraded, dealtDamage, false);
    }

    private void playPvp(final HeroIntroduction opponent, final Hero hero, final Map<Integer, Integer> kills,
                         final Map<Integer, Integer> upgrades, final Map<Integer, Integer> damage, final boolean won) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The opponent is sent as the hero id from its introduction, together with the
                // player's own hero id.
                app().playPvp(opponent.getHero(), hero.id, kills, upgrades, damage, won, rewards);
            }
        });
    }

    @Override
    public void winPvp(HeroIntroduction introduction, Hero hero, Map<Integer, Integer> killedEnemies,
                       Map<Integer, Integer> upgraded, Map<Integer, Integer> dealtDamage) {
        playPvp(introduction, hero, killedEnemies, upgraded, dealtDamage, true);
    }

    @Override
    public void loosePvp(HeroIntroduction introduction, Hero hero, Map<Integer, Integer> killedEnemies,
                         Map<Integer, Integer> upgraded, Map<Integer, Integer> dealtDamage) {
        playPvp(introduction, hero, killedEnemies, upgraded, dealtDamage, false);
    }

    // ---- decks and card upgrades ----

    @Override
    public void askForDeckName(final String initial, final Runnable callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeckNameDialog.create(AndroidLauncher.this, initial, callback);
            }
        });
    }

    /**
     * Sends {"id":deckId (0 for a new deck),"name","l":layout,"cards":{"cardId":count}}; hero.php
     * saveDeck replies {"status":"success"}.
     */
    @Override
    public void saveDeck(Deck deck, Map<TcgeCard, Integer> vector) {
        // The JSON body is built on the caller's thread, and only the request moves to the UI
        // thread.
        final JSONObject data = new JSONObject();
        try {
            data.put("id", deck.id);
            data.put("name", deck.name);
            data.put("l", deck.layout);
            JSONObject cards = new JSONObject();
            for (Map.Entry<TcgeCard, Integer> e : vector.entrySet()) {
                // Card ids become string keys, since JSON object keys are strings; two copies of
                // card 12 give "12":2, and two card objects with the same id would overwrite each
                // other's count.
                cards.put(Long.toString(e.getKey().id), e.getValue());
            }
            data.put("cards", cards);
        } catch (JSONException e) {
            // After a JSON error the request is still sent with whatever was put before it.
            Log.w(ZombieWarsApplication.TAG, e.getMessage(), e);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().saveDeck(AndroidLauncher.this, game.getActiveHero(), data, syncAfter);
            }
        });
    }

    /**
     * A shared reply handler that only syncs the player, whatever the reply's status; deck saves,
     * deck upgrades and store purchases all use it.
     */
    private final NetworkResponse syncAfter = new NetworkResponse() {
        @Override
        public void onResponse(CustomJsonRequest response) {
            app().syncPlayer(null);
        }
    };

    @Override
    public void upgradeDeck(final Deck deck) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().upgradeDeck(AndroidLauncher.this, game.getActiveHero(), deck, syncAfter);
            }
        });
    }

    @Override
    public void upgradeCard(final TcgeCard card) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().upgradeCard(AndroidLauncher.this, game.getActiveHero(), card, new NetworkResponse() {
                    @Override
                    public void onResponse(CustomJsonRequest response) {
                        // The result of paid is not needed here, since paid itself shows the
                        // refusal or syncs the player.
                        paid(response);
                    }
                });
            }
        });
    }

    /**
     * hero.php upgradeAttack with no attack ("hp" or "retreat") replies {"status":"success",
     * "card":card}; the trainer's onComplete then changes the opened card's values itself.
     */
    @Override
    public void upgradeCard(final TcgeCard card, final String what, final String amount, final Runnable onComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().upgradeAttack(AndroidLauncher.this, game.getActiveHero(), card, null, what, amount, new NetworkResponse() {
                    @Override
                    public void onResponse(CustomJsonRequest response) {
                        // On a refusal nothing is shown and onComplete never runs.
                        if (!success(response)) {
                            return;
                        }
                        try {
                            // The upgraded card from the reply replaces the stored one; a parse
                            // error is logged, but onComplete still runs.
                            app().saveCard(parseCard(response.response.getJSONObject("card")));
                        } catch (JSONException e) {
                            Log.w(ZombieWarsApplication.TAG, e.getMessage(), e);
                        }
                        // onComplete runs on the render thread, after the card has been saved.
                        Gdx.app.postRunnable(onComplete);
                    }
                });
            }
        });
    }

    @Override
    public void upgradeCardEffect(final TcgeCard card, final CardAttack attack, final int pos, final Runnable onComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Attack upgrades go through their own dialog, which receives the attack's
                // position and the completion runnable.
                ImproveCardSkill.create(AndroidLauncher.this, card, attack, pos, onComplete);
            }
        });
    }

    /**
     * ranking.php replies {"status":"success","data":[{"id","name","value"}]}, best first.
     */
    @Override
    public void requestRanking(final String type, final RankingResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app().requestRanking(type, new NetworkResponse() {
                    @Override
                    public void onResponse(CustomJsonRequest response) {
                        List<RankingEntry> entries = new LinkedList<RankingEntry>();
                        JSONArray arr = response.response.optJSONArray("data");
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject jo = arr.optJSONObject(i);
                            RankingEntry entry = new RankingEntry();
                            entry.heroId = jo.optLong("id");
                            entry.heroName = jo.optString("name");
                            entry.value = jo.optInt("value");
                            entries.add(entry);
                        }
                        // The list is set on the result before received is called, so the listener
                        // can read it there; entries keep the reply's order, and missing data
                        // gives an empty list.
                        result.result = entries;
                        result.received();
                    }
                });
            }
        });
    }

    // ---- Play Games, billing, ads, Facebook, PvP ----

    @Override
    public boolean canGoogle() {
        // Both features depend only on Play Games sign-in having returned an object.
        return games != null;
    }

    @Override
    public boolean canPvp() {
        return games != null;
    }

    @Override
    public void showGoogleAchievements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                games.showAchievements(AndroidLauncher.this);
            }
        });
    }

    /**
     * A finished quest's reward goes to the active hero through hero.php claim.
     */
    @Override
    public void showGoogleQuests() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                games.showQuests(AndroidLauncher.this, new PlayGames.RewardListener() {
                    @Override
                    public void claim(String rewardData) {
                        // The reward goes to whichever hero is active when it is claimed, not the
                        // one active when the quests opened.
                        app().claimReward(game.getActiveHero(), rewardData);
                    }
                });
            }
        });
    }

    @Override
    public void showGoogleScores() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                games.showScores(AndroidLauncher.this);
            }
        });
    }

    public void submitAchievements(List<String> achievements) {
        // Without Play Games these submissions are dropped without notice.
        if (games != null) {
            games.unlockAchievements(achievements);
        }
    }

    public void submitEvents(Map<String, Long> events) {
        if (games != null) {
            games.setEvents(events);
        }
    }

    public void submitScores(Map<String, Long> scores) {
        if (games != null) {
            games.submitScores(scores);
        }
    }

    /** Set while a quick match waits for its other player. */
    private volatile boolean matching;

    /** The quick match asked for last, waiting or running. */
    private QuickMatch quickMatch;

    /** As a Play Games room is left when its activity goes, the quick match is left. */
    @Override
    protected void onDestroy() {
        // Leaves the last requested match, whether it is still waiting or already running, before
        // the activity is torn down.
        if (quickMatch != null) {
            quickMatch.leave();
        }
        super.onDestroy();
    }

    /**
     * Asks Play Games for a quick match; once the other player is there, the game's messages go
     * through it, and what arrives goes to the game's message processor.
     */
    @Override
    public void showPvp() {
        // While a quick match waits for its other player, another tap starts none.
        if (matching) {
            return;
        }
        // Set before the match is requested and cleared only in matched; volatile, so a write from
        // the match callback is seen by the thread that runs showPvp next.
        matching = true;
        // The match is relayed through the server endpoint, and the new match replaces the stored
        // one that onDestroy leaves.
        quickMatch = new QuickMatch(ZombieWarsApplication.ENDPOINT + "relay.php", new QuickMatch.Listener() {
            // Created in matched and used by received, so received depends on matched having run
            // first.
            private MessageProcessor processor;

            @Override
            public void matched(final QuickMatch match) {
                // Clearing the flag first lets a later tap ask for a new match once this one has
                // been found.
                matching = false;
                // Outgoing game messages go out through the match, and leaving the game leaves the
                // match.
                processor = new MessageProcessor(new MessageSender() {
                    @Override
                    public void sendToPlayers(String s) {
                        match.send(s);
                    }

                    @Override
                    public void leaveGame() {
                        match.leave();
                    }
                });
                // The game starts PvP with the processor on its render thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.startPvp(processor);
                    }
                });
            }

            @Override
            public void received(byte[] message) {
                // The raw bytes are passed on to the processor unchanged.
                processor.receive(message);
            }

            @Override
            public void left() {
                // The match reaches the game on its next frame; its leave follows it there.
                game.opponentLeft();
            }
        });
    }

    /**
     * The selection screen's way out of a match.
     */
    @Override
    public void opponentLeft() {
        // Calls the game's leavePvp, while the match listener's left calls the game's opponentLeft
        // instead.
        game.leavePvp();
    }

    @Override
    public void showAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.show(AndroidLauncher.this);
            }
        });
    }

    @Override
    public boolean canBuyCoins() {
        // Both return true here, so coins and premium are always offered.
        return true;
    }

    @Override
    public boolean canBuyPremium() {
        return true;
    }

    /**
     * A paid purchase goes to postBuy.php, which grants it; then the player is synced.
     */
    private final BillingClient.PurchaseListener purchases = new BillingClient.PurchaseListener() {
        @Override
        public void purchased(String sku, String purchaseData) {
            // Only a purchase that comes with data is sent to the server and followed by a player
            // sync; null data sends nothing.
            if (purchaseData != null) {
                app().sendPurchase(purchaseData, syncAfter);
            }
        }
    };

    /**
     * Builds one runnable per product id that starts the billing flow when a dialog button runs
     * it; every flow reports to the same purchases listener.
     */
    private Runnable purchase(final String sku) {
        return new Runnable() {
            @Override
            public void run() {
                BillingClient.purchase(AndroidLauncher.this, sku, purchases);
            }
        };
    }

    @Override
    public void buyCoins() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One runnable per coin product, passed in the order the dialog takes them.
                BuyCoinsDialog.create(AndroidLauncher.this, purchase("zwc100"), purchase("zw205"), purchase("zw600"));
            }
        });
    }

    @Override
    public void buyPremium() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BuyPremiumDialog.create(AndroidLauncher.this, purchase("zwprem"));
            }
        });
    }

    public String getPrice(String sku) {
        // Reads the price for display straight from the billing client.
        return BillingClient.getPrice(sku);
    }

    /**
     * Logs in with the Facebook identity; its access token is the secret of the challenge.
     */
    public void fbLogin() {
        Facebook.login(this, new Facebook.LoginListener() {
            @Override
            public void loggedIn(final String id, String accessToken, String email) {
                app().loginWithFacebook(id, accessToken, accessToken, email, new NetworkResponse() {
                    @Override
                    public void onResponse(CustomJsonRequest response) {
                        // Same success path as the password login, except that the Facebook id is
                        // stored and the game state saved before the syncs start.
                        if (((LoginRequest) response).success()) {
                            app().sessionkey = response.response.optString("sessionkey");
                            game.setFacebookId(id);
                            game.saveState();
                            app().syncPlayer(null);
                            syncShop();
                            startPing();
                        } else {
                            // A failed Facebook login also falls back to the registration dialog.
                            RegisterDialog.create(AndroidLauncher.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void fbAppInvite() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Facebook.appInvite(AndroidLauncher.this);
            }
        });
    }
}
