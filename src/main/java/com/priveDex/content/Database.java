/*
 * Creates and opens the app's SQLite database, which has a single blacklist table, and answers
 * whether an address is listed in it.
 */
package com.priveDex.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priveDex.content.objects.BlackListObject;

/**
 * The app's SQLite database. It holds the blacklist table of IP addresses.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "unlistr.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BlackListObject.getCreateTableCommand());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the blacklist table with all its rows and creates it empty, so nothing
		// in it survives a version change.
		db.execSQL(BlackListObject.getDropTableCommand());
		onCreate(db);
	}

	/**
	 * Whether the address, as InetAddress.getHostAddress() writes it, is in the blacklist table.
	 */
	public boolean isBlackListed(String ipAddress) {
		// Only the id column of at most one row is asked for, because the answer depends only on
		// whether a row exists.
		Cursor cursor = getReadableDatabase().query(BlackListObject.TABLE_NAME,
				new String[] { BlackListObject._ID },
				BlackListObject.COLUMN_IP_ADDREESS + " = ?", new String[] { ipAddress },
				null, null, null, "1");
		try {
			// moveToFirst is true exactly when some row matched.
			return cursor.moveToFirst();
		} finally {
			// The cursor is closed in finally, so it is closed on the return path as well.
			cursor.close();
		}
	}
}
