/*
 * Drives the feed screen under Robolectric, checking how it shows sites, categories and news. Each
 * test launches the activity through launch, which runs the main looper with waitUntil until tabs
 * appear or the screen is a single-category site. Feeds load on background threads, so later waits
 * poll for list rows or toast counts. Feeds come from the seeded database, from rows added with
 * insertFeed, or from a local HttpServer serving RSS, and an address that cannot be fetched drives
 * the failure path.
 */
package com.talvito.news.southafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.startapp.android.publish.banner.banner3d.Banner3D;
import com.sun.net.httpserver.HttpServer;
import com.talvito.news.southafrica.model.FeedDatabase;
import com.talvito.news.southafrica.network.RemoteAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedItemActivityTest {
	/**
	 * A fetch from this address fails, leaving an empty list and the news_not_loaded message,
	 * which the last tests rely on.
	 */
	private static final String UNREACHABLE = "http://127.0.0.1:1/rss";
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<FeedItemActivity> controller;

	/** Runs the main looper while background loads finish, for at most five seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds. The loop does not fail on timeout, so
		// the assertions that follow report it.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Runs pending main-thread work, such as posted load results, even when the condition was
		// already true at the first check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FeedItemActivity launch(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(FeedItemActivity.class, intent).setup();
		final FeedItemActivity activity = controller.get();
		waitUntil(() -> activity.isSingleCategorySite() || ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount() > 0);
		return activity;
	}

	private FeedItemActivity launchSingleFeedSite(String url) throws InterruptedException {
		return launch(new Intent(context, FeedItemActivity.class).putExtra(FeedItemActivity.LEAF, true)
				.putExtra(FeedItemActivity.URL, url).putExtra(FeedItemActivity.SITE_NAME, "Site"));
	}

	/**
	 * Leaves url unset, so a category inserted here has no feed address.
	 */
	private static long insertFeed(SQLiteDatabase db, long parentId, String name, int invisible) {
		final ContentValues values = new ContentValues();
		values.put("parentid", parentId);
		values.put("name", name);
		values.put("invisible", invisible);
		return db.insert(FeedDatabase.TABLE_FEEDS, null, values);
	}

	private static List<CharSequence> tabTitles(FeedItemActivity activity) {
		final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		final List<CharSequence> titles = new ArrayList<>();
		for(int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTabAt(i).getText());
		}
		return titles;
	}

	@Test
	public void launcherShowsTheBundledSitesWithTheirCategoriesSeeded() throws Exception {
		final FeedItemActivity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		// A fresh launch creates the database, so these tabs and the category row below come from
		// the OPML seeding.
		assertEquals("[News24, Mail & Guardian, TimesLIVE, Daily Maverick, Moneyweb]", tabTitles(activity).toString());

		// Self-join on parentid. News24's first child by _id is its first nested outline, because
		// insertOutlines gives children ids right after their parent.
		final Cursor child = new FeedDatabase(context).getReadableDatabase().rawQuery("SELECT c.name FROM feeds c "
				+ "JOIN feeds p ON c.parentid = p._id WHERE p.name = ? ORDER BY c._id", new String[] { "News24" });
		assertTrue(child.moveToFirst());
		assertEquals("Top Stories", child.getString(0));
	}

	@Test
	public void siteShowsItsVisibleCategoriesAsTabsAndInThePopup() throws Exception {
		final SQLiteDatabase db = new FeedDatabase(context).getWritableDatabase();
		// A parent of -1 matches the top level used by FeedDatabase's seeding; Hidden has
		// invisible 1 and is expected to be missing from both the tabs and the popup.
		final long site = insertFeed(db, -1, "Site", 0);
		insertFeed(db, site, "Local", 0);
		insertFeed(db, site, "Hidden", 1);
		insertFeed(db, site, "Sport", 0);
		final FeedItemActivity activity = launch(new Intent(context, FeedItemActivity.class)
				.putExtra(FeedItemActivity.PARENT_FEED, site).putExtra(FeedItemActivity.SITE_NAME, "Site"));
		assertEquals("Site", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
		assertEquals("[Local, Sport]", tabTitles(activity).toString());
		// The categories have no feed address, so each page that loads says it could not.
		waitUntil(() -> ShadowToast.shownToastCount() == 1);

		// The category popup lists the same two visible categories. Choosing index 1 moves the
		// pager to Sport, whose page then loads and fails, giving the second toast.
		activity.findViewById(R.id.buttonCategory).performClick();
		final ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, popup.getAdapter().getCount());
		assertEquals("Sport", popup.getAdapter().getItem(1));
		popup.performItemClick(null, 1, 1);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void singleFeedSiteListsRefreshesAndOpensItemsWithTransitions() throws Exception {
		// A one-element array, so the server's lambda, which can only capture effectively final
		// variables, sees the text changed later for the refresh.
		final String[] rss = { "<rss><channel><item><title>First</title><link>http://news.example/1</link></item>"
				+ "<item><title>Second</title><link>http://news.example/2</link></item></channel></rss>" };
		// Port 0 lets the system pick a free port, which is read back to build the feed URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A response length of 0 makes HttpServer send the body chunked, so its size need not
			// be known.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(rss[0].getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		try {
			final FeedItemActivity activity = launchSingleFeedSite("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			final ListView list = (ListView) activity.findViewById(R.id.newsList);
			waitUntil(() -> list.getCount() == 2);
			// A single-feed site is expected to hide the tab bar.
			assertEquals(View.GONE, activity.findViewById(R.id.tabbarContainer).getVisibility());
			assertEquals("Second", list.getItemAtPosition(1));

			// Refresh is called directly on the fragment, as a swipe would, and the list must then
			// show the new first title.
			rss[0] = rss[0].replace("First", "Updated");
			((FeedItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).onRefresh();
			waitUntil(() -> "Updated".equals(list.getItemAtPosition(0)));
			assertEquals("Updated", list.getItemAtPosition(0));

			// Recreated, as on rotation, the screen keeps its list without loading it again.
			server.stop(0);
			// The server is already stopped, so Updated can only come from the fragment's saved
			// titles and links.
			final FeedItemActivity recreated = controller.recreate().get();
			final ListView kept = (ListView) recreated.findViewById(R.id.newsList);
			assertEquals("Updated", kept.getItemAtPosition(0));

			// Row 1 is expected to open the second item's link through ACTION_VIEW.
			kept.performItemClick(null, 1, 1);
			final Intent opened = shadowOf(recreated).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://news.example/2", opened.getDataString());
			// The expected resources are the enter animation that setEnterAnimation passes and the
			// exit animation that setLeaveAnimation passes.
			assertEquals(android.R.anim.slide_in_left, shadowOf(recreated).getPendingTransitionEnterAnimationResourceId());
			recreated.finish();
			assertEquals(android.R.anim.slide_out_right, shadowOf(recreated).getPendingTransitionExitAnimationResourceId());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void unreachableFeedLeavesTheListEmptyAndSaysSo() throws Exception {
		final FeedItemActivity activity = launchSingleFeedSite(UNREACHABLE);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.news_not_loaded), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.newsList)).getCount());
	}

	private ViewGroup adContainerFor(String adTypes) throws Exception {
		if(adTypes != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RemoteAdType.HOME_SCREEN_AD_TYPES, adTypes).commit();
		}
		return (ViewGroup) launchSingleFeedSite(UNREACHABLE).findViewById(R.id.adContainer);
	}

	@Test
	public void bannerChainTriesNetworksInTurn() throws Exception {
		// A null argument writes nothing, so this launch reads RemoteAdType's default of 2,4,1.
		// The chain is expected to end on a Banner3D, to show no banner with 2 alone, and to get
		// past 9 to reach 1.
		final ViewGroup byDefault = adContainerFor(null);
		assertEquals(1, byDefault.getChildCount());
		assertTrue(byDefault.getChildAt(0) instanceof Banner3D);
		assertEquals(0, adContainerFor("2").getChildCount());
		assertTrue(adContainerFor("9,1").getChildAt(0) instanceof Banner3D);
	}

	@Test
	public void menuHidesEditForSingleFeedSitesAndShareOutsideGoogleStore() throws Exception {
		// On a single-feed screen the edit item is expected to be absent, and the share item too
		// while no installer is set.
		final Toolbar leaf = (Toolbar) launchSingleFeedSite(UNREACHABLE).findViewById(R.id.toolbar);
		assertNull(leaf.getMenu().findItem(R.id.menu_edit));
		assertNull(leaf.getMenu().findItem(R.id.menu_share_this_app));

		// isGoogleAppStore compares the installer with this name, so the site screen is then
		// expected to offer edit and share and to keep the screen on.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
		final FeedItemActivity site = launch(new Intent(context, FeedItemActivity.class));
		final Toolbar toolbar = (Toolbar) site.findViewById(R.id.toolbar);
		assertNotNull(toolbar.getMenu().findItem(R.id.menu_edit));
		assertNotNull(toolbar.getMenu().findItem(R.id.menu_share_this_app));
		// This is the flag that UIUtils.setKeepScreenOn adds.
		assertTrue((site.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
