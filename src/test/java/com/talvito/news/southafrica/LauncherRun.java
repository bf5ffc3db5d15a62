/*
 * Launches whichever activity the app's launcher intent names and waits for a first toast, or
 * about five seconds. It then prints the title and subtitle, the tabs, the news rows, the latest
 * message and each banner in the ad container.
 */
package com.talvito.news.southafrica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and prints what the screen
 * shows. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
	@Test
	public void run() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launcher intent's component, so changing the launcher activity
		// needs no change here.
		final Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		FeedItemActivityTest.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		System.out.println(activity.getTitle() + ", subtitle: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
		final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		for(int i = 0; i < tabs.getTabCount(); i++) {
			// The selected tab is marked [tab], and the others get a marker of the same width so
			// the names line up.
			System.out.println((tabs.getTabAt(i).isSelected() ? "[tab] " : " tab  ") + tabs.getTabAt(i).getText());
		}
		final ListView list = (ListView) activity.findViewById(R.id.newsList);
		// newsList may not be found, and then no news lines print.
		for(int i = 0; list != null && i < list.getCount(); i++) {
			System.out.println("  news: " + list.getItemAtPosition(i));
		}
		System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		final ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.adContainer);
		for(int i = 0; i < adContainer.getChildCount(); i++) {
			final Object banner = adContainer.getChildAt(i);
			// A banner that is a TextView prints its text; any other prints its toString.
			System.out.println("Banner: " + (banner instanceof TextView ? ((TextView) banner).getText() : banner));
		}
	}
}
