/*
 * Opens each secondary screen alone with Robolectric from a hand-built Intent, clicks buttons by
 * their labels through Ui, and checks the text shown, the records in GameStorage and the returned
 * results. The game-over screen ranks a score, stores it in its mode's table and submits it
 * online. The high-score screen lists, filters by mode and resets. The global screens read and
 * write through the online session. The options screen writes its choices to appdata on every exit
 * path and returns a result code for each button.
 */
package com.bravafen.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Up to two int extras. A null key leaves that extra out.
	 */
	private static <T extends Activity> T open(Class<T> cls, String key, int value, String key2, int value2) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (key != null) i.putExtra(key, value);
		if (key2 != null) i.putExtra(key2, value2);
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Runs work posted during setup before the test looks at the screen.
		Ui.idle();
		return a;
	}

	private static GameOverActivity gameOver(int score, int mode) {
		return open(GameOverActivity.class, "score", score, "game_mode", mode);
	}

	private static GameStorage storage(int mode) {
		return new GameStorage(RuntimeEnvironment.getApplication(), mode);
	}

	/**
	 * Requires the screen to have finished with RESULT_OK, then returns its "result" extra, or -1
	 * if there is none.
	 */
	private static int resultOf(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getIntExtra("result", -1);
	}

	@Test
	public void gameOverStoresTheRankedRecordAndRemembersTheOnlineChoice() {
		GameStorage gs = storage(1);
		// With one mode-1 record of 100, a score of 150 ranks #1, and the name field starts with
		// the stored last name.
		gs.scoresNewRecord("Ann", 100);
		GameOverActivity a = gameOver(150, 1);
		assertEquals("Your score: 150", ((TextView) a.findViewById(R.id.tvScore)).getText().toString());
		assertEquals("Your score ranks #1 in the high scores.", ((TextView) a.findViewById(R.id.tvRank)).getText().toString());
		EditText name = (EditText) a.findViewById(R.id.etRankName);
		assertEquals("Ann", name.getText().toString());
		CheckBox online = (CheckBox) a.findViewById(R.id.cbSubmitOnline);
		assertTrue(online.isChecked());

		name.setText("Bob");
		online.setChecked(false);
		// Moves the clock on so the new record's date is later than the first one's, and it
		// becomes the last name.
		SystemClock.sleep(1000);
		Ui.click(a, R.string.gameover_button_ok);
		assertTrue(a.isFinishing());
		// OK stores the edited name with 150, giving two records, a maximum of 150 and the new
		// name as the last one.
		assertEquals(2, gs.scoresGetRecordCount());
		assertEquals(150, gs.scoresGetMaximumScore());
		assertEquals("Bob", gs.scoresGetLastName());
		gs.close();

		// A score of 0 gets no rank. The name field and its label are hidden and the online box is
		// unchecked.
		GameOverActivity b = gameOver(0, 1);
		assertEquals(a.getString(R.string.gameover_rank_no), ((TextView) b.findViewById(R.id.tvRank)).getText().toString());
		assertEquals(View.GONE, b.findViewById(R.id.etRankName).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.tvRankName).getVisibility());
		assertFalse(((CheckBox) b.findViewById(R.id.cbSubmitOnline)).isChecked());
		Ui.click(b, R.string.gameover_button_ok);
		// OK on an unranked score stores nothing, so the count stays at 2.
		gs = storage(1);
		assertEquals(2, gs.scoresGetRecordCount());
		gs.close();
	}

	@Test
	public void gameOverNamesAFirstRecordPlayer() {
		// With no stored name, the name field starts as "Player".
		GameOverActivity a = gameOver(10, 2);
		assertEquals("Player", ((EditText) a.findViewById(R.id.etRankName)).getText().toString());
	}

	@Test
	public void highScoresFilterResetAndGlobal() {
		GameStorage gs = storage(1);
		gs.scoresNewRecord("Ann", 100);
		gs.scoresNewRecord("Bob", 50);
		gs.close();
		HighScoresActivity a = open(HighScoresActivity.class, "game_mode", 1, null, 0);
		Spinner filter = (Spinner) a.findViewById(R.id.spinnerFilter);
		ListView list = (ListView) a.findViewById(R.id.lvRecords);
		Button reset = (Button) a.findViewById(R.id.btReset);
		// The filter opens at the position of the mode passed in. Rows read "rank. score name ("
		// followed by more text.
		assertEquals(1, filter.getSelectedItemPosition());
		assertEquals(2, list.getCount());
		assertTrue(Ui.rows(list).get(0).startsWith("1. 100 Ann ("));
		assertTrue(Ui.rows(list).get(1).startsWith("2. 50 Bob ("));
		assertTrue(reset.isEnabled());

		// Filter position 0 shows the empty mode-0 table as a single placeholder row, with the
		// list and the reset button disabled.
		filter.setSelection(0);
		Ui.idle();
		assertEquals(Arrays.asList("No records yet"), Ui.rows(list));
		assertFalse(list.isEnabled());
		assertFalse(reset.isEnabled());

		filter.setSelection(1);
		Ui.idle();
		// Reset asks for confirmation. Answering no keeps both rows, and answering yes empties the
		// list and the stored mode-1 table.
		Ui.click(a, R.string.highscores_button_reset);
		Ui.answerDialog(false);
		assertEquals(2, list.getCount());
		Ui.click(a, R.string.highscores_button_reset);
		Ui.answerDialog(true);
		assertEquals(Arrays.asList("No records yet"), Ui.rows(list));
		gs = storage(1);
		assertEquals(0, gs.scoresGetRecordCount());
		gs.close();

		Ui.click(a, R.string.highscores_button_global);
		// The global button finishes the screen with result 777.
		assertEquals(777, resultOf(a));
		HighScoresActivity b = open(HighScoresActivity.class, "game_mode", 0, null, 0);
		Ui.click(b, R.string.highscores_button_close);
		assertTrue(b.isFinishing());
	}

	@Test
	public void globalHighScoresListASubmittedScoreForItsMode() {
		GameOverActivity g = gameOver(4321, 2);
		// The online box starts checked here, so OK submits the score and shows the success toast.
		Ui.click(g, R.string.gameover_button_ok);
		assertEquals(g.getString(R.string.scoreloop_success), ShadowToast.getTextOfLatestToast());

		GlobalHighScoresActivity a = open(GlobalHighScoresActivity.class, "game_mode", 2, null, 0);
		Spinner filter = (Spinner) a.findViewById(R.id.spinnerFilter);
		ListView list = (ListView) a.findViewById(R.id.lvRecords);
		// Mode 2 opens at filter position 8, and the submitted score is listed first under the
		// session user's display name.
		assertEquals(8, filter.getSelectedItemPosition());
		assertTrue(filter.isEnabled());
		String name = Session.getCurrentSession().getUser().getDisplayName();
		assertTrue(Ui.rows(list).contains("1. 4321 " + name));

		filter.setSelection(0); // mode 0 keeps other scores
		Ui.idle();
		assertFalse(Ui.rows(list).toString().contains("4321"));

		// Moves the clock 25 hours ahead so the submission falls outside the last day.
		SystemClock.sleep(25L * 60 * 60 * 1000);
		filter.setSelection(9); // mode 2, last 24 hours
		Ui.idle();
		assertEquals(Arrays.asList("No records yet"), Ui.rows(list));
		assertFalse(list.isEnabled());
		filter.setSelection(10); // mode 2, my country
		Ui.idle();
		assertTrue(Ui.rows(list).contains("1. 4321 " + name));

		Ui.click(a, R.string.global_highscores_button_close);
		assertTrue(a.isFinishing());
	}

	@Test
	public void globalProfileLoadsSubmitsAndRefusesAnEmptyLogin() {
		// The profile screen opens with the username field enabled and filled with the session
		// user's login.
		GlobalProfileActivity a = open(GlobalProfileActivity.class, null, 0, null, 0);
		EditText user = (EditText) a.findViewById(R.id.etUsername);
		EditText email = (EditText) a.findViewById(R.id.etEmail);
		assertTrue(user.isEnabled());
		assertEquals(Session.getCurrentSession().getUser().getLogin(), user.getText().toString());
		// The username is padded with spaces. The next open shows it trimmed, along with the saved
		// e-mail.
		user.setText(" Ann ");
		email.setText("ann@example.org");
		Ui.click(a, R.string.global_profile_button_ok);
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.scoreloop_success), ShadowToast.getTextOfLatestToast());

		GlobalProfileActivity b = open(GlobalProfileActivity.class, null, 0, null, 0);
		assertEquals("Ann", ((EditText) b.findViewById(R.id.etUsername)).getText().toString());
		assertEquals("ann@example.org", ((EditText) b.findViewById(R.id.etEmail)).getText().toString());
		((EditText) b.findViewById(R.id.etUsername)).setText("  ");
		Ui.click(b, R.string.global_profile_button_ok);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(b.getString(R.string.scoreloop_failure)));
	}

	@Test
	public void optionsAreSavedOnEveryCloseAndReadBack() {
		// Picks Hard and a dark background. Close returns 4000 and stores the choices as strings:
		// game_mode "2", use_dark_background "true" and accelerate_balls_animation "false".
		OptionsActivity a = open(OptionsActivity.class, null, 0, null, 0);
		((RadioGroup) a.findViewById(R.id.rgGameMode)).check(R.id.rbHard);
		((CheckBox) a.findViewById(R.id.cbUseDarkBackground)).setChecked(true);
		Ui.click(a, R.string.options_button_close);
		assertEquals(4000, resultOf(a));
		GameStorage gs = storage(0);
		assertEquals("2", gs.appdataGetValue("game_mode", null));
		assertEquals("true", gs.appdataGetValue("use_dark_background", null));
		assertEquals("false", gs.appdataGetValue("accelerate_balls_animation", null));
		gs.close();

		int[] buttons = { R.string.options_about_open_google_play_page, R.string.options_about_show_recent_changes,
				R.string.options_globalhighscores_set_up_profile };
		// Each other button also saves the options before it returns. It returns 4010, 4020 or
		// 4030 for i = 0, 1 or 2, and each reopened screen shows the Hard and dark choices still
		// set.
		for (int i = 0; i < buttons.length; i++) {
			OptionsActivity b = open(OptionsActivity.class, null, 0, null, 0);
			assertEquals(R.id.rbHard, ((RadioGroup) b.findViewById(R.id.rgGameMode)).getCheckedRadioButtonId());
			assertTrue(((CheckBox) b.findViewById(R.id.cbUseDarkBackground)).isChecked());
			((CheckBox) b.findViewById(R.id.cbAccelerateBallsAnimation)).setChecked(i == 2);
			Ui.click(b, buttons[i]);
			assertEquals(4010 + 10 * i, resultOf(b));
		}
		OptionsActivity c = open(OptionsActivity.class, null, 0, null, 0);
		// Only the last loop pass checked acceleration, and it is read back checked.
		assertTrue(((CheckBox) c.findViewById(R.id.cbAccelerateBallsAnimation)).isChecked());
		// Back returns 4000, as Close does.
		c.onBackPressed();
		assertEquals(4000, resultOf(c));
	}
}
