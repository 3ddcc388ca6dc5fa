/*
 * Wraps one shared analytics tracker. init must run before trackPageView or dispatch, since both
 * use the static tracker that init sets, and page views wait in the tracker until dispatch sends
 * them.
 */
package jp.valdefen.endanmaku2;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * page views sent to analytics
 */
public class AnalyticsHelper {

	private static GoogleAnalyticsTracker tracker;

	public static void init(Context context) {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(context.getString(R.string.analytics_account_id), context);
	}

	public static void trackPageView(String page) {
		tracker.trackPageView(page);
	}

	public static void dispatch() {
		tracker.dispatch();
	}
}
