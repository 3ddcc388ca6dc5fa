/*
 * Routes the store's answers from BillingService to one registered PurchaseObserver. Every entry
 * point is synchronized on the class, and each one skips the observer when none is registered.
 * purchaseResponse still stores the order in that case.
 */
package jp.valdefen.inappbilling;

import android.content.Context;

import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * hands the store's answers to the registered observer
 */
public class ResponseHandler {

	/**
	 * Holds only one observer; a later register replaces the earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Goes through the observer's Handler, unlike the two responseCodeReceived overloads, which
	 * call the observer on this thread.
	 */
	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	// stores the order, then tells the observer
	static synchronized void purchaseResponse(Context context, PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		// Opens a fresh database for each order and closes it before notifying, so the row already
		// exists when the observer runs.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, purchaseTime,
					developerPayload);
		}
	}
}
