/*
 * Wraps one SQLite database holding an "appdata" name/value table and three score tables, one per
 * game mode. The constructor picks which score table every scores* method reads and writes. The
 * schema is built version by version in onUpgrade, and onCreate reuses it starting from version 0.
 * scoresNewRecord keeps each table at SCORES_MAX_RECORDS rows by deleting a low, old row after
 * inserting into a full table. SQL errors are logged and the method returns its default value.
 */
package com.bravafen.lines;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import junit.framework.Assert;

/** Application's SQLite storage;<br><br>
 *	<b>NOTE:</b> remember to close this object when it's no longer needed
 */
public class GameStorage extends SQLiteOpenHelper {

	private final String TAG = GameStorage.class.getSimpleName();
	private static final String DATABASE_NAME = "gamestorage";
	/**
	 * Raising this number needs a matching case in onUpgrade, or the new tables are never created.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Row cap for each score table; scoresCheckRankForScore uses the same cap, so a rank above it
	 * is never reported.
	 */
	private static final int SCORES_MAX_RECORDS = 20;
	private String activeScoresTable = "scores";

	public GameStorage(Context context, int scoresTableIndex) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		Assert.assertTrue(scoresTableIndex == 0
				|| scoresTableIndex == 1
				|| scoresTableIndex == 2);
		
		// Mode 0 maps to "scores", 1 to "scores1" and 2 to "scores2", matching the tables created
		// in versions 1 and 3.
		activeScoresTable = "scores" + (scoresTableIndex == 0 ? "" : Integer.toString(scoresTableIndex));
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		Log.v(TAG, "onCreate");
		// Upgrading from 0 runs every version step in order, so new and upgraded databases end
		// with the same tables.
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
		
		Assert.assertTrue(oldVersion < newVersion);
		Log.v(TAG, "onUpgrade: v" + oldVersion + " => v" + newVersion);
		
		// Each pass applies one version's changes; for example, going from 1 to 3 runs case 2
		// (appdata) and then case 3 (scores1 and scores2), and leaves the existing scores table as
		// it is.
		for (int v = oldVersion + 1; v <= newVersion; ++v) {
			switch(v) {
			case 1: // create scores0
				db.execSQL(
						"CREATE TABLE `scores` (" +
						"`score_name` TEXT, " +
						"`score_value` INTEGER, " +
						"`score_date` INTEGER, " +
						"`score_global_sent` INTEGER)");
				break;
			case 2: // create appdata
				db.execSQL(
						"CREATE TABLE `appdata` (" +
						"`appdata_name` TEXT, " +
						"`appdata_value` TEXT)");
				break;
			case 3: // create scores1 and scores2
				db.execSQL(
						"CREATE TABLE `scores1` (" +
						"`score_name` TEXT, " +
						"`score_value` INTEGER, " +
						"`score_date` INTEGER, " +
						"`score_global_sent` INTEGER)");
				db.execSQL(
						"CREATE TABLE `scores2` (" +
						"`score_name` TEXT, " +
						"`score_value` INTEGER, " +
						"`score_date` INTEGER, " +
						"`score_global_sent` INTEGER)");
				break;
			}
		}
	}

	/**
	 * Returns the stored value for the name, or defaultValue when no row exists or the query
	 * fails.
	 */
	public String appdataGetValue(String name, String defaultValue) {
		
		String value = defaultValue;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			
			Cursor c = db.rawQuery(
					"SELECT `appdata_value` FROM `appdata` WHERE `appdata_name`=? LIMIT 1",
					new String[] { name });

			if (c.moveToFirst() && c.getCount() == 1)
				value = c.getString(0);
			
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to read appdata value for \"" + name + "\". " + x.toString());
		}
		
		return value;
	}
	
	/**
	 * Works as an upsert: it looks the name up and updates the row if found or inserts one
	 * otherwise, so writes made here keep one row per name.
	 */
	public void appdataSetValue(String name, String value) {
		
		SQLiteDatabase db;
		
		try {
			db = getWritableDatabase();

			Cursor c = db.rawQuery(
					"SELECT `appdata_value` FROM `appdata` WHERE `appdata_name`=? LIMIT 1",
					new String[] { name });
			
			if (c.moveToFirst() && c.getCount() == 1)
			
				db.execSQL(
						"UPDATE `appdata` SET `appdata_value`=? WHERE `appdata_name`=?",
						new Object [] { value, name });
			else
				
				db.execSQL(
						"INSERT INTO `appdata` VALUES (?, ?)",
						new Object [] { name, value });
			
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to write appdata value for \"" + name + "\". " + x.toString());
		}
	}
	
	/**
	 * Empties only the table for this mode; the other modes' tables and appdata are left as they
	 * are.
	 */
	public void scoresDropRecords() {
		
		SQLiteDatabase db;
		
		try {
			db = getWritableDatabase();
			db.execSQL("DELETE FROM `" + activeScoresTable + "`");
			Log.v(TAG, "Deleted all records from `" + activeScoresTable + "`");
		} catch (SQLException x) {
			Log.w(TAG, "Failed to delete all records. " + x.toString());
		}
	}
	
	public int scoresGetRecordCount() {
		
		int count = 0;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			Cursor c = db.rawQuery(
					"SELECT count(*) FROM `" + activeScoresTable + "`",
					null);
			if (c.moveToFirst()) // note: needed to start cursor
				count = Integer.parseInt(c.getString(0));
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to get record count. " + x.toString());
		}
		
		return count;
	}
	
	/**
	 * Returns rows with the highest score first as an open cursor that the caller must close, or
	 * null when the query fails.
	 */
	public Cursor scoresGetRecords() {
		
		Cursor c = null;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			c = db.rawQuery(
					"SELECT `score_name`, `score_value`, `score_date` " +
					"FROM `" + activeScoresTable + "` " +
					"ORDER BY `score_value` DESC",
					null);
			
		} catch (SQLException x) {
			Log.w(TAG, "Failed to read the records. " + x.toString());
		}
		
		return c;
	}
	
	/** Returns rank for given score or -1 if score is zero or too low; */
	public int scoresCheckRankForScore(int score) {
		
		int rank = -1;
		
		// Negative scores fail the assertion, and a zero score never ranks.
		Assert.assertTrue(score >= 0);
		if (score == 0)
			return rank;
		
		int count = SCORES_MAX_RECORDS;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			Cursor c = db.rawQuery(
					"SELECT count(*) FROM `" + activeScoresTable + "` " +
					"WHERE `score_value`>=" + score,
					null);
			if (c.moveToFirst()) // note: needed to start cursor
				count = Integer.parseInt(c.getString(0));
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to check rank for score. " + x.toString());
		}
		
		rank = count < SCORES_MAX_RECORDS
			? count + 1
			: -1;
		
		return rank;
	}
	
	/**
	 * Returns 0 when the query fails or yields no row; scoresNewRecord uses this value as the
	 * cutoff for a full table.
	 */
	public int scoresGetMinimumScore() {
		
		int score = 0;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			Cursor c = db.rawQuery(
					"SELECT min(`score_value`) FROM `" + activeScoresTable + "`",
					null);
			if (c.moveToFirst() && c.getCount() == 1)
				score = c.getInt(0);
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to read minimum score. " + x.toString());
		}
		
		return score;
	}
	
	public int scoresGetMaximumScore() {
		
		int score = 0;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			Cursor c = db.rawQuery(
					"SELECT max(`score_value`) FROM `" + activeScoresTable + "`",
					null);
			if (c.moveToFirst() && c.getCount() == 1)
				score = c.getInt(0);
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to read maximum score. " + x.toString());
		}
		
		return score;
	}
	
	/**
	 * The record with the latest score_date wins, and null is returned when the table is empty or
	 * the query fails.
	 */
	public String scoresGetLastName() {
		
		String name = null;
		SQLiteDatabase db;
		
		try {
			db = getReadableDatabase();
			Cursor c = db.rawQuery(
					"SELECT `score_name` FROM `" + activeScoresTable + "` " +
					"ORDER BY `score_date` DESC LIMIT 1",
					null);
			if (c.moveToFirst() && c.getCount() == 1)
				name = c.getString(0);
			c.close();
		} catch (SQLException x) {
			Log.w(TAG, "Failed to read last name. " + x.toString());
		}
		
		return name;
	}
	
	/**
	 * When the table is full, a value below the current minimum is dropped, while a value equal to
	 * it is accepted. For example, with a full table whose minimum is 120, a value of 100 is
	 * dropped, and a value of 120 is inserted, after which the oldest row with a value of 120 or
	 * less is deleted.
	 */
	public void scoresNewRecord(String name, int value) {
		
		int count = scoresGetRecordCount();
		int minScore = -1;
		
		if (count >= SCORES_MAX_RECORDS) {
			minScore = scoresGetMinimumScore();
			if (minScore > value) {
				Log.v(TAG, "Forget new record (value=" + value + "), minimum score is " + minScore);
				return;
			}				
		}
		
		Time time = new Time();
		time.setToNow();
		// The date is stored as milliseconds since the epoch, and scoresGetLastName orders by it.
		long date = time.toMillis(false);
		SQLiteDatabase db;
		
		try {
			db = getWritableDatabase();
			
			db.execSQL(
					"INSERT INTO `" + activeScoresTable + "` VALUES (?, ?, ?, ?)",
					new Object [] { name, value, date, 0 });
			Log.v(TAG, "Inserted new record: name=\"" + name + "\", value=" + value + ", date=" + date);
		
			// This removes the oldest row at the old minimum, so the table keeps its size and the
			// new row stays even when it ties with the minimum.
			if (count >= SCORES_MAX_RECORDS) {
				db.execSQL(
						"DELETE FROM `" + activeScoresTable + "` " +
						"WHERE rowid=(SELECT min(rowid) FROM `" + activeScoresTable + "` " +
						"WHERE `score_value`<=?)",
						new Object [] { minScore });
				Log.v(TAG, "Deleted the oldest record with value<=" + minScore + " from `" + activeScoresTable + "`");
			}
			
		} catch (SQLException x) {
			Log.w(TAG, "Failed to insert/delete records. " + x.toString());
		}
	}
}
