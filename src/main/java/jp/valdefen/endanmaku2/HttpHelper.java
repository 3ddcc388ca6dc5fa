/*
 * Asks the game's server for the day's present and passes the answer to Unity's DailyPresent
 * object. init must supply the activity and config before runDailyPresentChecker runs. That method
 * compares today with the stored date, shows the progress bar and starts a background thread for
 * the request, and the thread hides the bar again when it ends.
 */
package jp.valdefen.endanmaku2;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * requests to the game's server: the daily present
 */
public class HttpHelper {

	private static final String TAG = "HttpHelper";

	private static Danmaku2Activity activity;
	private static Config config;

	public static void init(Danmaku2Activity act, Config c) {
		activity = act;
		config = c;
	}

	// asks the server for the day's present once a day and hands the answer to Unity
	public static void runDailyPresentChecker() {
		// Locale.US keeps the yyyyMMdd digits in ASCII, so the string compares exactly with the
		// one stored by setLastPresentDate.
		final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (today.equals(config.getLastPresentDate())) {
			return;
		}
		// The thread captures the values the statics hold at this call.
		final Danmaku2Activity act = activity;
		final Config c = config;
		act.setProgressBar(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(act.getString(R.string.url_daily_present) + "?date=" + today);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								connection.getInputStream(), "UTF-8"));
						String present = reader.readLine();
						// The date is saved only after a reply line is read. A failed request
						// leaves the date unchanged, so the next call asks again.
						c.setLastPresentDate(today);
						UnityPlayer.UnitySendMessage("DailyPresent", "receivePresent", present);
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					Log.w(TAG, "daily present request failed", e);
				} finally {
					// The bar is hidden whether the request succeeded or threw.
					act.setProgressBar(false);
				}
			}
		}).start();
	}
}
