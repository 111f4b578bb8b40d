/*
 * Part of the server stand-in: the relay behind the multiplayer service's stand-in (PlayGames
 * quick matches). Players are paired in the order they ask; what one sends is kept for the other
 * until it polls; a player who leaves is reported to the other.
 */
package de.belrivex.zombiewars.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Relay {
	private static class Player {
		Player opponent;
		final List<String> inbox = new ArrayList<String>();
		boolean left;
	}

	private final Map<String, Player> players = new HashMap<String, Player>();
	private Player waiting;

	/** relay.php: "join", "poll" (replies ready, messages, left), "send" (msg), "leave", by "player". */
	synchronized JSONObject answer(JSONObject in) throws JSONException {
		String action = in.getString("action");
		if (action.equals("join")) {
			Player player = new Player();
			players.put(in.getString("player"), player);
			if (waiting != null) {
				player.opponent = waiting;
				waiting.opponent = player;
				waiting = null;
			} else {
				waiting = player;
			}
			return new JSONObject().put("status", "success");
		}
		Player player = players.get(in.getString("player"));
		if (player == null)
			return new JSONObject().put("status", "error");
		if (action.equals("send") && player.opponent != null) {
			player.opponent.inbox.add(in.getString("msg"));
		} else if (action.equals("leave")) {
			player.left = true;
			if (waiting == player)
				waiting = null;
		}
		JSONObject out = new JSONObject().put("status", "success").put("ready", player.opponent != null)
				.put("left", player.opponent != null && player.opponent.left);
		if (action.equals("poll")) {
			out.put("messages", new JSONArray(player.inbox));
			player.inbox.clear();
		}
		return out;
	}
}
