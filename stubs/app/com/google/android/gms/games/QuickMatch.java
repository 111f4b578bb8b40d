/*
 * Part of the Google Play Games stand-in: a real-time quick match with one other player, through
 * the relay of the game's server stand-in (relay.php). Like the real service it calls its
 * listener on the main thread: once when the other player is there, for each message that
 * arrives, and when the other player leaves.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickMatch {
	private final String relay;
	private final String player = UUID.randomUUID().toString();
	private final Listener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService out = Executors.newSingleThreadExecutor();
	private volatile boolean open = true;

	public interface Listener {
		void matched(QuickMatch match);

		void received(byte[] message);

		void left();
	}

	/** Asks the relay at this URL for a quick match. */
	public QuickMatch(String relayUrl, Listener listener) {
		this.relay = relayUrl;
		this.listener = listener;
		Thread poller = new Thread(this::poll, "quick-match");
		poller.setDaemon(true);
		poller.start();
	}

	/** Sends the text to the other player, in order, as UTF-8 bytes. */
	public void send(final String message) {
		out.execute(() -> call("send", message));
	}

	public void leave() {
		open = false;
		out.execute(() -> call("leave", null));
	}

	private void poll() {
		boolean ready = false;
		call("join", null);
		while (open) {
			JSONObject reply = call("poll", null);
			if (reply != null) {
				if (!ready && reply.optBoolean("ready")) {
					ready = true;
					main.post(() -> listener.matched(this));
				}
				JSONArray messages = reply.optJSONArray("messages");
				for (int i = 0; messages != null && i < messages.length(); i++) {
					final byte[] bytes = messages.optString(i).getBytes(StandardCharsets.UTF_8);
					main.post(() -> listener.received(bytes));
				}
				if (reply.optBoolean("left")) {
					open = false;
					main.post(listener::left);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private JSONObject call(String action, String message) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(relay).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			JSONObject body = new JSONObject().put("action", action).put("player", player);
			if (message != null)
				body.put("msg", message);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = c.getInputStream()) {
				return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			Log.w("QuickMatch", e.getMessage(), e);
			return null;
		}
	}
}
