package com.talvito.news.southafrica;

import android.app.Activity;
import android.view.WindowManager;

public class UIUtils {
	/**
	 * Keeps the screen on while the activity's window is shown.
	 */
	public static void setKeepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
