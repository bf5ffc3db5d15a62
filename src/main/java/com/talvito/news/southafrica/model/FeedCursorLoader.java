package com.talvito.news.southafrica.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/**
 * Loads rows of the feeds table. The sort order is a direction ("ASC" or "DESC") applied to the
 * feeds' list order, _id.
 */
public class FeedCursorLoader extends CursorLoader {
	private final FeedDatabase database;

	public FeedCursorLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
		super(context, null, null, selection, selectionArgs, sortOrder);
		database = new FeedDatabase(context.getApplicationContext());
	}

	@Override
	public Cursor loadInBackground() {
		final Cursor cursor = database.getReadableDatabase().query(FeedDatabase.TABLE_FEEDS, null, getSelection(),
				getSelectionArgs(), null, null, "_id " + getSortOrder());
		cursor.getCount();
		return cursor;
	}

	@Override
	protected void onReset() {
		super.onReset();
		database.close();
	}
}
