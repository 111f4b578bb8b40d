/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the identity signed in on this
 * device is a local one, made once (an id, an access token, an e-mail address); app invites go
 * nowhere and are only confirmed.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.UUID;

public class Facebook {
	private static final String ID = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000L));
	private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

	public interface LoginListener {
		void loggedIn(String id, String accessToken, String email);
	}

	public static void login(Activity activity, LoginListener listener) {
		// This answers at once with no sign-in screen, unlike the SDK, whose login reports back
		// later through a callback.
		listener.loggedIn(ID, TOKEN, ID + "@facebook.example");
	}

	public static void appInvite(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Facebook").setMessage("Invitation sent.").setPositiveButton("OK", null).show();
	}
}
