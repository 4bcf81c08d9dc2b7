// Stand-in for ActiveAndroid: opens and closes the one database file ("app.db") the models live in,
// and makes each model's table (CREATE TABLE IF NOT EXISTS) the first time it is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

	private static final String DATABASE_NAME = "app.db";

	private static SQLiteDatabase sDatabase;
	/** Tables made in sDatabase since it was opened. */
	private static final Set<String> sMadeTables = new HashSet<String>();

	private ActiveAndroid() {
	}

	/**
	 * Opens the database in the context's database directory; a second call closes the first one
	 * and opens it again.
	 */
	public static synchronized void initialize(Context context) {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sMadeTables.clear();
		sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized void dispose() {
		if (sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
		sMadeTables.clear();
	}

	/** The open database, with the table of the given model made. */
	static synchronized SQLiteDatabase database(TableInfo table) {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
		}
		if (!sMadeTables.contains(table.getName())) {
			sDatabase.execSQL(table.createSql());
			sMadeTables.add(table.getName());
		}
		return sDatabase;
	}
}
