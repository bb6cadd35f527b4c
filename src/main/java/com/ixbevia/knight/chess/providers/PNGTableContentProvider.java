package com.ixbevia.knight.chess.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves one table of DatabaseHelper's database under the provider's single collection URI.
 */
abstract class PNGTableContentProvider extends ContentProvider {
	// One helper for all three providers: problems and openings are seeded from two threads at once.
	private static DatabaseHelper helper;

	private final String table;
	private final String contentType;

	PNGTableContentProvider(String table, String contentType) {
		this.table = table;
		this.contentType = contentType;
	}

	private SQLiteDatabase getDatabase() {
		synchronized (PNGTableContentProvider.class) {
			if (helper == null) {
				helper = new DatabaseHelper(getContext().getApplicationContext());
			}
		}
		return helper.getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the explorer list requery itself after a delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = getDatabase().insertOrThrow(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = getDatabase();
		// All or nothing: a partly filled table is never imported again.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				db.insertOrThrow(table, null, value);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = getDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return contentType;
	}
}
