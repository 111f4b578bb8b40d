/*
 * Stand-in for Google Play Games (a sign-in and game service, not rebuilt): the player signed in
 * on this device is a local one. What the game submits (achievements, events, scores) is kept
 * here, quests count the kept events, and the "show" calls list what is kept in a plain dialog,
 * where a finished quest's reward can be claimed once.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PlayGames {
	/** The game's quests as the console holds them: id, title, the event it counts, its goal, its reward data. */
	private static final String[][] QUESTS = { { "q_three_wins", "Win three campaign battles", "ev_pve_win", "3", "{\"coins\":100}" } };

	private final Set<String> achievements = new TreeSet<String>();
	private final Map<String, Long> events = new TreeMap<String, Long>();
	private final Map<String, Long> scores = new TreeMap<String, Long>();
	private final Set<String> claimed = new HashSet<String>();

	public interface RewardListener {
		void claim(String rewardData);
	}

	/** Signs the local player in. */
	public static PlayGames signIn(Activity activity) {
		// Sign-in always succeeds here, unlike Play Games, where it can fail or be cancelled.
		return new PlayGames();
	}

	public void unlockAchievements(List<String> ids) {
		achievements.addAll(ids);
	}

	/** An event's count as the game reports it; counts only grow. */
	public void setEvents(Map<String, Long> counts) {
		for (Map.Entry<String, Long> e : counts.entrySet())
			events.merge(e.getKey(), e.getValue(), Math::max);
	}

	/** A leaderboard keeps each player's best score. */
	public void submitScores(Map<String, Long> submitted) {
		for (Map.Entry<String, Long> e : submitted.entrySet())
			scores.merge(e.getKey(), e.getValue(), Math::max);
	}

	public void showAchievements(Activity activity) {
		show(activity, "Achievements", achievements.isEmpty() ? "none yet" : String.join("\n", achievements), null, null);
	}

	public void showScores(Activity activity) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Long> e : scores.entrySet())
			text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		show(activity, "Leaderboards", text.length() == 0 ? "none yet" : text.toString().trim(), null, null);
	}

	/** Lists the quests with their progress; the first finished, unclaimed one offers its reward. */
	public void showQuests(Activity activity, final RewardListener listener) {
		StringBuilder text = new StringBuilder();
		String[] claimable = null;
		for (String[] quest : QUESTS) {
			long done = Math.min(events.getOrDefault(quest[2], 0L), Long.parseLong(quest[3]));
			text.append(quest[1]).append(": ").append(done).append('/').append(quest[3])
					.append(claimed.contains(quest[0]) ? " (claimed)" : "").append('\n');
			if (claimable == null && done == Long.parseLong(quest[3]) && !claimed.contains(quest[0]))
				claimable = quest;
		}
		final String[] quest = claimable;
		show(activity, "Quests", text.toString().trim(), quest == null ? null : "Claim", quest == null ? null : new Runnable() {
			@Override
			public void run() {
				claimed.add(quest[0]);
				listener.claim(quest[4]);
			}
		});
	}

	private static void show(Activity activity, String title, String text, String action, final Runnable onAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setNegativeButton("Close", null);
		if (onAction != null)
			builder.setPositiveButton(action, (dialog, which) -> onAction.run());
		builder.show();
	}
}
