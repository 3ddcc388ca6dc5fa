/*
 * Hosts the Unity game view inside an Android activity and connects it to in-app billing, banner
 * ads, analytics and the options menu. onCreate builds the Unity player, the billing service with
 * its purchase observer, the ad view and the helper singletons, all sharing one Config. The
 * observer's callbacks show the terms dialog, send purchase requests, hide ads and forward bought
 * item ids to Unity. Lifecycle methods keep the Unity player, wake lock, billing observer and
 * unlock receiver in step: what starts in onStart or onResume is stopped in onStop or onPause.
 */
package jp.valdefen.endanmaku2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.EnumMap;
import java.util.HashMap;

import jp.valdefen.inappbilling.BillingService;
import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;
import jp.valdefen.inappbilling.PurchaseDatabase;
import jp.valdefen.inappbilling.PurchaseObserver;
import jp.valdefen.inappbilling.PurchasedHistoryActivity;
import jp.valdefen.inappbilling.ResponseHandler;

public class Danmaku2Activity extends Activity {

	public static final int REQUEST_SHOW_ITEM_LIST = 10;

	public UnityPlayer mUnityPlayer;

	private PowerManager.WakeLock mWakeLock;
	private Config config;
	private KeyguardManager keyGuardMng;
	private BroadcastReceiver receiver;

	private static final String TAG = "Danmaku2Activity";

	// options menu
	private static final int MENU_ID_APP_END = Menu.FIRST;

	// ---- IN APP BILLING ------------------------------

	// application menu
	private enum EOptionsMenu{
		QUIT,
	}

	private static Activity act = null;

	/**
	 * Ids, icons and reverse lookup for the options menu; the static block fills all three so that
	 * QUIT gets id 0, and OPTIONS_MENU_VALUE maps 0 back to QUIT.
	 */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	private static final long LONG_PRESS_TIME = 200;
	/**
	 * Static time of the current MENU key press in milliseconds; 0 means no press is being timed,
	 * and onKeyUp resets it.
	 */
	private static long timer = 0;

	/**
	 * Id of the last item added in onCreateOptionsMenu, looked up again in onPrepareOptionsMenu to
	 * retitle that item.
	 */
	private int menuID = 0;
	static {
		int id = 0;
		OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, id++);
		OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
		for (EOptionsMenu menu : EOptionsMenu.values()) {
			OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(menu), menu);
		}
	}

	// purchase observer
	private ValdefenPurchaseObserver purchaseObserver;

	// billing service
	private BillingService billingService;

	// whether the ad view is shown
	private boolean enableAdView = true;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the activity's
	 * thread.
	 */
	private Handler handler = new Handler();

	// used to view the purchase status message
	private TextView purchaseStatusText;

	// item name id array
	static final int[] itemNameId = { R.string.item_name_bomb3,
			R.string.item_name_bomb9, R.string.item_name_bomb18,
			R.string.item_name_memory10000, R.string.item_name_memory30000,
			R.string.item_name_memory90000, R.string.item_name_memory180000,
			R.string.item_name_memory1000000, R.string.item_name_retryck3,
			R.string.item_name_retryck9, R.string.item_name_retryck18,
			R.string.item_name_removeads, };

	// item id array
	static final String[] itemCodeId = { Consts.ITEM_ID_BOMB1,
			Consts.ITEM_ID_BOMB2, Consts.ITEM_ID_BOMB3,
			Consts.ITEM_ID_MEMORY1, Consts.ITEM_ID_MEMORY2,
			Consts.ITEM_ID_MEMORY3, Consts.ITEM_ID_MEMORY4,
			Consts.ITEM_ID_MEMORY5, Consts.ITEM_ID_RETRYCK1,
			Consts.ITEM_ID_RETRYCK2, Consts.ITEM_ID_RETRYCK3,
			Consts.ITEM_ID_ADS_REMOVER, };

	/**
	 * Product id chosen in onBillingSupported and read later by the dialog's continue button.
	 */
	private String itemId = "";

	// Google Ad View
	private AdView mAdView;

	/**
	 * purchase observer valdefen's customized
	 */
	private class ValdefenPurchaseObserver extends PurchaseObserver {
		private PurchaseDatabase mDb;
		private Activity mActivity;

		public ValdefenPurchaseObserver(Handler handler, Activity activity) {
			super(activity, handler);
			mDb = new PurchaseDatabase(activity);
			mActivity = activity;
		}

		@Override
		public void onBillingSupported(boolean supported) {

			Log.i(TAG, "supported: " + supported);

			if (supported) {
				// The item index is read from InAppBillingHelper, not passed in, so it must be set
				// before the billing-supported check runs; an index outside 0 to 11 throws here.
				int index = InAppBillingHelper.itemIndex;
				itemId = itemCodeId[index];

				String msg = String.format(
						getString(R.string.dialog_message_terms_conditions),
						(getString(itemNameId[index])));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);

				builder.setTitle(R.string.dialog_title_terms_conditions);
				builder.setMessage(msg);
				builder.setNegativeButton(R.string.dialog_button_cancel, null);
				builder.setNeutralButton(
						R.string.dialog_button_terms_conditions_check_contract,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(getString(R.string.url_terms));
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						});
				// Continue starts the purchase; the current time in milliseconds is sent as the
				// developer payload, and onRequestPurchaseResponse looks that payload up in the
				// purchase database.
				builder.setPositiveButton(
						R.string.dialog_button_terms_conditions_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								billingService.requestPurchase(itemId,
										String.valueOf(System
												.currentTimeMillis()));
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);

				builder.setTitle(R.string.dialog_title_warning);
				builder.setMessage(R.string.dialog_message_unsupport_billing);
				builder.setPositiveButton(R.string.dialog_button_ok, null);

				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Any state change ends the pending-purchase message, whatever the new state; only
			// PURCHASED goes on to act on the item.
			hidePurchaseStatusText();

			if (purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
				// when the ad remover is purchased, hide the advertisement area.
				if (itemId.equals(Consts.ITEM_ID_ADS_REMOVER)) {

					// track only while ads are still enabled
					if (config.getEnableAdView()) {
						// Counted only while the config still shows ads, so a repeated PURCHASED
						// notice for the ad remover, for example from restoring transactions, is
						// not tracked twice.
						AnalyticsHelper.trackPageView("/buy/" + itemId);
					}

					// disable the ad view
					config.setEnableAdView(false);

					// Both the saved config and the live view are updated, so ads stay hidden on
					// the next start as well as now.
					enabledAd(false);

				} else {
					AnalyticsHelper.trackPageView("/buy/" + itemId);
				}

				// トランザクション状態を、Unityへ通知
				UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);
			}
		}

		public void onRequestPurchaseResponse(
				RequestPurchase request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
				// A count above 0 means a purchase with this payload is already stored, so there
				// is nothing left to wait for; with 0 the status message stays until
				// onPurchaseStateChange hides it.
				int itemCount = mDb
						.queryPurchasedItemsByDeveloperPayload(request.mDeveloperPayload);
				// If the same purchase request has already been processed and
				// stored, then remove the purchase status message.
				// Otherwise, display the purchase status message.
				if (itemCount > 0) {
					hidePurchaseStatusText();
				} else {
				    // Display the purchase status message
					purchaseStatusText.setVisibility(View.VISIBLE);
				}
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else if (responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				Log.i(TAG, "service unavailable");
			} else {
				Log.i(TAG, "purchase failed");
			}
		}

		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
			}
		}

		private void enabledAd(boolean enabled) {
			// Stores the flag on the activity, then the visibility change is posted to the
			// handler.
			enableAdView = enabled;

			// change the view status on the UI thread through the Handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (enabled) {
						mAdView.setVisibility(View.VISIBLE);
					} else {
						mAdView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		/**
		 * Remove purchase status message from the screen.
		 */
		private void hidePurchaseStatusText() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					purchaseStatusText.setVisibility(View.GONE);
				}
			});
		}
	}

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		act = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Config is created before AppHelper, the ad view and HttpHelper, which all read it.
        config = new Config(getApplicationContext());

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());

        AppHelper.init(this);
        AppHelper.setConfig(config);
		mUnityPlayer = new UnityPlayer(this);
        // Uses the player's saved gles_mode setting, or 1 when none is stored.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        FrameLayout layout = (FrameLayout)findViewById(R.id.UnityLayout);
        // The Unity view fills the UnityLayout frame.
        layout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // In-App-Billingサービス初期化
        purchaseObserver = new ValdefenPurchaseObserver(handler, this);
        billingService = new BillingService();
        billingService.setContext(this);
        InAppBillingHelper.init(billingService);

        // ad-mob
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest());
        // The saved flag decides the first visibility; the ad still loads when it is hidden.
        enableAdView = config.getEnableAdView();
        if (enableAdView) {
        	mAdView.setVisibility(android.view.View.VISIBLE);
        } else {
        	mAdView.setVisibility(android.view.View.INVISIBLE);
        }

        purchaseStatusText = (TextView) findViewById(R.id.text_purchase_status);
        // Hidden until a purchase request is accepted by the server.
        purchaseStatusText.setVisibility(View.GONE);

        // analytics
        AnalyticsHelper.init(this);

        // Httpリクエストヘルパー
        HttpHelper.init(this, config);

        // ロック解除のブロードキャストレシーバを作成
		receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_USER_PRESENT))         //ロック解除時
                {
                	if (AppHelper.soundResume == 1)
                	{
                	AppHelper.soundResume = 0;
                	}
                }
            }
        };

        // キーガードのマネージャ
        this.keyGuardMng = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    }

	/**
	 * Clears AppHelper.soundResume only when the keyguard is not showing; when it is, the receiver
	 * clears it after unlock. Also registers the unlock receiver, so it runs from onResume only.
	 */
	private void resumeUnitySound() {

		// キーガード(スワイプロック)がかかっていたら再開しない(USER_PRESENT側で処理する)
		if (keyGuardMng.inKeyguardRestrictedInputMode()) {
		}
		else {
			if (AppHelper.soundResume == 1)
			{
			AppHelper.soundResume = 0;
			}
		}

		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.registerReceiver(receiver, filter);
	}

    protected void onDestroy ()
    {
    	// Drops any held screen wake lock before the activity goes away.
    	ReleaseWakeLock();
        super.onDestroy();
    }
    protected void onResume()
    {
        super.onResume();
        // Run on every resume, before the Unity player and sound flag are resumed and the wake
        // lock is taken again.
        HttpHelper.runDailyPresentChecker();
        mUnityPlayer.resume();
        resumeUnitySound();
        AcquireWakeLock();
    }
    protected void onPause()
    {
    	// Matches the registration in resumeUnitySound; soundResume is set to 1 so the next resume
    	// or unlock can clear it.
    	unregisterReceiver(receiver);
    	AppHelper.soundResume = 1;
        ReleaseWakeLock();
    	mUnityPlayer.pause();
        super.onPause();
        // 残っているアクセスデータを送信する
        AnalyticsHelper.dispatch();
    }
    protected void onStart()
    {
        super.onStart();
        mUnityPlayer.resume();
        AcquireWakeLock();

        // Billing callbacks reach the observer only after this registration.
        ResponseHandler.register(purchaseObserver);

        // A last version code of 0 triggers a restore of past transactions, whose PURCHASED
        // notices go through onPurchaseStateChange.
        if (config.getLastVersionCode() == 0){
        	billingService.restoreTransactions();
        }

        // ad-mob
        AdRequest request = new AdRequest();
        // A new ad request is made on each start, in addition to the one in onCreate.
        mAdView.loadAd(request);

        // analytics
        AnalyticsHelper.trackPageView("/start");
        AnalyticsHelper.dispatch();
    }
    protected void onStop ()
    {
    	ReleaseWakeLock();
    	mUnityPlayer.pause();
        super.onStop();
    }
    /**
     * Passes orientation and similar changes on to the Unity player.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	// BACK goes to Unity, MENU is timed here and every other key goes to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		result = mUnityPlayer.onKeyDown(keyCode, event);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_MENU) {
            // The first MENU down starts the timer and returns false. Repeats within 200 ms
            // restart it and return false; once a repeat arrives over 200 ms after the last timer
            // start, the event is consumed. Example: down at 1000, repeat at 1150 (150 ms) sets
            // timer to 1150, repeat at 1400 (250 ms) returns true.
            if(timer == 0)
            {
                timer = System.currentTimeMillis();
            }
            else
            {
                long pressTime = System.currentTimeMillis() - timer;
                if(pressTime > LONG_PRESS_TIME)
                {
                    result = true;
                }
                else
                {
                    timer = System.currentTimeMillis();
                    result = false;
                }
            }
    	}
    	else {
	        result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// Any MENU release ends the press timing, whatever the result below.
    	if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            timer = 0;
        }

    	boolean result;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		result = mUnityPlayer.onKeyUp(keyCode, event);
    	}
    	else {
	        result = super.onKeyUp(keyCode, event);
    	}
    	return result;
    }

    // ------------------------------------------------
    // application menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu from string-array
        String[] labels = getResources().getStringArray(R.array.OptionsMenuLabels);
        // One item per enum value, titled from OptionsMenuLabels by its id, so that array needs an
        // entry at index 0 for QUIT.
        for (EOptionsMenu op : EOptionsMenu.values()) {
            menuID = OPTIONS_MENU_ID.get(op);
            MenuItem item = menu.add(Menu.NONE, menuID, Menu.NONE,
            		labels[menuID]);
            item.setIcon(OPTIONS_MENU_ICON.get(op));
        }

        return super.onCreateOptionsMenu(menu);
    }

	// -------------------------------------------
	// Option切り替え（ショップモード時は購入履歴）
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The same QUIT item is retitled each time the menu opens: purchase history in shop mode,
		// quit otherwise.
		MenuItem item = menu.findItem(menuID);

		if(AppHelper.getShopMode())
		{
			item.setTitle(getString(R.string.menu_purchased_history));
		}
		else
		{
			item.setTitle(getString(R.string.menu_quit_app));
		}

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet;
        int idItem = item.getItemId();

        // Every id in the map is reported as handled, even when the switch does nothing.
        if (OPTIONS_MENU_VALUE.containsKey(idItem)) {

            // menu
            switch (OPTIONS_MENU_VALUE.get(idItem)) {
            case QUIT:

            	// The same item opens the purchase history in shop mode and ends the app
            	// otherwise, matching the title set in onPrepareOptionsMenu.
            	if(AppHelper.getShopMode())
        		{
            		// 購入履歴画面を開く
            		Intent intent = new Intent(this, PurchasedHistoryActivity.class);
            		startActivity(intent);
        		}
            	else
            	{
            		// application end
	                super.finish();
	                // After finish, the process is killed so nothing keeps running in the
	                // background.
	                android.os.Process.killProcess(android.os.Process.myPid());
            	}
                break;
            default:
                break;
            }

            // result
            bRet = true;
        }

        else {

            // otherwise
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    // スクリーンロックモードでなければウェイクロックを取得する
    public void AcquireWakeLock() {

    	// In screen lock mode no wake lock is taken, so the screen may sleep as usual.
    	if(!config.getScreenLockMode())
    	{
			if ((mWakeLock != null)) {

				// スリープに入りにくい設定
				mWakeLock.acquire();
			}
    	}
	}

    public boolean ReleaseWakeLock() {

		// Returns true only when a held lock was released, and false when there is no lock or it
		// is not held.
		if ((mWakeLock != null) && (mWakeLock.isHeld())) {

			// パワーステータを元に戻す
			mWakeLock.release();
			return true;
		}
		return false;
	}

    // インジケータを表示/非表示する
	public void setProgressBar(boolean flag)
	{
		// Copied into a final local so the posted runnable can read it.
		final boolean show = flag;
		handler.post(new Runnable(){
			@Override
			public void run()
			{
                // The views are looked up each time on the handler thread; a missing view is
                // skipped, so the call works with layouts that lack either one.
                TextView tv = (TextView)findViewById(R.id.textView1);
                ProgressBar pg = (ProgressBar)findViewById(R.id.progressBar1);

                if(tv != null)
                {
                	if(show)
                    {
                		tv.setVisibility(View.VISIBLE);
                    }
                	else
                	{
                		tv.setVisibility(View.GONE);
                	}
                }
                if(pg != null)
                {
                	if(show)
                    {
                		pg.setVisibility(View.VISIBLE);
                    }
                	else
                	{
                		pg.setVisibility(View.GONE);
                	}
                }
			}
		});
	}
}
