package com.dorvolio;

import android.content.Context;
import android.os.Handler;

/**
 * STAND-IN for the in-app billing helper: there is no billing service here, so billing is not
 * supported and nothing is purchased. Only a test's own call to reportPurchase makes it report one.
 */
public class BillingHelper {

	public static class Purchase {
		public String orderId;
		public String productId;
		private boolean purchased;

		public boolean isPurchased() {
			return purchased;
		}
	}

	public static Purchase latestPurchase = new Purchase();
	private static Handler completedHandler;
	private static boolean billingSupported = false;

	public static boolean isBillingSupported() {
		return billingSupported;
	}

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	/** No market to buy from: the purchase ends unpaid at once. */
	public static void requestPurchase(Context context, String productId) {
		latestPurchase = new Purchase();
		latestPurchase.productId = productId;
		if (completedHandler != null)
			completedHandler.sendEmptyMessage(0);
	}

	/** For tests only: billing becomes supported and a completed purchase is reported. */
	public static void reportPurchase(String orderId, String productId) {
		billingSupported = true;
		latestPurchase = new Purchase();
		latestPurchase.orderId = orderId;
		latestPurchase.productId = productId;
		latestPurchase.purchased = true;
		if (completedHandler != null)
			completedHandler.sendEmptyMessage(0);
	}
}
