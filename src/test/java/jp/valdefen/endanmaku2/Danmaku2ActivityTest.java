/*
 * Drives the main activity under Robolectric and checks its effects through the Unity and
 * analytics log lines, shared preferences, the purchase database and views. Helpers start an
 * activity, idle the main looper so posted work runs, read back what was sent to Unity, and push a
 * purchase through Unity's shop. Tests cover the wake lock and screen-lock setting, sound resume
 * after pause and unlock, key handling, the menu, unpaid and paid purchases, the restore on start,
 * analytics, and the daily present with an answering server and with a silent one.
 */
package jp.valdefen.endanmaku2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jp.valdefen.inappbilling.PurchaseDatabase;
import jp.valdefen.inappbilling.PurchasedHistoryActivity;
import jp.valdefen.server.DailyPresentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Danmaku2ActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final String presentUrl = context.getString(R.string.url_daily_present);

	/**
	 * Runs everything queued on the main looper, so posted work is done before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<Danmaku2Activity> start() {
		// setup runs create, start, postCreate, resume and visible, so the work started in
		// onResume has already begun.
		return Robolectric.buildActivity(Danmaku2Activity.class).setup();
	}

	private static List<String> unity() {
		// Reads back what Java sent to Unity from the log lines under the tag Unity, for example
		// ItemShop.buyItem(bomb3).
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static boolean wakeLockHeld() {
		// Checks only the newest wake lock, so after a second start the result reflects the new
		// activity.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	// Unity's shop buys the item at index
	private static AlertDialog buy(int index) {
		// The support answer is posted through the observer's Handler, so idle lets it run and its
		// dialog open before the latest dialog is read.
		InAppBillingHelper.buyItem(index);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void clickContinue(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Menu menu(Danmaku2Activity activity) {
		// Runs both menu callbacks the way the framework does, so the items depend on the
		// activity's current state, such as shop mode.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void awaitIndicatorHidden(Danmaku2Activity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progressBar1);
		// Idles at least once, then keeps trying for up to 500 rounds of 10 ms (about 5 seconds)
		// until the bar is GONE. The final idle runs anything the request thread posted.
		for (int i = 0; i < 500 && (i == 0 || progress.getVisibility() != View.GONE); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void startShowsUnityAndBannerAndHoldsWakeLock() {
		Danmaku2Activity activity = start().get();
		ViewGroup unityLayout = activity.findViewById(R.id.UnityLayout);
		assertSame(activity.mUnityPlayer.getView(), unityLayout.getChildAt(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
		// screen_lock_mode defaults to false, so the first activity holds the lock.
		assertTrue(wakeLockHeld());

		// With screen_lock_mode stored as true, a new activity holds no wake lock.
		new Config(context).setScreenLockMode(true);
		start();
		assertFalse(wakeLockHeld());
	}

	@Test
	public void pauseRaisesSoundResumeUntilResumeOrUnlock() {
		ActivityController<Danmaku2Activity> controller = start();
		controller.pause().stop();
		// Stopping after a pause raises soundResume to 1 and releases the wake lock.
		assertEquals(1, AppHelper.soundResume);
		assertFalse(wakeLockHeld());
		controller.start().resume();
		assertEquals(0, AppHelper.soundResume);
		assertTrue(wakeLockHeld());

		controller.pause();
		// While the keyguard reports restricted input, resume leaves soundResume at 1 until
		// ACTION_USER_PRESENT arrives.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		controller.resume();
		assertEquals(1, AppHelper.soundResume);
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(0, AppHelper.soundResume);
	}

	@Test
	public void backGoesToUnityAndMenuCountsAfterLongPress() throws Exception {
		Danmaku2Activity activity = start().get();
		// BACK is consumed, and the activity does not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// MENU presses soon after a key up are not consumed. After the 250 ms wait one is, and
		// another key up starts the wait again.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		Thread.sleep(250);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
	}

	@Test
	public void quitEndsTheApp() {
		Danmaku2Activity activity = start().get();
		Menu menu = menu(activity);
		// Outside shop mode, the first item is Quit.
		assertEquals("Quit", menu.getItem(0).getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidPurchaseShowsTermsAndSendsNothing() {
		Danmaku2Activity activity = start().get();
		// Index 3 is memory10000, the fourth entry in Consts. The billing service defaults to
		// unpaid, so Continue stores nothing and sends nothing.
		AlertDialog dialog = buy(3);
		assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.item_name_memory10000)));
		// The neutral button starts a VIEW intent for the terms page.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(activity.getString(R.string.url_terms), terms.getDataString());
		clickContinue(dialog);
		assertTrue(unity().stream().noneMatch(message -> message.startsWith("ItemShop")));
		assertEquals(0, new PurchaseDatabase(context).queryPurchaseHistory().getCount());
	}

	@Test
	public void paidPurchaseGoesToUnityAndIsStored() {
		// Paying is stored in preferences, so every purchase in this test is paid.
		MarketBillingService.setPaying(context, true);
		Danmaku2Activity activity = start().get();
		clickContinue(buy(0));
		// Index 0 is bomb3, and the paid order is both sent to Unity and stored.
		assertTrue(unity().contains("ItemShop.buyItem(bomb3)"));
		assertEquals(1, new PurchaseDatabase(context).queryPurchaseHistory().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

		// Index 11 is the ads remover. Buying it makes the banner INVISIBLE, and a newly created
		// activity reads the stored setting and keeps the banner hidden.
		clickContinue(buy(11));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		Danmaku2Activity next = Robolectric.buildActivity(Danmaku2Activity.class).create().get();
		assertEquals(View.INVISIBLE, next.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void unsupportedBillingWarns() {
		MarketBillingService.setBillingSupported(context, false);
		start();
		// When billing is unsupported, the dialog shows the unsupported message instead of the
		// terms.
		assertEquals(context.getString(R.string.dialog_message_unsupport_billing), shadowOf(buy(0)).getMessage());
	}

	@Test
	public void startRestoresPaidOrdersAndShopMenuShowsThem() {
		MarketBillingService.setPaying(context, true);
		// This order is paid before the activity starts. The restore on start sends it to Unity
		// and stores it, and the history then shows it.
		MarketBillingService.requestPurchase(context, "retryck3", "1");
		Danmaku2Activity activity = start().get();
		assertTrue(unity().contains("ItemShop.buyItem(retryck3)"));

		// In shop mode, the first menu item opens the purchase history instead of Quit.
		AppHelper.setShopMode(true);
		Menu menu = menu(activity);
		assertEquals("Purchased history", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PurchasedHistoryActivity history = Robolectric.buildActivity(PurchasedHistoryActivity.class, intent).setup().get();
		assertEquals(1, history.getListAdapter().getCount());
		// Column 1 of the history cursor is productId.
		assertEquals("retryck3", ((Cursor) history.getListAdapter().getItem(0)).getString(1));
	}

	@Test
	public void startTracksAndDispatchesStart() {
		start();
		// The tracker logs page views only on dispatch, so finding /start shows that it was both
		// tracked and dispatched.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.endsWith(" /start")));
	}

	@Test
	public void resumeGetsTheDailyPresentOnceADay() throws Exception {
		// The server answers with the present for the date in the request.
		HttpServer server = DailyPresentServer.start(presentUrl);
		ActivityController<Danmaku2Activity> controller = start();
		// The request runs on its own thread, so the test waits for the bar to hide before reading
		// what Unity received.
		awaitIndicatorHidden(controller.get());
		server.stop(0);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		assertTrue(unity().contains("DailyPresent.receivePresent(" + DailyPresentServer.presentOf(today) + ")"));

		// a request now would wait on this server, which never answers
		try (ServerSocket silent = new ServerSocket(URI.create(presentUrl).getPort())) {
			// Today's date is now stored, so resume returns before it shows the bar or reaches the
			// silent socket.
			controller.pause().resume();
			idle();
			assertEquals(View.GONE, controller.get().findViewById(R.id.progressBar1).getVisibility());
		}
	}

	@Test
	public void failedPresentRequestIsAskedAgain() throws Exception {
		ActivityController<Danmaku2Activity> controller;
		try (ServerSocket silent = new ServerSocket(URI.create(presentUrl).getPort())) {
			// The socket accepts connections but never replies, so the request is still pending
			// and the bar is still visible right after start.
			controller = start();
			assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progressBar1).getVisibility());
		}
		// Closing the socket makes the pending request fail. The date stays unstored, and the bar
		// hides.
		awaitIndicatorHidden(controller.get());
		HttpServer server = DailyPresentServer.start(presentUrl);
		// Because the failed request saved no date, resume asks again, and this time the server
		// answers.
		controller.pause().resume();
		awaitIndicatorHidden(controller.get());
		server.stop(0);
		assertTrue(unity().stream().anyMatch(message -> message.startsWith("DailyPresent.receivePresent(")));
	}
}
