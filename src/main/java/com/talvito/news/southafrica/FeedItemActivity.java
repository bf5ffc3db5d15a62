/*
 * Shows news for one feed, either as a single FeedItemFragment when the intent marks the feed as a
 * leaf, or as a tabbed ViewPager whose pages are the visible child feeds read through a cursor
 * loader. onCreate reads parentFeedId and isLeaf from the intent, and createContent picks the
 * layout. In tab mode, each cursor from the loader goes to CursorPagerAdapter, which builds one
 * fragment per row and supplies the titles for the tabs and the category popup. The first
 * non-empty cursor triggers a news load on page 0 and fills the popup, and each later page
 * selection loads that page. Separately, banner ads are tried from an ordered list of network
 * codes, moving to the next code when one fails.
 */
package com.talvito.news.southafrica;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.talvito.news.southafrica.model.FeedCursorLoader;
import com.talvito.news.southafrica.network.RemoteAdType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.BannerListener;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Acts as its own LoaderCallbacks, so the pager's cursor arrives in onLoadFinished.
 */
public class FeedItemActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String WEB_BROWSER_ACTIVITY_RETURN_KEY = "WEB_BROWSER_ACTIVITY_RETURN_KEY";
	public static final boolean WEB_BROWSER_ACTIVITY_RETURN_VALUE = true;

	/**
	 * Keys shared by the launching intent and the fragment argument bundles; PATH is written here
	 * both for the single fragment and for every pager page.
	 */
	public static final String URL = "com.talvito.news.southafrica.FeedItemActivity.URL";
	public static final String SITE_NAME = "com.talvito.news.southafrica.FeedItemActivity.SiteName";
	public static final String PARENT_FEED  = "com.talvito.news.southafrica.FeedItemActivity.ParentFeed";
	public static final String FEED_NAME  = "com.talvito.news.southafrica.FeedItemActivity.FeedName";
	public static final String LEAF  = "com.talvito.news.southafrica.FeedItemActivity.Leaf";
	public static final String PATH = "com.talvito.news.southafrica.FeedItemActivity.FeedPath";

	/**
	 * Used only for the child-feed cursor; onCreateLoader returns null for any other id.
	 */
	private static final int PAGER_LOADER_ID = 2000000001;

	/**
	 * Is -1 when the PARENT_FEED extra is missing, and that value still goes into the loader's
	 * parentid selection argument.
	 */
	private long parentFeedId;
	private boolean isLeaf;

	private ViewPager pager;
	private ListPopupWindow categoryPopup;
	private CursorPagerAdapter pagerAdapter;
	/**
	 * Makes the page-0 load and the popup fill happen once, on the first non-empty cursor; later
	 * cursors are only swapped into the adapter.
	 */
	private boolean needToLoadFirstFragment = true;

	/**
	 * Only incremented, never reset, so a later call to loadBannerAd resumes from the current
	 * position rather than from the start of the list.
	 */
	private int currentBannerAdNetworkIndex = 0;
	private int[] bannerAdNetworks;
	private RelativeLayout adContainer;
	private MoPubView bannerMoPub;
	private Banner3D bannerStartApp;
	private AdView bannerAdMob;

	public boolean closed;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// Missing extras give -1 and false, so an intent without LEAF opens tab mode.
		parentFeedId = intent.getLongExtra(PARENT_FEED, -1);
		isLeaf = intent.getBooleanExtra(LEAF, false);

		setContentView(R.layout.feed_item_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.icon);

		final Drawable overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
		toolbar.setOverflowIcon(overflowIcon);

		// Must run after setSupportActionBar, because createContent writes the subtitle through
		// getSupportActionBar.
		createContent();

		loadBannerAd();
	}
	
	private void createContent() {
		final Intent intent = getIntent();
		final String parentPath = intent.getStringExtra(SITE_NAME);
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setSubtitle(parentPath);

		if(isLeaf) {
			initSingleFragment();
		} else {
			initTabBarFragments();
		}
	}
	
	public boolean isSingleCategorySite() {
		return isLeaf;
	}
	
	public void showListDialog() {
	}

	private void initSingleFragment() {
		findViewById(R.id.tabbarContainer).setVisibility(View.GONE);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the earlier fragment, so a new one is
		// added only when the container is empty, which avoids stacking a duplicate.
		Fragment f = fragmentManager.findFragmentById(R.id.contentContainer);
		if(f == null) {
			FeedItemFragment singleFeedItemFragment = new FeedItemFragment();
			singleFeedItemFragment.needToLoadNewsFromNetworkOnActivityCreated = true;

			// Reuses the intent's own extras as arguments; a leaf has no child category, so its
			// PATH is just the site name.
			Bundle args = getIntent().getExtras();
			args.putString(PATH, args.getString(SITE_NAME));
			singleFeedItemFragment.setArguments(args);
			fragmentManager.beginTransaction().replace(R.id.contentContainer, singleFeedItemFragment).commit();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;		
		if(id == PAGER_LOADER_ID) {
			// Selects visible children of this feed; for parentFeedId 7 the arguments are {"7",
			// "0"}, and "ASC" is passed to FeedCursorLoader unchanged.
			final String selection = "parentid=? AND invisible=?";
			final String[] selectionArgs = { ""+parentFeedId, "0" };
			final String sortOrder = "ASC";
			loader = new FeedCursorLoader(this, selection, selectionArgs, sortOrder) ;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		pagerAdapter.swapCursor(cursor);
		// An empty or null cursor leaves the flag set, so a later non-empty cursor still triggers
		// the first load and the popup fill.
		if(cursor != null && cursor.getCount() > 0 && needToLoadFirstFragment) {
			needToLoadFirstFragment  = false;
			tryToLoadFirstFragment();
			setCategoryPopupContent();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		pagerAdapter.swapCursor(null);
	}


	private void initTabBarFragments() {
		// Inflated with no parent and then added by hand to contentContainer, after the tabs have
		// been linked to it.
		pager =  (ViewPager) getLayoutInflater().inflate(R.layout.feed_item_paper, null);
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(pager);
		final ViewGroup contentContainer = (ViewGroup)findViewById(R.id.contentContainer);
		contentContainer.addView(pager);

		final Intent intent = getIntent();
		final String parentPath = intent.getStringExtra(SITE_NAME);
		
		pagerAdapter = new CursorPagerAdapter(getSupportFragmentManager(), this, parentFeedId, parentPath);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// instantiateItem returns the fragment already held for that position or creates
				// one, so the selected page can be told to load.
				FeedItemFragment fragment =  (FeedItemFragment)pagerAdapter.instantiateItem(pager, position);
				if(fragment != null) {
					fragment.loadNewsFromNetworkWithoutSwipeRefreshLayout();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}			
		});

		// The popup is built empty here; its rows are filled in onLoadFinished once the titles
		// exist.
		createCategoryList();
		
		// initLoader reuses an existing loader across configuration changes and delivers its
		// current cursor again.
		getSupportLoaderManager().initLoader(PAGER_LOADER_ID, null, this);
	}

	private void createCategoryList() {
		final ImageButton categoryButton = (ImageButton) this.findViewById(R.id.buttonCategory);
		categoryPopup = new ListPopupWindow(this);
		categoryPopup.setAnchorView(categoryButton);

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int width = displaymetrics.widthPixels;

		// Two thirds of the screen, capped at 250dp; on a 1080 px screen this gives 720, and at
		// density 3 the cap is 750, so 720 is used, while at density 2 the cap of 500 wins.
		final int listPopupWidth = width / 3 * 2;
		int maxPopupWidthDip = 250;
		int maxPopupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				maxPopupWidthDip, displaymetrics);
		if (listPopupWidth > maxPopupWidth) {
			categoryPopup.setWidth(maxPopupWidth);
		} else {
			categoryPopup.setWidth(listPopupWidth);
		}

		categoryPopup.setModal(true);
		categoryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Popup rows and pager pages come from the same cursor rows in the same order, so
				// a row's position is also its page index.
				pager.setCurrentItem(position);
				categoryPopup.dismiss();
			}
		});

		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoryPopup.show();
			}
		});
	}
	
	private void setCategoryPopupContent() {
		// Titles are read in cursor order, so each popup row matches its tab.
		final int count = pagerAdapter.getCount();
		final List<String> items = new ArrayList<>();
		
		for(int i = 0; i < count; i++) {
			items.add(pagerAdapter.getPageTitle(i).toString());
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.category_item, R.id.categoryText, items);
		categoryPopup.setAdapter(adapter);
	}

	/**
	 * True only when the page-0 fragment exists and is attached to an activity. Because it calls
	 * instantiateItem, which touches the fragment manager, it has to run on the UI thread.
	 */
	private boolean canLoadFirstFragment() {
		boolean canLoad = false;
		if(pagerAdapter != null) {
			FeedItemFragment fragment =  (FeedItemFragment)pagerAdapter.instantiateItem(pager, 0);
			if(fragment != null && fragment.getActivity() != null) {
				canLoad = true;
			}
		}
		return canLoad;
	}

	/**
	 * Loads page 0 at once if its fragment is attached; otherwise it polls from a background task
	 * until the fragment is attached.
	 */
	private void tryToLoadFirstFragment() {
		if (canLoadFirstFragment()) {
			FeedItemFragment fragment = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
			fragment.loadNewsFromNetworkWithoutSwipeRefreshLayout();
		} else {
			final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... nothing) {
					// Up to 30 checks 100 ms apart, about 3 seconds in all. If the fragment never
					// attaches, the task returns false and nothing is loaded.
					final int checkInterval = 100;
					final int maxWaitingTime = 3000;
					for (int i = 0; i < maxWaitingTime; i+= checkInterval) {
						// The adapter and fragment manager belong to the UI thread, so the check runs there.
						final FutureTask<Boolean> check = new FutureTask<>(new Callable<Boolean>() {
							@Override
							public Boolean call() {
								return canLoadFirstFragment();
							}
						});
						// get() blocks this background thread until the UI thread has run the
						// check. Any exception, such as an interruption, is swallowed, and the
						// loop moves to the next check without sleeping.
						runOnUiThread(check);
						try {
							if (check.get()) {
								return true;
							}
							Thread.sleep(checkInterval);
						} catch (Exception e) { }
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the UI thread, so the fragment can be touched
					// directly.
					if (result) {
						FeedItemFragment fragment = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
						fragment.loadNewsFromNetworkWithoutSwipeRefreshLayout();
					}
				}

			};
			// Runs on the parallel executor, so the polling does not wait behind other AsyncTasks
			// queued serially.
			AsyncTaskCompat.executeParallel(task);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feed, menu);
		
		// Leaf feeds drop the edit item; the share-app item stays only when the application
		// reports a Google app store build.
		if(isLeaf) menu.removeItem(R.id.menu_edit);
		if(!NewsApplication.getInstance().isGoogleAppStore()){
			menu.removeItem(R.id.menu_share_this_app);
		}
		
		return true;
	}

	/**
	 * Maps each cursor row to one page. Column indexes are cached per cursor in swapCursor, so
	 * getItem and getPageTitle only move the cursor and read from it.
	 */
	class CursorPagerAdapter extends FragmentStatePagerAdapter {

		private Cursor cursor;
		private FeedItemActivity activity;
		private long parentFeedId;
		private String parentPath;
		private int idIndex;
		private int nameIndex;
		private int urlIndex;
		private int mobileIndex;

		public CursorPagerAdapter(FragmentManager fm, FeedItemActivity activity, long parentFeedId, String parentPath) {
			super(fm);
			this.activity = activity;
			this.parentFeedId = parentFeedId;
			this.parentPath = parentPath;
		}

		/**
		 * Returns null when no cursor is set or the position is past the last row. PATH joins site
		 * and feed name, so site "News" and feed "Sports" give "News > Sports".
		 */
		@Override
		public Fragment getItem(int position) {
			FeedItemFragment result = null;

			if(cursor != null) {
				if(cursor.moveToPosition(position)) {
					Bundle args = new Bundle();
					args.putLong(FeedItemActivity.PARENT_FEED, cursor.getLong(idIndex));
					String feedName = cursor.getString(nameIndex);
					args.putString(FeedItemActivity.FEED_NAME, feedName);
					args.putString(FeedItemActivity.URL, cursor.getString(urlIndex));
					args.putString(FeedItemActivity.SITE_NAME, parentPath);
					args.putString(FeedItemActivity.PATH, parentPath + " > " + feedName);

					result = (FeedItemFragment) FeedItemFragment.instantiate(activity, FeedItemFragment.class.getName(), args); 
				}
			}

			return result;
		}

		@Override
		public CharSequence getPageTitle (int position) {
			String result = null;
			if(cursor != null) {
				if(cursor.moveToPosition(position)) {
					result = cursor.getString(nameIndex); 
				}
			}
			return result;
		}

		@Override
		public int getCount() {
			// Zero until the loader delivers a cursor, so the pager shows no pages before then.
			return (cursor == null ? 0 : cursor.getCount());
		}

		public Cursor getCursor() {
			return cursor;
		}

		/**
		 * The same cursor is ignored. A new non-null cursor has its column indexes looked up,
		 * where getColumnIndex gives -1 for an absent column, and the pager is then told to
		 * rebuild.
		 */
		public void swapCursor(Cursor newCursor) {
			if(cursor != newCursor) {
				cursor = newCursor;
				if(newCursor != null) {
					idIndex = newCursor.getColumnIndex("_id");
					nameIndex = newCursor.getColumnIndex("name");
					urlIndex = newCursor.getColumnIndex("url");
					mobileIndex = newCursor.getColumnIndex("mobile");
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets up the ad SDKs, reads the ordered list of network codes for the home screen, clears the
	 * container and starts at the current index.
	 */
	public void loadBannerAd() {
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		StartAppSDK.enableReturnAds(false);
		adContainer = (RelativeLayout) findViewById(R.id.adContainer);

		bannerAdNetworks = RemoteAdType.getAdTypeForHomeScreen(this);

		adContainer.removeAllViews();
		loadCurrentBannerAdNetwork();
	}

	private void loadCurrentBannerAdNetwork() {
		// Past the end of the list nothing is loaded. An unknown code is skipped at once through
		// loadNextBannerAdNetwork.
		if(currentBannerAdNetworkIndex < bannerAdNetworks.length) {
			int adType = bannerAdNetworks[currentBannerAdNetworkIndex];
			// 2 = AdMob, 4 = MoPub, 1 = StartApp
			if(adType == 2) {
				loadBannerAdMobAd();
			} else if(adType == 4) {
				loadBannerMoPubAd();
			} else if(adType == 1) {
				loadStartAppBanner();
			} else {
				loadNextBannerAdNetwork();
			}

		}
	}

	/**
	 * The view is added to the container only in onAdLoaded, so a failed request never shows an
	 * empty banner.
	 */
	private void loadBannerAdMobAd() {
		adContainer.removeAllViews();

		bannerAdMob = new AdView(this );
		bannerAdMob.setAdSize(AdSize.SMART_BANNER);
		bannerAdMob.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
		bannerAdMob.setAdListener(admobListener);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR ).build();
		bannerAdMob.loadAd(adRequest);
	}

	private void loadBannerMoPubAd() {
		adContainer.removeAllViews();

		bannerMoPub = new MoPubView(this);
		bannerMoPub.setAdUnitId("YOUR_MOPUB_BANNER_UNIT_ID");
		bannerMoPub.setBannerAdListener(bannerMoPubListener);
		bannerMoPub.loadAd();
	}

	/**
	 * Unlike the other two networks, this banner is added to the container at once. A failure
	 * still moves on to the next network.
	 */
	private void loadStartAppBanner() {
		bannerStartApp = new Banner3D(this);
		bannerStartApp.setBannerListener(bannerStartAppListener);
		addAdView(bannerStartApp);
	}

	/**
	 * Advances the index, then on the UI thread tears down the previous banners before loading the
	 * next network. For codes {2, 4, 1}, an AdMob failure moves the index to 1 and loads MoPub.
	 */
	private void loadNextBannerAdNetwork() {
		currentBannerAdNetworkIndex++;
		if(currentBannerAdNetworkIndex < bannerAdNetworks.length) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					destroyBannerAd();
					loadCurrentBannerAdNetwork();
				}
			};
			runOnUiThread(runnable);
		}
	}

	private AdListener admobListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int reason) {
			// The fallback runs only when more than one network is configured; with a single
			// network a failure stops here.
			if(bannerAdNetworks.length > 1) {
				loadNextBannerAdNetwork();
			}
		}

		@Override
		public void onAdLoaded() {
			addAdView(bannerAdMob);
		}
	};

	private MoPubView.BannerAdListener bannerMoPubListener = new MoPubView.BannerAdListener() {
		@Override
		public void onBannerLoaded(MoPubView banner) {
			addAdView(banner);
		}

		@Override
		public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
			if(bannerAdNetworks.length > 1) {
				loadNextBannerAdNetwork();
			}
		}

		@Override
		public void onBannerClicked(MoPubView banner) {}

		@Override
		public void onBannerExpanded(MoPubView banner) {}

		@Override
		public void onBannerCollapsed(MoPubView banner) {}
	};

	private BannerListener bannerStartAppListener = new BannerListener() {
		@Override
		public void onReceiveAd(View view) {

		}

		@Override
		public void onFailedToReceiveAd(View view) {
			if(bannerAdNetworks.length > 1) {
				loadNextBannerAdNetwork();
			}
		}

		@Override
		public void onClick(View view) {

		}
	};

	/**
	 * Posted to the UI thread so SDK callbacks can call it from any thread. Clearing the container
	 * first keeps at most one banner on screen, centred both ways.
	 */
	private void addAdView(final View view) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				adContainer.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				adContainer.addView(view, params);
			}
		};
		runOnUiThread(runnable);
	}

	private void destroyBannerAd() {
		// Each teardown has its own try block, so an exception from one SDK does not skip the
		// others. Nulled fields make onPause and onResume skip the AdMob calls.
		try {
			if (bannerStartApp != null) {
				bannerStartApp = null;
			}
		} catch (Exception e) {}

		try {
			if (bannerMoPub != null) {
				bannerMoPub.destroy();
				bannerMoPub = null;
			}
		} catch (Exception e) {}

		try {
			if (bannerAdMob != null) {
				bannerAdMob.destroy();
				bannerAdMob = null;
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyBannerAd();
	}

	@Override
	protected void onPause() {
		// The AdMob banner is paused before super.onPause and resumed before super.onResume.
		if(bannerAdMob != null) {
			bannerAdMob.pause();
		}
		super.onPause();
		closed = true;
	}

	@Override
	protected void onResume() {
		if(bannerAdMob != null) {
			bannerAdMob.resume();
		}
		super.onResume();
		closed = false;

		UIUtils.setKeepScreenOn(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		NewsApplication.setEnterAnimation(this);
	}

	@Override
	public void finish() {
		super.finish();
		NewsApplication.setLeaveAnimation(this);
	}
}
