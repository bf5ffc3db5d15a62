/*
 * Creates the feeds table on first open and fills it from the OPML asset with one row per outline.
 * Each row's parentid links it to its enclosing outline, and top-level outlines get -1.
 */
package com.talvito.news.southafrica.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvito.news.southafrica.opml.OpmlOutline;
import com.talvito.news.southafrica.opml.OpmlParser;

import java.io.InputStream;
import java.util.List;

/**
 * The feeds database: one table of sites and their category feeds, seeded from the bundled OPML
 * file when it is created.
 */
public class FeedDatabase extends SQLiteOpenHelper {
	public static final String TABLE_FEEDS = "feeds";
	private static final String OPML_ASSET = "feeds.opml";

	private final Context context;

	public FeedDatabase(Context context) {
		super(context, "feeds.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_FEEDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER NOT NULL, "
				+ "name TEXT, url TEXT, invisible INTEGER NOT NULL DEFAULT 0)");
		try (InputStream in = context.getAssets().open(OPML_ASSET)) {
			insertOutlines(db, OpmlParser.parse(in).outlines, -1);
		} catch (Exception e) {
			// A read or parse failure is rethrown unchecked, because onCreate cannot throw checked
			// exceptions, so opening the database fails.
			throw new RuntimeException("Cannot read " + OPML_ASSET, e);
		}
	}

	private void insertOutlines(SQLiteDatabase db, List<OpmlOutline> outlines, long parentId) {
		for (OpmlOutline outline : outlines) {
			final ContentValues values = new ContentValues();
			values.put("parentid", parentId);
			values.put("name", outline.text);
			values.put("url", outline.xmlUrl);
			// Each row is inserted before its children, which take its new _id as their parent.
			// Ids therefore follow document order: the first site gets 1 and its first category
			// gets 2 with parentid 1.
			insertOutlines(db, outline.outlines, db.insert(TABLE_FEEDS, null, values));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
