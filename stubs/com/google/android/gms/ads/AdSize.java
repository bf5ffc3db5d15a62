// Stand-in for Google's AdMob SDK, which these machines can't have.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
