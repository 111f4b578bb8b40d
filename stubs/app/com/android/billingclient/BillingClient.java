/*
 * Stand-in for the store's billing (not rebuilt): it knows the game's products and their prices,
 * and answers every purchase unpaid (null). Only a test's own call to pay(sku) makes the next
 * purchase of that product paid; it is then answered with the store's purchase data.
 */
package com.android.billingclient;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	private static final Map<String, String> PRICES = new HashMap<String, String>();
	private static final Set<String> paid = new HashSet<String>();

	static {
		PRICES.put("zwc100", "0.99 €");
		PRICES.put("zw205", "1.99 €");
		PRICES.put("zw600", "4.99 €");
		PRICES.put("zwprem", "2.99 €");
	}

	public interface PurchaseListener {
		/** purchaseData is the store's JSON of a paid purchase, or null when it isn't paid. */
		void purchased(String sku, String purchaseData);
	}

	public static String getPrice(String sku) {
		return PRICES.getOrDefault(sku, "");
	}

	public static void purchase(Activity activity, String sku, PurchaseListener listener) {
		String data = null;
		if (paid.remove(sku)) {
			try {
				data = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", UUID.randomUUID().toString()).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		// The listener is called at once, before purchase returns, while the library reports
		// purchases later through its PurchasesUpdatedListener.
		listener.purchased(sku, data);
	}

	/** For tests only: the next purchase of this product is paid. */
	public static void pay(String sku) {
		paid.add(sku);
	}
}
