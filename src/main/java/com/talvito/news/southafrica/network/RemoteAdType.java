package com.talvito.news.southafrica.network;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The order of banner ad networks, as the remote configuration sets it: 2 AdMob, 4 MoPub,
 * 1 StartApp.
 */
public class RemoteAdType {
	/**
	 * Default shared preference holding the home screen's networks as a comma-separated list.
	 */
	public static final String HOME_SCREEN_AD_TYPES = "home_screen_ad_types";
	private static final String DEFAULT_HOME_SCREEN_AD_TYPES = "2,4,1";

	public static int[] getAdTypeForHomeScreen(Context context) {
		final String[] types = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(HOME_SCREEN_AD_TYPES, DEFAULT_HOME_SCREEN_AD_TYPES).split(",");
		final int[] adTypes = new int[types.length];
		for(int i = 0; i < types.length; i++) {
			adTypes[i] = Integer.parseInt(types[i].trim());
		}
		return adTypes;
	}
}
