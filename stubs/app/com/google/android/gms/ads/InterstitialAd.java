/*
 * Stand-in for the ad service's interstitial ad (not rebuilt): a plain dialog that says it is an
 * ad, which the player closes.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;

public class InterstitialAd {

	public static void show(Activity activity) {
		// This shows without loading first, unlike the SDK, which shows only an ad it has loaded.
		new AlertDialog.Builder(activity).setTitle("Ad").setMessage("An ad would show here.").setPositiveButton("Close", null).show();
	}
}
