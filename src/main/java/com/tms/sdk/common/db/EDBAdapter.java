/*
 * Opens a SQLite database lazily through an SQLiteOpenHelper whose create and upgrade hooks call
 * the subclass, and offers query and write helpers over it. The name and version are read when the
 * helper is first made, so subclasses must set them before the first call. Queries let exceptions
 * through; insert, update and delete report them through printError and return -1, and
 * statementSQL reports them and returns nothing.
 */
package com.tms.sdk.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Base of the SDK databases. Subclasses set DATABASE_NAME and DATABASE_VERSION after super(), so
 * the database is opened on first use. Writes report failures through printError and return -1.
 */
public abstract class EDBAdapter {

	/**
	 * With SQLiteOpenHelper, a null name gives an in-memory database.
	 */
	protected String DATABASE_NAME = null;
	protected int DATABASE_VERSION = 1;

	private final Context mContext;
	private SQLiteOpenHelper mHelper;

	public EDBAdapter(Context context) {
		mContext = context;
	}

	protected abstract void onDBCreate(SQLiteDatabase db);

	protected abstract void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract void printError(Exception exception);

	/**
	 * synchronized so that concurrent first calls create only one helper; getWritableDatabase
	 * opens the database on first use and runs onDBCreate or onDBUpgrade at that point.
	 */
	private synchronized SQLiteDatabase getDB() {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					onDBCreate(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					onDBUpgrade(db, oldVersion, newVersion);
				}
			};
		}
		// Every call, queries included, gets the writable database, and the helper reuses the
		// connection once it is open.
		return mHelper.getWritableDatabase();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getDB().rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			// insertOrThrow is used so that constraint failures reach printError; plain insert
			// would only log them and return -1.
			return getDB().insertOrThrow(table, nullColumnHack, values);
		} catch (Exception e) {
			printError(e);
			return -1;
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return getDB().update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			printError(e);
			// -1 tells a failure apart from zero rows affected.
			return -1;
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return getDB().delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			printError(e);
			return -1;
		}
	}

	/** Runs one statement with its ? placeholders bound in order (null binds NULL). */
	public void statementSQL(String sql, ArrayList<String> params) {
		// A null params list throws inside the try and is reported through printError.
		try {
			SQLiteStatement st = getDB().compileStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				// Bind indexes start at 1, so params.get(0) fills the first ?.
				if (params.get(i) == null) st.bindNull(i + 1);
				else st.bindString(i + 1, params.get(i));
			}
			st.execute();
			st.close();
		} catch (Exception e) {
			printError(e);
		}
	}
}
