/*
 * Stand-in for the quick-launch bookmarks of the device's settings provider,
 * content://settings/bookmarks, which Robolectric lacks: one SQLite table with the columns
 * _id, title, folder, intent, shortcut and ordering, queried, inserted into and deleted from.
 */
package com.zalvidor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BookmarksProvider extends ContentProvider {

	private static final String TABLE = "bookmarks";
	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " folder TEXT, intent TEXT, shortcut INTEGER, ordering INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return database.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, database.insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return database.update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public void shutdown() {
		database.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
