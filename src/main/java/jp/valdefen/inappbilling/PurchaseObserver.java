/*
 * Base class for whatever receives the store's answers. ResponseHandler calls the two post
 * methods, which queue the support check and purchase-state changes on the given Handler, so the
 * subclass sees them on that Handler's thread. The purchase-request and restore responses have no
 * post method, so they reach the subclass directly on the caller's thread.
 */
package jp.valdefen.inappbilling;

import android.app.Activity;
import android.os.Handler;

import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * gets the store's answers; the billing check and purchase state changes arrive through the
 * Handler, on its thread
 */
public abstract class PurchaseObserver {

	private final Handler mHandler;

	/**
	 * The activity is not kept; only the handler is used.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Quantity is always 1, because each stored order is one item.
				onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
