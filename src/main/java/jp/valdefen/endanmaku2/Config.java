package jp.valdefen.endanmaku2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * the game's stored settings
 */
public class Config {

	private final SharedPreferences prefs;

	public Config(Context context) {
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	// the ad view is shown until the ads remover is bought
	public boolean getEnableAdView() {
		return prefs.getBoolean("enable_ad_view", true);
	}

	public void setEnableAdView(boolean enabled) {
		prefs.edit().putBoolean("enable_ad_view", enabled).commit();
	}

	public int getLastVersionCode() {
		return prefs.getInt("last_version_code", 0);
	}

	public boolean getScreenLockMode() {
		return prefs.getBoolean("screen_lock_mode", false);
	}

	public void setScreenLockMode(boolean mode) {
		prefs.edit().putBoolean("screen_lock_mode", mode).commit();
	}

	// the day (yyyyMMdd) the daily present was last received
	public String getLastPresentDate() {
		return prefs.getString("last_present_date", "");
	}

	public void setLastPresentDate(String date) {
		prefs.edit().putString("last_present_date", date).commit();
	}
}
