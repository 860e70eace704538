package com.bravafen.lines;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as a user would: MainActivity launched, the renderer given its surface and
 * frames, a ball tapped and moved, then Back for the menu. The game's own log goes to stdout.
 * Run: mvn -B test -Dtest=PlayExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayExample {
	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		Play play = new Play(null);
		play.frames(600);
		int[] balls = play.state().getIntArray("Balls");
		int from = 0;
		while (balls[from] == 0)
			from++;
		int to = 0;
		while (balls[to] != 0)
			to++;
		System.out.println("Board: " + Arrays.toString(balls));
		play.tap(from % 9, from / 9);
		play.tap(to % 9, to / 9);
		play.frames(2000);
		Bundle b = play.state();
		System.out.println("Board: " + Arrays.toString(b.getIntArray("Balls")) + ", score " + b.getInt("Score"));
		play.key(KeyEvent.KEYCODE_BACK);
		System.out.println("Back opened " + shadowOf(play.activity).getNextStartedActivity());
	}
}
