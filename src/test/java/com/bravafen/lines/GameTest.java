/*
 * Drives MainActivity through the Play harness: a test builds a saved-state Bundle with saved()
 * and board(), launches from it, then acts with taps, the Back key and drawn frames. It reads the
 * game back through Play.state(). The board is 81 ints indexed y*9+x, with 0 for an empty cell.
 * Next holds three triples of x, y and colour. Screens the game starts are checked as Intents.
 * They are then run for real through choose(), which returns their result to the game as Android
 * would, so menu, options, high-score, undo and game-over paths are followed end to end.
 */
package com.bravafen.lines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** A saved state with the given board and next balls (x, y, colour each), nothing selected. */
	private static Bundle saved(int mode, int[] balls, int... next) {
		// Clones the arrays so a test can keep its own copy for later comparison, as the undo test
		// does with its start board. BallsUndo starts all empty.
		Bundle b = new Bundle();
		b.putIntArray("Balls", balls.clone());
		b.putIntArray("Next", next.clone());
		b.putIntArray("BallsUndo", new int[81]);
		b.putInt("SelectedBallX", -1);
		b.putInt("SelectedBallY", -1);
		b.putInt("GameMode", mode);
		return b;
	}

	/**
	 * Reads triples of x, y and colour and writes each colour at y*9+x. For example, the triple 4,
	 * 2, 2 sets balls[22] to 2.
	 */
	private static int[] board(int... xyc) {
		int[] balls = new int[81];
		for (int i = 0; i < xyc.length; i += 3)
			balls[xyc[i + 1] * 9 + xyc[i]] = xyc[i + 2];
		return balls;
	}

	/**
	 * Next balls at (8,8) with colour 1, (8,7) with colour 3 and (7,8) with colour 4. They land at
	 * indices 80, 71 and 79, in the corner, away from the cells the tests move through.
	 */
	private static final int[] FAR_NEXT = { 8, 8, 1, 8, 7, 3, 7, 8, 4 };

	/**
	 * Number of occupied cells.
	 */
	private static int count(int[] balls) {
		int n = 0;
		for (int b : balls)
			if (b != 0) n++;
		return n;
	}

	/** Moves the ball at (x1, y1) to (x2, y2) with two taps and lets the move end. */
	private static void move(Play p, int x1, int y1, int x2, int y2) {
		// The first tap selects the ball and the second sends it. The 2000 ms of frames is 100
		// draws at 20 ms steps, which lets the move and any drop finish.
		p.tap(x1, y1);
		p.tap(x2, y2);
		p.frames(2000);
	}

	/** The next activity that the game started, with its request code. */
	private static ShadowActivity.IntentForResult started(Play p, Class<?> cls) {
		// Both queues are popped for the same start. Equal Intents mean the screen was started for
		// a result, and the component class confirms which screen it was.
		Intent i = shadowOf(p.activity).getNextStartedActivity();
		ShadowActivity.IntentForResult r = shadowOf(p.activity).getNextStartedActivityForResult();
		assertEquals(i, r.intent);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return r;
	}

	/** Presses Back and returns the menu's Intent. */
	private static Intent menu(Play p) {
		p.key(KeyEvent.KEYCODE_BACK);
		ShadowActivity.IntentForResult started = started(p, MenuActivity.class);
		assertEquals(MenuActivity.REQUEST_CODE, started.requestCode);
		return started.intent;
	}

	/** Opens the screen that the game started, clicks a button there and hands the result back. */
	private static <T extends Activity> T choose(Play p, Intent started, Class<T> cls, int button) {
		// Runs the started screen from the game's own Intent, clicks the button with the given
		// label, and passes the screen's result code and data back to the game. Idling then lets
		// the game act on it before the test asserts.
		T screen = Robolectric.buildActivity(cls, started).setup().get();
		Ui.click(screen, button);
		shadowOf(p.activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Ui.idle();
		return screen;
	}


	@Test
	public void launchStartsANewGameLoadsTexturesAndShowsRecentChangesOnce() throws Exception {
		// A launch with no saved state starts a new game with three balls on the board.
		Play p = new Play(null);
		Bundle s = p.state();
		assertEquals(3, count(s.getIntArray("Balls")));
		int[] next = s.getIntArray("Next");
		// Each of the three next triples has a real x, points at an empty cell and has a colour
		// from 1 to 6.
		for (int i = 0; i < 3; i++) {
			assertNotEquals(-1, next[i * 3]);
			assertEquals(0, s.getIntArray("Balls")[next[i * 3 + 1] * 9 + next[i * 3]]);
			assertTrue(next[i * 3 + 2] >= 1 && next[i * 3 + 2] <= 6);
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(p.activity.getString(R.string.firstrun_message), shadowOf(d).getMessage().toString());
		// The surface setup in Play is expected to log five lines under this tag.
		assertEquals(5, ShadowLog.getLogsForTag("QuadTexture").size());
		// More than a second of frames, so the renderer reports a frames-per-second value above
		// zero.
		p.frames(1100);
		assertTrue(p.renderer.getFPS() > 0);

		// A second launch reads the same stored data and does not show the first-run dialog again,
		// so only one dialog has been shown in total.
		new Play(null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aTappedBallMovesAlongThePathAndTheNextBallsDrop() throws Exception {
		Play p = new Play(saved(0, board(0, 0, 3), FAR_NEXT));
		p.tap(0, 0);
		assertEquals(0, p.state().getInt("SelectedBallX"));
		// Right after the second tap, the model already holds the ball at index 40 and the
		// selection is cleared. The next balls have not dropped yet, so index 80 is still empty.
		p.tap(4, 4);
		int[] balls = p.state().getIntArray("Balls");
		assertEquals(0, balls[0]);
		assertEquals(3, balls[4 * 9 + 4]);
		assertEquals(-1, p.state().getInt("SelectedBallX"));
		assertEquals(0, balls[80]);
		p.frames(2000);
		balls = p.state().getIntArray("Balls");
		// After the frames, FAR_NEXT has landed at 80, 71 and 79 with colours 1, 3 and 4.
		assertEquals(1, balls[80]);
		assertEquals(3, balls[71]);
		assertEquals(4, balls[79]);
		int[] next = p.state().getIntArray("Next");
		for (int i = 0; i < 3; i++)
			assertEquals(0, balls[next[i * 3 + 1] * 9 + next[i * 3]]);
	}

	@Test
	public void unreachableCellsAndFinishedGamesOnlyToast() throws Exception {
		// The ball at (0,0) is boxed in by balls at (1,0) and (0,1). The move to (5,5) finds no
		// path, shows a toast and leaves the board as it was.
		Play p = new Play(saved(0, board(0, 0, 3, 1, 0, 1, 0, 1, 2), FAR_NEXT));
		p.tap(5, 5); // nothing selected: nothing happens
		assertNull(ShadowToast.getLatestToast());
		p.tap(0, 0);
		p.tap(5, 5);
		assertEquals(p.activity.getString(R.string.game_path_not_found), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(board(0, 0, 3, 1, 0, 1, 0, 1, 2), p.state().getIntArray("Balls"));

		// A game flagged as over ignores the move, shows its own toast and keeps the ball at index
		// 0.
		Bundle over = saved(0, board(0, 0, 3), FAR_NEXT);
		over.putBoolean("IsGameOver", true);
		Play q = new Play(over);
		q.tap(0, 0);
		q.tap(4, 4);
		assertEquals(p.activity.getString(R.string.game_this_game_is_over), ShadowToast.getTextOfLatestToast());
		assertEquals(3, q.state().getIntArray("Balls")[0]);
	}

	@Test
	public void fiveInARowScoreByTheModesRule() throws Exception {
		// Colour 2 fills x 0 to 3 of row 0, with one more at (4,2). Moving that ball to (4,0)
		// completes five in a row.
		int[] row = board(0, 0, 2, 1, 0, 2, 2, 0, 2, 3, 0, 2, 4, 2, 2);
		for (int mode = 0; mode < 2; mode++) {
			Bundle b = saved(mode, row.clone(), FAR_NEXT);
			// Starting from 100 with ScoreRow 2, mode 0 ends at 115 (+15) and mode 1 at 105 (+5).
			// ScoreRow becomes 3 in both modes.
			b.putInt("ScoreRow", 2);
			b.putInt("Score", 100);
			Play p = new Play(b);
			move(p, 4, 2, 4, 0);
			Bundle s = p.state();
			assertEquals(0, count(s.getIntArray("Balls"))); // a scoring move drops no next balls
			assertEquals(mode == 0 ? 115 : 105, s.getInt("Score"));
			assertEquals(3, s.getInt("ScoreRow"));
		}
	}

	@Test
	public void aScoreLaysOutItsDigitsBeforeAnyTextureIsSelected() {
		// setDigits is called before any texture exists. The expected width of 58 for the two
		// digits of 42 is 27 + 2 per digit.
		QuadText6Digits q = new QuadText6Digits();
		q.setDigits(42);
		assertEquals(27 + 2 + 27 + 2, q.getWidth());
	}

	@Test
	public void runsInAllFourDirectionsScoreTheirSharedBallOnce() throws Exception {
		// Four runs of four colour-5 balls all stop one cell short of (4,4): row y=4 at x 0–3,
		// column x=4 at y 0–3, the diagonal (0,0)–(3,3) and the anti-diagonal (8,0)–(5,3). Moving
		// the ball from (8,8) to the centre completes all four runs.
		int[] balls = board(8, 8, 5);
		for (int i = 0; i < 4; i++) {
			balls[4 * 9 + i] = 5; // row y=4
			balls[i * 9 + 4] = 5; // column x=4
			balls[i * 9 + i] = 5; // diagonal
			balls[i * 9 + 8 - i] = 5; // anti-diagonal
		}
		Play p = new Play(saved(2, balls, 0, 8, 1, 1, 8, 3, 2, 8, 4));
		move(p, 8, 8, 4, 4);
		assertEquals(0, count(p.state().getIntArray("Balls")));
		// The 16 run cells plus the shared centre make 17 distinct balls. In mode 2 the expected
		// score is 17 × 13 = 221.
		assertEquals(17 * 13, p.state().getInt("Score"));
	}

	/** Every cell (x, y) holds ((x + 2y) % 6) + 1: no two neighbours in any line match. */
	@Test
	public void aFullBoardEndsTheGame() throws Exception {
		int[] balls = new int[81];
		for (int i = 0; i < 81; i++)
			balls[i] = (i % 9 + 2 * (i / 9)) % 6 + 1;
		// Empties (1,0), (8,8) and (7,8). Moving (0,0) to (1,0) fills one hole and opens another,
		// so exactly three empty cells remain for the three next balls, and the board reaches 81.
		balls[1] = 0;
		balls[80] = 0;
		balls[79] = 0;
		Bundle b = saved(1, balls, 1, 0, 1, 8, 8, 1, 7, 8, 6);
		b.putInt("Score", 37);
		Play p = new Play(b);
		move(p, 0, 0, 1, 0);
		assertTrue(p.state().getBoolean("IsGameOver"));
		assertEquals(81, count(p.state().getIntArray("Balls")));
		// Game over starts the game-over screen for a result, carrying the score and the game mode
		// as extras.
		Intent i = started(p, GameOverActivity.class).intent;
		assertEquals(37, i.getIntExtra("score", -1));
		assertEquals(1, i.getIntExtra("game_mode", -1));
	}

	@Test
	public void theMenusChoicesReachTheGame() throws Exception {
		Bundle b = saved(0, board(0, 0, 3, 5, 5, 4), FAR_NEXT);
		b.putInt("Score", 40);
		Play p = new Play(b);
		Intent m = menu(p);
		// A fresh mode-0 game offers no undo and sends no movesUndo extra.
		assertFalse(m.getBooleanExtra("canUndo", true));
		assertFalse(m.hasExtra("movesUndo"));

		choose(p, m, MenuActivity.class, R.string.menu_resume);
		assertNull(shadowOf(p.activity).getNextStartedActivity());

		choose(p, menu(p), MenuActivity.class, R.string.menu_new_game);
		// New Game asks for confirmation. Answering no keeps the score of 40, and answering yes
		// resets to a three-ball board with score 0.
		Ui.answerDialog(false);
		assertEquals(40, p.state().getInt("Score"));
		choose(p, menu(p), MenuActivity.class, R.string.menu_new_game);
		Ui.answerDialog(true);
		assertEquals(0, p.state().getInt("Score"));
		assertEquals(3, count(p.state().getIntArray("Balls")));

		choose(p, menu(p), MenuActivity.class, R.string.menu_high_scores);
		// The High Scores choice starts that screen for a result with the current mode. Its global
		// button then makes the game start the global list with the same mode.
		ShadowActivity.IntentForResult hs = started(p, HighScoresActivity.class);
		assertEquals(HighScoresActivity.REQUEST_CODE, hs.requestCode);
		assertEquals(0, hs.intent.getIntExtra("game_mode", -1));
		choose(p, hs.intent, HighScoresActivity.class, R.string.highscores_button_global);
		assertEquals(0, started(p, GlobalHighScoresActivity.class).intent.getIntExtra("game_mode", -1));

		choose(p, menu(p), MenuActivity.class, R.string.menu_options);
		Intent o = started(p, OptionsActivity.class).intent;
		// The options screen is run directly here. Its result, with the acceleration box checked,
		// reaches the game and shows up in the saved state.
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, o).setup().get();
		((CheckBox) options.findViewById(R.id.cbAccelerateBallsAnimation)).setChecked(true);
		Ui.click(options, R.string.options_button_close);
		shadowOf(p.activity).receiveResult(o, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertTrue(p.state().getBoolean("AccelerateBallsAnimation"));

		choose(p, menu(p), MenuActivity.class, R.string.menu_options);
		choose(p, started(p, OptionsActivity.class).intent, OptionsActivity.class,
				R.string.options_globalhighscores_set_up_profile);
		started(p, GlobalProfileActivity.class);
		choose(p, menu(p), MenuActivity.class, R.string.menu_options);
		choose(p, started(p, OptionsActivity.class).intent, OptionsActivity.class,
				R.string.options_about_open_google_play_page);
		shadowOf(p.activity).getNextStartedActivityForResult();
		// The store-page button makes the game open a market URI for its own package.
		assertEquals("market://details?id=com.bravafen.lines", shadowOf(p.activity).getNextStartedActivity().getDataString());
		choose(p, menu(p), MenuActivity.class, R.string.menu_options);
		choose(p, started(p, OptionsActivity.class).intent, OptionsActivity.class,
				R.string.options_about_show_recent_changes);
		// Show Recent Changes shows the same message as the first-run dialog.
		assertEquals(p.activity.getString(R.string.firstrun_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		choose(p, menu(p), MenuActivity.class, R.string.menu_exit);
		// Exit asks for confirmation. Answering no leaves the activity running, and answering yes
		// finishes it.
		Ui.answerDialog(false);
		assertFalse(p.activity.isFinishing());
		choose(p, menu(p), MenuActivity.class, R.string.menu_exit);
		Ui.answerDialog(true);
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void undoTakesBackOneMoveByTheModesRule() throws Exception {
		int[] start = board(0, 0, 3);
		Play p = new Play(saved(0, start.clone(), FAR_NEXT));
		move(p, 0, 0, 4, 4);
		// The moved ball plus the three dropped next balls make four.
		assertEquals(4, count(p.state().getIntArray("Balls")));
		Intent m = menu(p);
		assertTrue(m.getBooleanExtra("canUndo", false));
		MenuActivity menu = choose(p, m, MenuActivity.class, R.string.menu_undo);
		Ui.answerDialog(true);
		// In mode 0, one undo restores the exact start board, dropped balls included, and clears
		// HasUndo, so the menu offers no undo again.
		assertArrayEquals(start, p.state().getIntArray("Balls"));
		assertFalse(p.state().getBoolean("HasUndo"));
		assertFalse(menu(p).getBooleanExtra("canUndo", true));

		Bundle b = saved(1, start.clone(), FAR_NEXT);
		b.putBoolean("HasUndo", true);
		// In mode 1, a pending count of 1 keeps undo disabled with the label "Undo (1)". One more
		// move brings movesUndo to 0 and enables it. After the undo, the count is set to 10.
		b.putInt("MovesNeededForNextUndo", 1);
		Play q = new Play(b);
		m = menu(q);
		assertFalse(m.getBooleanExtra("canUndo", true));
		menu = Robolectric.buildActivity(MenuActivity.class, m).setup().get();
		Button undo = (Button) menu.findViewById(R.id.btUndo);
		assertFalse(undo.isEnabled());
		assertEquals("Undo (1)", undo.getText().toString());
		move(q, 0, 0, 4, 4);
		m = menu(q);
		assertTrue(m.getBooleanExtra("canUndo", false));
		assertEquals(0, m.getIntExtra("movesUndo", -1));
		choose(q, m, MenuActivity.class, R.string.menu_undo);
		Ui.answerDialog(true);
		assertArrayEquals(start, q.state().getIntArray("Balls"));
		m = menu(q);
		assertFalse(m.getBooleanExtra("canUndo", true));
		assertEquals(10, m.getIntExtra("movesUndo", -1));

		b = saved(2, start.clone(), FAR_NEXT);
		b.putBoolean("HasUndo", true);
		// In mode 2, a saved HasUndo still gives no undo in the menu.
		assertFalse(menu(new Play(b)).getBooleanExtra("canUndo", true));
	}

	@Test
	public void theStateSurvivesRecreationAndANewProcess() throws Exception {
		// The first Next triple has x = -1, and the test checks that the whole array comes back
		// unchanged after both kinds of restart.
		Bundle b = saved(1, board(0, 0, 3, 2, 7, 6), -1, 0, 0, 4, 4, 2, 5, 5, 3);
		b.putInt("Score", 321);
		b.putBoolean("HasUndo", true);
		b.putInt("MovesNeededForNextUndo", 7);
		b.putBoolean("UseDarkBackground", true);
		Play p = new Play(b);
		Bundle s = p.state();
		Play q = new Play(s); // recreation: the Bundle
		Play r = new Play(null); // a new process: the database
		// q restores from p's Bundle, and r has no Bundle at all. Both must match p, so the state
		// is also written to storage.
		for (Bundle t : new Bundle[] { q.state(), r.state() }) {
			assertArrayEquals(s.getIntArray("Balls"), t.getIntArray("Balls"));
			assertArrayEquals(new int[] { -1, 0, 0, 4, 4, 2, 5, 5, 3 }, t.getIntArray("Next"));
			assertEquals(321, t.getInt("Score"));
			assertEquals(1, t.getInt("GameMode"));
			assertEquals(7, t.getInt("MovesNeededForNextUndo"));
			assertTrue(t.getBoolean("HasUndo"));
			assertTrue(t.getBoolean("UseDarkBackground"));
		}

		GameStorage gs = new GameStorage(RuntimeEnvironment.getApplication(), 0);
		// Stores a game state under the key the game restores from, cut off after the Balls key.
		// The next launch cannot read it and falls back to a new game.
		gs.appdataSetValue("current_game_state", "Score=5;Balls");
		gs.close();
		Bundle fresh = new Play(null).state(); // unreadable: a new game
		assertEquals(0, fresh.getInt("Score"));
		assertEquals(3, count(fresh.getIntArray("Balls")));
	}
}
