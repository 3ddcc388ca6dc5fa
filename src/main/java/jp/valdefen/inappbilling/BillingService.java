/*
 * Passes each store call's result to ResponseHandler: the support check, a purchase's response
 * code, and a restore's response code, followed by one purchase-state report for each returned
 * order. setContext must run first, since every call passes mContext to the store.
 */
package jp.valdefen.inappbilling;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.android.vending.billing.MarketBillingService.Order;

import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * sends requests to the store and hands its answers to ResponseHandler
 */
public class BillingService {

	private Context mContext;

	public static class RequestPurchase {
		public final String mDeveloperPayload;

		RequestPurchase(String developerPayload) {
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(
				MarketBillingService.checkBillingSupported(mContext));
	}

	public void requestPurchase(String productId, String developerPayload) {
		Order order = MarketBillingService.requestPurchase(mContext, productId, developerPayload);
		// A null order is reported as a user cancel. A non-null order is reported as OK and then
		// stored and reported as purchased.
		ResponseHandler.responseCodeReceived(new RequestPurchase(developerPayload),
				order != null ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
		if (order != null) {
			purchaseStateChanged(order);
		}
	}

	public void restoreTransactions() {
		// A restore always reports OK before it walks the orders, so the observer hears the
		// response code before any order.
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		for (Order order : MarketBillingService.restoreTransactions(mContext)) {
			purchaseStateChanged(order);
		}
	}

	/**
	 * Every order that reaches this method is reported as PURCHASED. No other state comes from
	 * here.
	 */
	private void purchaseStateChanged(Order order) {
		ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, order.productId,
				order.orderId, order.purchaseTime, order.developerPayload);
	}
}
