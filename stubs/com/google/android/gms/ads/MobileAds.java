// Stand-in for Google's AdMob SDK, which these machines can't have: no ad server is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}
}
