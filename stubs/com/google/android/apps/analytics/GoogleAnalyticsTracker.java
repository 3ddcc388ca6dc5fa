/*
 * Stand-in for the Google Analytics for Android tracker, which no registry serves: it keeps the
 * page views until dispatch, then logs each one under the tag "Analytics" and clears them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	public synchronized boolean dispatch() {
		for (String page : pageViews) {
			Log.i("Analytics", accountId + " " + page);
		}
		pageViews.clear();
		return true;
	}
}
