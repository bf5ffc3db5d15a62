// Stand-in for the StartApp SDK, which these machines can't have.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String applicationId, boolean returnAdsEnabled) {
	}

	public static void enableReturnAds(boolean enabled) {
	}
}
