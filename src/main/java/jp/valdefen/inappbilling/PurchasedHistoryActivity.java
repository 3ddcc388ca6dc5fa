/*
 * Lists the stored purchases, showing each product id over its date, from a database that is
 * opened in onCreate and closed in onDestroy.
 */
package jp.valdefen.inappbilling;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * the list of stored purchases, newest first
 */
public class PurchasedHistoryActivity extends ListActivity {

	private PurchaseDatabase mDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new PurchaseDatabase(this);
		// The productId and purchaseDate columns fill text1 and text2. Flags 0 registers no
		// content observer, so the list does not refresh by itself.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				mDb.queryPurchaseHistory(),
				new String[] { "productId", "purchaseDate" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onDestroy() {
		// The database the cursor reads from is closed before the activity is torn down.
		mDb.close();
		super.onDestroy();
	}
}
