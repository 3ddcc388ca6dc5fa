/*
 * Stand-in for Google Play's in-app billing service, not rebuilt here. It keeps its settings and
 * paid orders in the device's storage. It answers unpaid unless a test's own call sets otherwise.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MarketBillingService {

	public static class Order {
		public final String orderId, productId, developerPayload;
		public final long purchaseTime;

		Order(String orderId, String value) {
			String[] fields = value.split("\t");
			this.orderId = orderId;
			productId = fields[0];
			purchaseTime = Long.parseLong(fields[1]);
			developerPayload = fields[2];
		}
	}

	private static SharedPreferences prefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A test's call. */
	public static void setBillingSupported(Context context, boolean supported) {
		prefs(context, "market").edit().putBoolean("supported", supported).commit();
	}

	/** A test's call: purchases are paid from now on. */
	public static void setPaying(Context context, boolean paying) {
		prefs(context, "market").edit().putBoolean("paying", paying).commit();
	}

	public static boolean checkBillingSupported(Context context) {
		return prefs(context, "market").getBoolean("supported", true);
	}

	/** The new order, or null when it is not paid. */
	public static Order requestPurchase(Context context, String productId, String developerPayload) {
		if (!prefs(context, "market").getBoolean("paying", false)) {
			return null;
		}
		String orderId = UUID.randomUUID().toString();
		String value = productId + "\t" + System.currentTimeMillis() + "\t" + developerPayload;
		prefs(context, "market_orders").edit().putString(orderId, value).commit();
		return new Order(orderId, value);
	}

	public static List<Order> restoreTransactions(Context context) {
		List<Order> orders = new ArrayList<Order>();
		prefs(context, "market_orders").getAll()
				.forEach((orderId, value) -> orders.add(new Order(orderId, (String) value)));
		return orders;
	}
}
