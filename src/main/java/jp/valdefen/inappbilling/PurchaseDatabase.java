/*
 * Keeps orders in a SQLite table with one row per order id. The table is opened writable in the
 * constructor and held until close. ResponseHandler writes through insertOrder, and the history
 * activity reads through queryPurchaseHistory.
 */
package jp.valdefen.inappbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.valdefen.inappbilling.Consts.PurchaseState;

/**
 * the stored purchases, one row an order
 */
public class PurchaseDatabase {

	private final SQLiteOpenHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE purchases (_id TEXT PRIMARY KEY, productId TEXT,"
						+ " state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening here runs onCreate on first use, so the table exists before any insert or query.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	// an order stored again keeps one row
	public void insertOrder(String orderId, String productId, PurchaseState state,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		// The state is stored as the enum's ordinal, so reordering PurchaseState would change what
		// the stored numbers mean.
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		// replace works as INSERT OR REPLACE on the _id primary key, so an order that is restored
		// again overwrites its row instead of adding a second one.
		mDb.replace("purchases", null, values);
	}

	/**
	 * Counts the rows whose payload equals the argument, and returns 0 when none match.
	 */
	public int queryPurchasedItemsByDeveloperPayload(String developerPayload) {
		return (int) DatabaseUtils.queryNumEntries(mDb, "purchases", "developerPayload = ?",
				new String[] { developerPayload });
	}

	// the purchase history, newest first
	public Cursor queryPurchaseHistory() {
		// purchaseTime is in milliseconds, so it is divided by 1000 before 'unixepoch'. For
		// example, 5000 ms becomes 5 seconds past the epoch, shown in local time.
		return mDb.rawQuery("SELECT _id, productId, datetime(purchaseTime / 1000, 'unixepoch',"
				+ " 'localtime') AS purchaseDate FROM purchases ORDER BY purchaseTime DESC", null);
	}
}
