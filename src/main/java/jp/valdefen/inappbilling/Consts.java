package jp.valdefen.inappbilling;

/**
 * in-app billing constants
 */
public class Consts {

	// product ids, in the order of Danmaku2Activity.itemNameId
	public static final String ITEM_ID_BOMB1 = "bomb3";
	public static final String ITEM_ID_BOMB2 = "bomb9";
	public static final String ITEM_ID_BOMB3 = "bomb18";
	public static final String ITEM_ID_MEMORY1 = "memory10000";
	public static final String ITEM_ID_MEMORY2 = "memory30000";
	public static final String ITEM_ID_MEMORY3 = "memory90000";
	public static final String ITEM_ID_MEMORY4 = "memory180000";
	public static final String ITEM_ID_MEMORY5 = "memory1000000";
	public static final String ITEM_ID_RETRYCK1 = "retryck3";
	public static final String ITEM_ID_RETRYCK2 = "retryck9";
	public static final String ITEM_ID_RETRYCK3 = "retryck18";
	public static final String ITEM_ID_ADS_REMOVER = "removeads";

	// the store's answer to a request
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_ERROR,
	}

	// the state of an order
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
	}
}
