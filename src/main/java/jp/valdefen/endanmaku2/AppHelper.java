package jp.valdefen.endanmaku2;

import android.app.Activity;

/**
 * the static bridge that Unity's scripts call
 */
public class AppHelper {

	// raised while the game is paused, cleared when its sound may resume
	public static int soundResume = 0;

	private static Config config;
	private static boolean shopMode = false;

	// a new activity starts outside the shop
	public static void init(Activity activity) {
		shopMode = false;
	}

	public static void setConfig(Config c) {
		config = c;
	}

	// set by Unity while its shop is open
	public static void setShopMode(boolean mode) {
		shopMode = mode;
	}

	public static boolean getShopMode() {
		return shopMode;
	}

	// set by Unity: keep no wake lock
	public static void setScreenLockMode(boolean mode) {
		config.setScreenLockMode(mode);
	}
}
