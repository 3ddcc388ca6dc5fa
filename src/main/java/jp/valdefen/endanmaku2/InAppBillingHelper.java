package jp.valdefen.endanmaku2;

import jp.valdefen.inappbilling.BillingService;

/**
 * the static bridge that Unity's shop calls
 */
public class InAppBillingHelper {

	// the index of the item being bought, in itemNameId and itemCodeId
	public static int itemIndex = 0;

	private static BillingService billingService;

	public static void init(BillingService service) {
		billingService = service;
	}

	// Unity's shop buys the item at this index; the answer to the billing check opens the terms dialog.
	public static void buyItem(int index) {
		itemIndex = index;
		billingService.checkBillingSupported();
	}
}
