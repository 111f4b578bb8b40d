/*
 * Stand-in for the game's server (its real one can't be had here): a plain HTTP server on the
 * JDK's HttpServer that answers every endpoint the client calls, keeps its state in memory, and
 * serves its content from content.json beside it. Run it alone with
 *   java ... de.belrivex.zombiewars.server.GameServer PORT
 * or start it in the same JVM with GameServer.start(0) (a free port; endpoint() is its URL).
 *
 * Every call is a POST of a JSON object that carries "sessionkey" (after login) and "server".
 * login.php and register.php answer {"result":"success","sessionkey":K} or {"result":"error"};
 * content.php and ranking.php are open to all (the menu asks for them before the login), and
 * so is relay.php, the multiplayer relay (Relay.java); every other call needs a
 * known session key and answers {"status":"success",...} or
 * {"status":"error","error":WHY}. The replies that AndroidLauncher parses have these shapes:
 *   card         {"id","upgradesTo","comesFrom","hero","element","cardType","cardSubType","front",
 *                 "hp","weakness","resistence","withdraw","names":{lang:text},"desc":{lang:text},
 *                 "attacks":[{"id","attackAnimation","attackDmg","attackType","costBasic",
 *                 "costSpecial","costSpecialType","names","desc"}]}
 *   pack         {"id","i","tx":[{"l","n","d"}]}           deck {"id","l","name","b","c","cards":[{"id","c"}]}
 *   content.php  {"cards":[card],"packs":[pack],"decks":[deck]}
 *   campaigns.php load  {"data":[{"id","minutes","neededKills","xp","coins","previous","image",
 *                 "tx":[{"l","n","d"}],"card":card,"deck":deck}]}
 *   campaigns.php play / pvp  {"heroXP","heroLevelUp","coins","card","xpStart","xpMax",
 *                 "missionRes":[{"missionFinished","missionAdded","missionId","heroLevelUp",
 *                 "heroXpStart","heroXpMax"}]}
 *   missions.php pick  {"data":[mission]} (the shape of missions.php list)
 *   inventory.php load {"data":[{"p":packId,"a":amount}]}   inventory.php use {"data":[cardId]}
 *   shop.php list      {"data":[{"id","group","deck","card","pack","price"}]}
 *   ranking.php        {"data":[{"id","name","value"}]}, best first
 *   hero.php upgradeAttack {"card":card}; saveDeck, upgradeDeck, upgradeCard, claim, shop.php buy,
 *                 postBuy.php: {"status"} alone
 * GET img/NAME and portrait/heroN.jpg answer a plain placeholder image for any name.
 */
package de.belrivex.zombiewars.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	static final long DAY = 24L * 3600 * 1000;
	static final long MISSION_COOLDOWN = 10L * 60 * 1000;
	public static final int START_COINS = 300;
	static final int MISSION_SLOTS = 3;
	static final int LEGENDARY_PRICE = 100;

	private final HttpServer http;
	private final JSONObject content;
	final Map<Long, JSONObject> cards = new LinkedHashMap<Long, JSONObject>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<Long, Hero> heroes = new LinkedHashMap<Long, Hero>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Relay relay = new Relay();
	private final Random random = new Random();
	private long nextId = 1000;

	static class Account {
		String name;
		String password;
		int coins = START_COINS;
		long premiumUntil;
		String pushToken;
		final List<Hero> heroes = new ArrayList<Hero>();
	}

	static class Hero {
		long id;
		String name;
		int portrait;
		int level = 1;
		int xp;
		int upgradePoints;
		long nextMission;
		int pveWins;
		int pvpWins;
		final Map<Long, Integer> cards = new LinkedHashMap<Long, Integer>();
		final List<Deck> decks = new ArrayList<Deck>();
		final Map<Long, JSONObject> missions = new LinkedHashMap<Long, JSONObject>();
		final Map<Long, Integer> inventory = new LinkedHashMap<Long, Integer>();
		final Map<Long, Long> campaignLast = new HashMap<Long, Long>();
	}

	static class Deck {
		long id;
		int layout;
		String name;
		boolean basic;
		boolean custom;
		final List<Long> cards = new ArrayList<Long>();
	}

	private GameServer(int port) throws IOException, JSONException {
		try (InputStream in = GameServer.class.getResourceAsStream("content.json")) {
			content = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray cs = content.getJSONArray("cards");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			cards.put(c.getLong("id"), card(c));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public static GameServer start(int port) throws IOException, JSONException {
		return new GameServer(port);
	}

	public static void main(String[] args) throws Exception {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("game server at " + server.endpoint());
	}

	/** The base URL that ZombieWarsApplication.ENDPOINT takes. */
	public String endpoint() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/tcge/";
	}

	/** The push token that the session's account sent last. */
	public synchronized String pushToken(JSONObject session) {
		return sessions.get(session.optString("sessionkey")).pushToken;
	}

	public void stop() {
		http.stop(0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/tcge/", "");
		try {
			if (path.startsWith("img/") || path.startsWith("portrait/")) {
				reply(ex, 200, "image/png", image(path));
				return;
			}
			JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject out = answer(path, in);
			reply(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
					(out == null ? "{}" : out.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 64 x 64 image of one colour, taken from the name, so that every name has its own. */
	private synchronized byte[] image(String name) throws IOException {
		byte[] png = images.get(name);
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			images.put(name, png);
		}
		return png;
	}

	public synchronized JSONObject answer(String path, JSONObject in) throws Exception {
		if (path.equals("login.php")) {
			return login(in);
		}
		if (path.equals("register.php")) {
			return register(in);
		}
		if (path.equals("content.php")) {
			return contentReply();
		}
		if (path.equals("ranking.php")) {
			return ranking(in.optString("action"));
		}
		if (path.equals("relay.php")) {
			return relay.answer(in);
		}
		Account account = sessions.get(in.optString("sessionkey"));
		if (account == null) {
			return error("session");
		}
		String action = in.optString("action");
		switch (path) {
			case "player.php":
				if (action.equals("gcm")) {
					account.pushToken = in.getString("token");
					return ok();
				}
				return player(account);
			case "ping.php":
				return ok();
			case "shop.php":
				return action.equals("buy") ? buy(account, hero(account, in), in.getLong("item")) : shop();
			case "postBuy.php":
				return postBuy(account, new JSONObject(in.getString("json")));
		}
		Hero hero;
		if (path.equals("campaigns.php") && (action.equals("play") || action.equals("pvp"))) {
			JSONObject j = new JSONObject(in.getString("j"));
			hero = heroOf(account, j.getLong("hero"));
			return hero == null ? error("hero") : play(account, hero, j, action.equals("pvp"));
		}
		if (path.equals("campaigns.php") && action.equals("load")) {
			return campaignParts(in.getLong("camp"));
		}
		if (path.equals("hero.php") && action.equals("create")) {
			return createHero(account, in.getString("name"), in.getInt("portrait"));
		}
		hero = hero(account, in);
		if (hero == null) {
			return error("hero");
		}
		switch (path + " " + action) {
			case "missions.php list":
				return missions(hero);
			case "missions.php pick":
				return pickMissions(hero);
			case "missions.php accept":
				return acceptMission(hero, in.getLong("mission"));
			case "campaigns.php list":
				return campaigns(hero);
			case "inventory.php load":
				return inventory(hero);
			case "inventory.php use":
				return openPack(hero, in.getLong("invid"));
			case "hero.php saveDeck":
				return saveDeck(hero, new JSONObject(in.getString("json")));
			case "hero.php upgradeDeck":
				return upgradeDeck(hero, in.getLong("deck"));
			case "hero.php upgradeCard":
				return legendary(account, hero, in.getLong("card"));
			case "hero.php upgradeAttack":
				return upgradeAttack(hero, in.getLong("card"), in.getLong("attack"), in.getString("what"));
			case "hero.php claim":
				return claim(account, new JSONObject(in.getString("json")));
		}
		return null;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject error(String why) throws JSONException {
		return new JSONObject().put("status", "error").put("error", why);
	}

	private Hero hero(Account account, JSONObject in) {
		return heroOf(account, in.optLong("hero", -1));
	}

	private static Hero heroOf(Account account, long id) {
		for (Hero h : account.heroes)
			if (h.id == id)
				return h;
		return null;
	}

	// ---- accounts ----

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private JSONObject session(Account account) throws JSONException {
		String key = UUID.randomUUID().toString();
		sessions.put(key, account);
		return new JSONObject().put("result", "success").put("sessionkey", key);
	}

	private JSONObject login(JSONObject in) throws Exception {
		String name = in.getString("username");
		String timestamp = in.getString("timestamp");
		String challenge = in.getString("challenge");
		if (in.optString("action").equals("fb")) {
			// A Facebook identity: the access token is the secret the challenge is made with.
			if (!md5(timestamp + in.getString("fbid")).equals(challenge))
				return new JSONObject().put("result", "error");
			if (!accounts.containsKey(name)) {
				Account account = new Account();
				account.name = name;
				accounts.put(name, account);
			}
			return session(accounts.get(name));
		}
		Account account = accounts.get(name);
		if (account == null || !md5(timestamp + account.password).equals(challenge))
			return new JSONObject().put("result", "error");
		return session(account);
	}

	private JSONObject register(JSONObject in) throws Exception {
		String name = in.getString("username");
		if (accounts.containsKey(name) || !name.matches("\\w{5,}"))
			return new JSONObject().put("result", "error");
		Account account = new Account();
		account.name = name;
		account.password = in.getString("password");
		accounts.put(name, account);
		return session(account);
	}

	/** The player's state as player.php sync sends it. */
	private JSONObject player(Account account) throws JSONException {
		JSONArray data = new JSONArray();
		JSONArray achievements = new JSONArray();
		int pveWins = 0, pvpWins = 0, bestXp = 0;
		for (Hero h : account.heroes) {
			JSONObject jh = new JSONObject().put("id", h.id).put("l", h.level).put("name", h.name).put("p", h.portrait)
					.put("nm", h.nextMission).put("up", h.upgradePoints).put("xp", h.xp);
			JSONArray decks = new JSONArray();
			for (Deck d : h.decks)
				decks.put(deck(d));
			jh.put("decks", decks);
			JSONArray hc = new JSONArray();
			for (Map.Entry<Long, Integer> e : h.cards.entrySet()) {
				JSONObject jc = new JSONObject().put("a", e.getValue()).put("c", e.getKey());
				if (cards.get(e.getKey()).optLong("hero") == h.id)
					jc.put("ca", cards.get(e.getKey()));
				hc.put(jc);
			}
			jh.put("cards", hc);
			data.put(jh);
			pveWins += h.pveWins;
			pvpWins += h.pvpWins;
			bestXp = Math.max(bestXp, h.level * 1000 + h.xp);
		}
		if (pveWins > 0)
			achievements.put("ach_first_win");
		if (pvpWins > 0)
			achievements.put("ach_first_pvp_win");
		return ok().put("c", account.coins).put("timestamp", System.currentTimeMillis()).put("pr", account.premiumUntil)
				.put("heroes", new JSONObject().put("data", data)).put("ga", achievements)
				.put("ge", new JSONArray().put(new JSONObject().put("id", "ev_pve_win").put("v", pveWins))
						.put(new JSONObject().put("id", "ev_pvp_win").put("v", pvpWins)))
				.put("gs", new JSONArray().put(new JSONObject().put("id", "lb_xp").put("v", bestXp)));
	}

	private JSONObject createHero(Account account, String name, int portrait) throws JSONException {
		if (!name.matches("\\w{4,}") || portrait < 1 || portrait > 20)
			return error("invalid");
		for (Hero h : heroes.values())
			if (h.name.equalsIgnoreCase(name))
				return error("taken");
		Hero hero = new Hero();
		hero.id = ++nextId;
		hero.name = name;
		hero.portrait = portrait;
		JSONArray ds = content.getJSONArray("decks");
		for (int i = 0; i < ds.length(); i++)
			if (ds.getJSONObject(i).optBoolean("b"))
				giveDeck(hero, ds.getJSONObject(i));
		heroes.put(hero.id, hero);
		account.heroes.add(hero);
		return ok().put("id", hero.id);
	}

	/** A standard deck of content.json becomes the hero's, its cards with it. */
	private void giveDeck(Hero hero, JSONObject template) throws JSONException {
		Deck deck = contentDeck(template);
		deck.id = ++nextId;
		for (long card : deck.cards)
			add(hero, card, 1);
		hero.decks.add(deck);
	}

	private static Map<Long, Integer> counts(JSONObject jo) throws JSONException {
		Map<Long, Integer> map = new LinkedHashMap<Long, Integer>();
		for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(Long.parseLong(key), jo.getInt(key));
		}
		return map;
	}

	/** The hero gains cards; of a legendary card (type 9) each is the hero's own copy, which its trainer may change. */
	private void add(Hero hero, long card, int amount) throws JSONException {
		JSONObject content = cards.get(card);
		if (content != null && content.getInt("cardType") == 9 && !content.has("hero")) {
			for (int i = 0; i < amount; i++)
				hero.cards.merge(ownCopy(hero, content), 1, Integer::sum);
			return;
		}
		hero.cards.merge(card, amount, Integer::sum);
	}

	/** A new legendary (type 9) copy of the card that belongs to the hero; its id. */
	private long ownCopy(Hero hero, JSONObject card) throws JSONException {
		JSONObject copy = new JSONObject(card.toString()).put("id", ++nextId).put("cardType", 9).put("hero", hero.id);
		cards.put(copy.getLong("id"), copy);
		return copy.getLong("id");
	}

	// ---- content ----

	/** A card of content.json in the client's shape. */
	private static JSONObject card(JSONObject c) throws JSONException {
		JSONObject card = new JSONObject().put("id", c.getLong("id")).put("cardType", c.getInt("t"))
				.put("element", c.optInt("e")).put("cardSubType", c.optInt("st")).put("comesFrom", c.optLong("cf"))
				.put("upgradesTo", c.optLong("up")).put("hp", c.optInt("hp")).put("weakness", c.optInt("w"))
				.put("resistence", c.optInt("r")).put("withdraw", c.optInt("wd")).put("front", "c" + c.getLong("id") + ".png")
				.put("names", new JSONObject().put("en", c.getString("n"))).put("desc", new JSONObject().put("en", c.getString("d")));
		JSONArray attacks = new JSONArray();
		JSONArray at = c.optJSONArray("at");
		for (int i = 0; at != null && i < at.length(); i++) {
			JSONArray a = at.getJSONArray(i);
			attacks.put(new JSONObject().put("id", a.getLong(0)).put("attackType", a.getInt(1)).put("attackDmg", a.getInt(2))
					.put("costBasic", a.getInt(3)).put("costSpecial", a.getInt(4)).put("costSpecialType", a.getInt(5))
					.put("attackAnimation", a.getInt(6)).put("names", new JSONObject().put("en", a.getString(7)))
					.put("desc", new JSONObject().put("en", a.getString(7))));
		}
		return card.put("attacks", attacks);
	}

	private static JSONArray tx(JSONObject c) throws JSONException {
		return new JSONArray().put(new JSONObject().put("l", "en").put("n", c.getString("n")).put("d", c.getString("d")));
	}

	private JSONObject deck(Deck d) throws JSONException {
		JSONArray dc = new JSONArray();
		for (int i = 0; i < d.cards.size(); i++)
			dc.put(new JSONObject().put("id", d.id * 100 + i).put("c", d.cards.get(i)));
		return new JSONObject().put("id", d.id).put("l", d.layout).put("name", d.name).put("b", d.basic).put("c", d.custom)
				.put("cards", dc);
	}

	/** A deck of content.json, its cards one by one. */
	private static Deck contentDeck(JSONObject template) throws JSONException {
		Deck deck = new Deck();
		deck.id = template.getLong("id");
		deck.layout = template.getInt("l");
		deck.name = template.getString("name");
		deck.basic = template.optBoolean("b");
		for (Map.Entry<Long, Integer> e : counts(template.getJSONObject("cards")).entrySet())
			for (int n = 0; n < e.getValue(); n++)
				deck.cards.add(e.getKey());
		return deck;
	}

	private JSONObject contentReply() throws JSONException {
		JSONArray packs = new JSONArray();
		JSONArray ps = content.getJSONArray("packs");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			packs.put(new JSONObject().put("id", p.getLong("id")).put("i", p.getString("i")).put("tx", tx(p)));
		}
		JSONArray decks = new JSONArray();
		JSONArray ds = content.getJSONArray("decks");
		for (int i = 0; i < ds.length(); i++)
			decks.put(deck(contentDeck(ds.getJSONObject(i))));
		JSONArray all = new JSONArray();
		for (JSONObject c : cards.values())
			if (c.optLong("hero") == 0)
				all.put(c);
		return ok().put("cards", all).put("packs", packs).put("decks", decks);
	}

	private JSONObject find(String list, long id) throws JSONException {
		JSONArray arr = content.getJSONArray(list);
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getLong("id") == id)
				return arr.getJSONObject(i);
		return null;
	}

	// ---- missions ----

	private JSONObject missions(Hero hero) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject m : hero.missions.values())
			data.put(m);
		return ok().put("data", data);
	}

	/** Up to three missions of the hero's level that the hero hasn't taken. */
	private JSONObject pickMissions(Hero hero) throws JSONException {
		JSONArray data = new JSONArray();
		JSONArray ms = content.getJSONArray("missions");
		for (int i = 0; i < ms.length() && data.length() < 3; i++) {
			JSONObject m = ms.getJSONObject(i);
			if (!hero.missions.containsKey(m.getLong("id")) && m.getInt("min") <= hero.level && hero.level <= m.getInt("max"))
				data.put(m);
		}
		return ok().put("data", data);
	}

	private JSONObject acceptMission(Hero hero, long id) throws JSONException {
		JSONObject m = find("missions", id);
		if (m == null || hero.missions.size() >= MISSION_SLOTS || hero.nextMission > System.currentTimeMillis())
			return error("mission");
		hero.missions.put(id, new JSONObject(m.toString()).put("done", 0));
		hero.nextMission = System.currentTimeMillis() + MISSION_COOLDOWN;
		return ok();
	}

	// ---- campaigns and battles ----

	private JSONObject campaigns(Hero hero) throws JSONException {
		JSONArray data = new JSONArray();
		JSONArray cs = content.getJSONArray("campaigns");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			if (c.getInt("min") <= hero.level && hero.level <= c.getInt("max"))
				data.put(new JSONObject().put("id", c.getLong("id")).put("min", c.getInt("min")).put("max", c.getInt("max"))
						.put("i", c.getString("i")).put("last", hero.campaignLast.getOrDefault(c.getLong("id"), 0L)).put("tx", tx(c)));
		}
		return ok().put("data", data);
	}

	private JSONObject campaignParts(long campaign) throws JSONException {
		JSONObject c = find("campaigns", campaign);
		if (c == null)
			return error("campaign");
		JSONArray data = new JSONArray();
		JSONArray parts = c.getJSONArray("parts");
		for (int i = 0; i < parts.length(); i++) {
			JSONObject p = parts.getJSONObject(i);
			data.put(new JSONObject().put("id", p.getLong("id")).put("minutes", p.getInt("minutes"))
					.put("neededKills", p.getInt("neededKills")).put("xp", p.getInt("xp")).put("coins", p.getInt("coins"))
					.put("previous", p.getLong("previous")).put("image", p.getString("image")).put("tx", tx(p))
					.put("card", cards.get(p.getLong("card"))).put("deck", deck(contentDeck(find("decks", p.getLong("deck"))))));
		}
		return ok().put("data", data);
	}

	private JSONObject[] part(long partId) throws JSONException {
		JSONArray cs = content.getJSONArray("campaigns");
		for (int i = 0; i < cs.length(); i++) {
			JSONArray parts = cs.getJSONObject(i).getJSONArray("parts");
			for (int j = 0; j < parts.length(); j++)
				if (parts.getJSONObject(j).getLong("id") == partId)
					return new JSONObject[] { cs.getJSONObject(i), parts.getJSONObject(j) };
		}
		return null;
	}

	/**
	 * A played campaign part or PvP match: xp and coins (a quarter of the xp for a loss), the
	 * part's card for a first win, mission progress from the kills, upgrades and damage per
	 * element, and the reward of each mission finished.
	 */
	private JSONObject play(Account account, Hero hero, JSONObject j, boolean pvp) throws JSONException {
		boolean win = j.getBoolean("win");
		int xp, coins;
		long card = 0;
		if (pvp) {
			xp = win ? 60 : 15;
			coins = win ? 40 : 0;
			if (win)
				hero.pvpWins++;
		} else {
			JSONObject[] cp = part(j.getLong("cp"));
			if (cp == null)
				return error("part");
			xp = win ? cp[1].getInt("xp") : cp[1].getInt("xp") / 4;
			coins = win ? cp[1].getInt("coins") : 0;
			if (win) {
				hero.pveWins++;
				long campaign = cp[0].getLong("id");
				if (hero.campaignLast.getOrDefault(campaign, 0L) < cp[1].getLong("id")) {
					hero.campaignLast.put(campaign, cp[1].getLong("id"));
					card = cp[1].getLong("card");
					add(hero, card, 1);
				}
			}
		}
		JSONObject out = ok().put("xpStart", hero.xp).put("xpMax", xpMax(hero)).put("heroXP", xp).put("coins", coins).put("card", card);
		out.put("heroLevelUp", gainXp(hero, xp));
		account.coins += coins;
		JSONArray results = new JSONArray();
		for (Iterator<JSONObject> it = hero.missions.values().iterator(); it.hasNext(); ) {
			JSONObject m = it.next();
			int type = m.getInt("t");
			if (pvp != type > 3)
				continue;
			String key = type % 3 == 1 ? "d" : type % 3 == 2 ? "u" : "k";
			int added = Math.min(byElement(j.optJSONObject(key), m.getInt("e")), m.getInt("a") - m.getInt("done"));
			if (added <= 0)
				continue;
			m.put("done", m.getInt("done") + added);
			JSONObject r = new JSONObject().put("missionId", m.getLong("id")).put("missionAdded", added)
					.put("heroXpStart", hero.xp).put("heroXpMax", xpMax(hero)).put("missionFinished", false).put("heroLevelUp", false);
			if (m.getInt("done") >= m.getInt("a")) {
				r.put("missionFinished", true).put("heroLevelUp", gainXp(hero, m.getInt("xp")));
				if (m.getInt("rt") == 100)
					gainXp(hero, m.getInt("ra"));
				else if (m.getInt("rt") == 101)
					account.coins += m.getInt("ra");
				else
					add(hero, m.getInt("ra"), 1);
				it.remove();
			}
			results.put(r);
		}
		return out.put("missionRes", results);
	}

	private static int byElement(JSONObject counts, int element) throws JSONException {
		int sum = 0;
		for (Iterator<String> keys = counts == null ? null : counts.keys(); keys != null && keys.hasNext(); ) {
			String key = keys.next();
			if (element == 0 || Integer.parseInt(key) == element)
				sum += counts.getInt(key);
		}
		return sum;
	}

	static int xpMax(Hero hero) {
		return hero.level * 100;
	}

	/** Adds xp; true when the hero reaches the next level (the rest carries over). */
	static boolean gainXp(Hero hero, int xp) {
		hero.xp += xp;
		boolean up = false;
		while (hero.xp >= xpMax(hero)) {
			hero.xp -= xpMax(hero);
			hero.level++;
			up = true;
		}
		return up;
	}

	// ---- shop, inventory, purchases ----

	private JSONObject shop() throws JSONException {
		return ok().put("data", content.getJSONArray("shop"));
	}

	private JSONObject buy(Account account, Hero hero, long itemId) throws JSONException {
		JSONObject item = find("shop", itemId);
		if (hero == null || item == null)
			return error("item");
		if (account.coins < item.getInt("price"))
			return error("coins");
		account.coins -= item.getInt("price");
		if (item.optLong("pack") > 0)
			hero.inventory.merge(item.getLong("pack"), 1, Integer::sum);
		else
			giveDeck(hero, find("decks", item.getLong("deck")));
		return ok();
	}

	private JSONObject inventory(Hero hero) throws JSONException {
		JSONArray data = new JSONArray();
		for (Map.Entry<Long, Integer> e : hero.inventory.entrySet())
			data.put(new JSONObject().put("p", e.getKey()).put("a", e.getValue()));
		return ok().put("data", data);
	}

	/** Opens one pack of the hero's inventory: five cards of its pool join the hero's cards. */
	private JSONObject openPack(Hero hero, long packId) throws JSONException {
		Integer amount = hero.inventory.get(packId);
		if (amount == null)
			return error("inventory");
		if (amount > 1)
			hero.inventory.put(packId, amount - 1);
		else
			hero.inventory.remove(packId);
		JSONArray pool = find("packs", packId).getJSONArray("cards");
		JSONArray data = new JSONArray();
		for (int i = 0; i < 5; i++) {
			long card = pool.getLong(random.nextInt(pool.length()));
			add(hero, card, 1);
			data.put(card);
		}
		return ok().put("data", data);
	}

	private JSONObject postBuy(Account account, JSONObject purchase) throws JSONException {
		JSONObject product = content.getJSONObject("purchases").optJSONObject(purchase.optString("productId"));
		if (product == null)
			return error("product");
		account.coins += product.optInt("coins");
		if (product.has("premiumDays"))
			account.premiumUntil = Math.max(account.premiumUntil, System.currentTimeMillis()) + product.getInt("premiumDays") * DAY;
		return ok();
	}

	/** A quest reward from Play Games: {"coins":N}. */
	private JSONObject claim(Account account, JSONObject reward) throws JSONException {
		account.coins += reward.optInt("coins");
		return ok();
	}

	// ---- decks and upgrades ----

	private JSONObject saveDeck(Hero hero, JSONObject data) throws JSONException {
		Deck deck = null;
		for (Deck d : hero.decks)
			if (d.id == data.getLong("id"))
				deck = d;
		if (deck == null) {
			deck = new Deck();
			deck.id = ++nextId;
			deck.custom = true;
			hero.decks.add(deck);
		} else if (!deck.custom) {
			return error("standard");
		}
		deck.name = data.getString("name");
		deck.layout = data.getInt("l");
		deck.cards.clear();
		for (Map.Entry<Long, Integer> e : counts(data.getJSONObject("cards")).entrySet())
			for (int n = 0; n < Math.min(e.getValue(), hero.cards.getOrDefault(e.getKey(), 0)); n++)
				deck.cards.add(e.getKey());
		return ok();
	}

	private JSONObject upgradeDeck(Hero hero, long id) throws JSONException {
		for (Deck d : hero.decks)
			if (d.id == id) {
				d.custom = true;
				d.basic = false;
				return ok();
			}
		return error("deck");
	}

	/** A unit (type 1) of the hero's becomes the hero's own legendary copy (type 9). */
	private JSONObject legendary(Account account, Hero hero, long cardId) throws JSONException {
		JSONObject card = cards.get(cardId);
		if (card == null || card.getInt("cardType") != 1 || hero.cards.getOrDefault(cardId, 0) < 1)
			return error("card");
		if (account.coins < LEGENDARY_PRICE)
			return error("coins");
		account.coins -= LEGENDARY_PRICE;
		if (hero.cards.merge(cardId, -1, Integer::sum) == 0)
			hero.cards.remove(cardId);
		add(hero, ownCopy(hero, card), 1);
		return ok();
	}

	/**
	 * Training of a legendary card: "hp" +10, "retreat" -1, "dmg1"/"dmg2" +10 damage, "cost1"/
	 * "cost2" one energy less; each spends one of the hero's upgrade points (one a level).
	 */
	private JSONObject upgradeAttack(Hero hero, long cardId, long attackId, String what) throws JSONException {
		JSONObject card = cards.get(cardId);
		if (card == null || card.optLong("hero") != hero.id)
			return error("card");
		if (hero.upgradePoints >= hero.level)
			return error("points");
		JSONObject attack = null;
		JSONArray attacks = card.getJSONArray("attacks");
		for (int i = 0; i < attacks.length(); i++)
			if (attacks.getJSONObject(i).getLong("id") == attackId)
				attack = attacks.getJSONObject(i);
		if (what.equals("hp"))
			card.put("hp", card.getInt("hp") + 10);
		else if (what.equals("retreat") && card.getInt("withdraw") > 1)
			card.put("withdraw", card.getInt("withdraw") - 1);
		else if (what.startsWith("dmg") && attack != null)
			attack.put("attackDmg", attack.getInt("attackDmg") + 10);
		else if (what.startsWith("cost") && attack != null && attack.getInt("costSpecial") > 0)
			attack.put("costSpecial", attack.getInt("costSpecial") - 1);
		else if (what.startsWith("cost") && attack != null && attack.getInt("costBasic") > 1)
			attack.put("costBasic", attack.getInt("costBasic") - 1);
		else
			return error("upgrade");
		hero.upgradePoints++;
		return ok().put("card", card);
	}

	// ---- ranking ----

	private JSONObject ranking(String type) throws JSONException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Hero h : heroes.values()) {
			int value = 0;
			if (type.equals("xp"))
				value = h.level * 1000 + h.xp;
			else if (type.equals("pve"))
				value = h.pveWins;
			else if (type.equals("pvp"))
				value = h.pvpWins;
			else
				for (Map.Entry<Long, Integer> e : h.cards.entrySet())
					if (cards.get(e.getKey()).getInt("cardType") == 9)
						value += e.getValue();
			rows.add(new Object[] { h, value });
		}
		rows.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		JSONArray data = new JSONArray();
		for (Object[] row : rows.subList(0, Math.min(20, rows.size())))
			data.put(new JSONObject().put("id", ((Hero) row[0]).id).put("name", ((Hero) row[0]).name).put("value", row[1]));
		return ok().put("data", data);
	}
}
