/*
 * Shows the titles of one RSS feed in a pull-to-refresh list and opens an item's link when it is
 * tapped. A load runs on a background thread. It fetches the URL argument and parses the items
 * into title and link pairs with readItems. Back on the main thread it replaces the titles and
 * links lists, which the adapter reads directly. Loads start from onActivityCreated when
 * needToLoadNewsFromNetworkOnActivityCreated is set, or from a swipe, and both lists go into the
 * saved state so a re-created fragment shows them without fetching.
 */
package com.talvito.news.southafrica;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The news list of one feed: the titles of the RSS items at the URL argument.
 */
public class FeedItemFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Read only in onActivityCreated, so it must be set before the fragment reaches that step.
	 */
	public boolean needToLoadNewsFromNetworkOnActivityCreated;

	// Kept across view re-creation, and in the saved state; the list shows them once its view exists.
	private final List<String> titles = new ArrayList<>();
	private final List<String> links = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			// Refills the lists saved by onSaveInstanceState before any view exists; onCreateView
			// then binds them.
			titles.addAll(savedInstanceState.getStringArrayList("titles"));
			links.addAll(savedInstanceState.getStringArrayList("links"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copied because the Bundle takes an ArrayList while the fields are typed as List.
		outState.putStringArrayList("titles", new ArrayList<>(titles));
		outState.putStringArrayList("links", new ArrayList<>(links));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.feed_item_fragment, container, false);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The adapter reads the titles list itself, so a load edits that list and calls
		// notifyDataSetChanged rather than building a new adapter.
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles);
		final ListView newsList = (ListView) swipeRefreshLayout.findViewById(R.id.newsList);
		newsList.setAdapter(adapter);
		newsList.setOnItemClickListener(this);
		return swipeRefreshLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(needToLoadNewsFromNetworkOnActivityCreated) {
			loadNewsFromNetworkWithoutSwipeRefreshLayout();
		}
	}

	@Override
	public void onRefresh() {
		loadNewsFromNetworkWithoutSwipeRefreshLayout();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row's position also indexes links, because a load fills both lists in the same order.
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
	}

	/**
	 * Fetches the feed in the background; a feed that can't be fetched or read leaves the list as
	 * it was and shows a message.
	 */
	public void loadNewsFromNetworkWithoutSwipeRefreshLayout() {
		final String url = getArguments().getString(FeedItemActivity.URL);
		final AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... nothing) {
				// Any failure here, whether a bad URL, a read error or a parse error, becomes
				// null, which onPostExecute treats as not loaded.
				try (InputStream in = new URL(url).openStream()) {
					return readItems(in);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<String[]> items) {
				if(items == null) {
					// getActivity is null once the fragment is detached, so the message is skipped
					// then.
					if(isAdded()) {
						Toast.makeText(getActivity(), R.string.news_not_loaded, Toast.LENGTH_SHORT).show();
					}
				} else {
					// A successful load replaces the old items rather than appending to them.
					titles.clear();
					links.clear();
					for(String[] item : items) {
						titles.add(item[0]);
						links.add(item[1]);
					}
					// The adapter is null if the load finishes before onCreateView has run.
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				// Runs after a failure too, so the swipe spinner always stops.
				if(swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		};
		// Uses the parallel executor, so the loads of several fragments do not queue behind each
		// other.
		AsyncTaskCompat.executeParallel(task);
	}

	/**
	 * The title and link of each RSS item, in the feed's order.
	 */
	private static List<String[]> readItems(InputStream in) throws Exception {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		final List<String[]> items = new ArrayList<>();
		String[] item = null;
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			final String name = parser.getName();
			if(event == XmlPullParser.START_TAG && "item".equals(name)) {
				item = new String[2];
			} else if(event == XmlPullParser.START_TAG && item != null && "title".equals(name)) {
				// nextText leaves the parser on the closing title tag, so the loop's next call
				// moves past it.
				item[0] = parser.nextText();
			} else if(event == XmlPullParser.START_TAG && item != null && "link".equals(name)) {
				item[1] = parser.nextText();
			} else if(event == XmlPullParser.END_TAG && "item".equals(name)) {
				items.add(item);
				item = null;
			}
		}
		return items;
	}
}
