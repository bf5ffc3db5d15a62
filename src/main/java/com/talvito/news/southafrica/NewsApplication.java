/*
 * Holds the app-wide instance, set in onCreate, along with small helpers: a check of which store
 * installed the app, and the paired transitions for opening and leaving a screen.
 */
package com.talvito.news.southafrica;

import android.app.Activity;
import android.app.Application;

public class NewsApplication extends Application {
	private static final String GOOGLE_APP_STORE_INSTALLER = "com.android.vending";

	private static NewsApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static NewsApplication getInstance() {
		// Null until the application's onCreate has run.
		return instance;
	}

	/**
	 * Whether this copy was installed from Google's store.
	 */
	public boolean isGoogleAppStore() {
		// The constant is on the left, so a null installer name gives false.
		return GOOGLE_APP_STORE_INSTALLER.equals(getPackageManager().getInstallerPackageName(getPackageName()));
	}

	public static void setEnterAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}

	public static void setLeaveAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
}
