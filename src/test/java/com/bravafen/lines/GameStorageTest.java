/*
 * Exercises GameStorage on Robolectric's in-process SQLite: the per-mode high-score table
 * (ranking, a cap of twenty records, dropping the lowest) and the key-value appdata table. Each
 * test gets a fresh mode-0 instance, opened before it and closed after it. The tests count on
 * every test starting with empty tables. Instances for other modes show that scores are kept apart
 * by mode while appdata is seen from every mode.
 */
package com.bravafen.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStorageTest {
	/**
	 * Mode-0 storage, recreated for each test by open() and released by close().
	 */
	private GameStorage gs;

	@Before
	public void open() {
		gs = new GameStorage(RuntimeEnvironment.getApplication(), 0);
	}

	@After
	public void close() {
		gs.close();
	}

	/**
	 * Names each record "p" plus its score, so a stored name shows which call wrote it; fill(gs,
	 * 300) stores "p300", which is checked as the last name later.
	 */
	private void fill(GameStorage storage, int... values) {
		for (int v : values)
			storage.scoresNewRecord("p" + v, v);
	}

	@Test
	public void rankCountsStoredScoresAtOrAboveIt() {
		// On an empty table a score of 0 gets no rank (-1), while 5 ranks first.
		assertEquals(-1, gs.scoresCheckRankForScore(0));
		assertEquals(1, gs.scoresCheckRankForScore(5));
		fill(gs, 100, 50);
		// With 100 and 50 stored, the rank is one more than the number of stored scores at or
		// above the candidate. 101 ranks 1, 100 ties and ranks 2, 60 ranks 2, and 50 ties and
		// ranks 3.
		assertEquals(1, gs.scoresCheckRankForScore(101));
		assertEquals(2, gs.scoresCheckRankForScore(100));
		assertEquals(2, gs.scoresCheckRankForScore(60));
		assertEquals(3, gs.scoresCheckRankForScore(50));
	}

	@Test
	public void fullTableKeepsTwentyAndDropsTheLowest() {
		// Stores 10, 20, …, 200, which is twenty records and fills the table.
		for (int v = 10; v <= 200; v += 10)
			fill(gs, v);
		assertEquals(20, gs.scoresGetRecordCount());
		// When the table is full, a score equal to the minimum gets no rank. 11 beats only the 10,
		// so it takes the last place, 20.
		assertEquals(-1, gs.scoresCheckRankForScore(10));
		assertEquals(20, gs.scoresCheckRankForScore(11));

		fill(gs, 5); // below the minimum: forgotten
		assertEquals(20, gs.scoresGetRecordCount());
		assertEquals(10, gs.scoresGetMinimumScore());

		SystemClock.sleep(1000); // the records' dates are whole seconds
		fill(gs, 300); // the old minimum goes
		assertEquals(20, gs.scoresGetRecordCount());
		assertEquals(20, gs.scoresGetMinimumScore());
		assertEquals(300, gs.scoresGetMaximumScore());
		assertEquals("p300", gs.scoresGetLastName());

		// The cursor comes back ordered by score, highest first, with the score in column 1: 300
		// first and 20 last, because 10 was dropped.
		Cursor c = gs.scoresGetRecords();
		c.moveToFirst();
		assertEquals(300, c.getInt(1));
		c.moveToLast();
		assertEquals(20, c.getInt(1));
		c.close();
	}

	@Test
	public void fullTableKeepsTwentyWhenScoresTieAtTheMinimum() {
		// 101 to 117 is seventeen records, and three 10s bring the table to twenty with the
		// minimum held three times.
		for (int v = 101; v <= 117; v++)
			fill(gs, v);
		fill(gs, 10, 10, 10);
		fill(gs, 10); // equal to the minimum: one old 10 goes
		assertEquals(20, gs.scoresGetRecordCount());
		fill(gs, 50); // above it: one 10 goes, the other two stay
		assertEquals(20, gs.scoresGetRecordCount());
		// After the 50 goes in, two of the three 10s remain, so the minimum is still 10.
		assertEquals(10, gs.scoresGetMinimumScore());
	}

	@Test
	public void appdataUpdatesTheRowItInserted() {
		// A key that was never set returns the default passed in.
		assertEquals("dflt", gs.appdataGetValue("game_mode", "dflt"));
		gs.appdataSetValue("game_mode", "1");
		gs.appdataSetValue("game_mode", "2");
		assertEquals("2", gs.appdataGetValue("game_mode", "dflt"));
		// Counts the appdata rows directly. A single row after two sets of the same key shows the
		// second set replaced the value rather than adding a row.
		Cursor c = gs.getReadableDatabase().rawQuery("SELECT count(*) FROM appdata", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void eachModeHasItsOwnScoresAndSharesAppdata() {
		// Extra instances for modes 1 and 2 share the application context with gs, and both are
		// closed at the end of the test.
		GameStorage gs1 = new GameStorage(RuntimeEnvironment.getApplication(), 1);
		GameStorage gs2 = new GameStorage(RuntimeEnvironment.getApplication(), 2);
		fill(gs1, 70);
		gs.appdataSetValue("k", "v");
		assertEquals(1, gs1.scoresGetRecordCount());
		assertEquals(0, gs.scoresGetRecordCount());
		// A mode with no records reports 0 as its maximum and null as its last name.
		assertEquals(0, gs2.scoresGetMaximumScore());
		assertNull(gs2.scoresGetLastName());
		// Dropping mode 0's records leaves mode 1's record in place.
		gs.scoresDropRecords();
		assertEquals(1, gs1.scoresGetRecordCount());
		gs1.scoresDropRecords();
		assertEquals(0, gs1.scoresGetRecordCount());
		// A value written through the mode-0 instance is read back through the mode-2 instance.
		assertEquals("v", gs2.appdataGetValue("k", null));
		gs1.close();
		gs2.close();
	}
}
