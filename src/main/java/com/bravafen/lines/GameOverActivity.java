/*
 * Shows the end-of-game screen for one finished game, reading the "score" and "game_mode" extras,
 * showing the score and asking GameStorage where that score would rank locally. If it ranks, a
 * name field is shown and prefilled with the most recent stored name. On OK, the record is saved
 * only when that field is visible, and the submit-online checkbox is saved in appdata. If the box
 * is checked, the score is also sent through a ScoreController before the activity finishes. Each
 * handler opens its own GameStorage and closes it when done.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoreController;
import com.scoreloop.client.android.core.model.Score;

import junit.framework.Assert;

/** Game over screen */
public class GameOverActivity extends Activity {

	private TextView tvScore = null;
	private TextView tvRank = null;
	private TextView tvRankName = null;
	private EditText etRankName = null;
	private CheckBox cbSubmitOnline = null;
	
	private int scoreValue = -1;
	private int gameMode = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_over);
		
		// get controls

		tvScore = (TextView) findViewById(R.id.tvScore);
		tvRank = (TextView) findViewById(R.id.tvRank);
		tvRankName = (TextView) findViewById(R.id.tvRankName);
		etRankName = (EditText) findViewById(R.id.etRankName);
		cbSubmitOnline = (CheckBox) findViewById(R.id.cbSubmitOnline);
		
		// get intent
		
		Intent intent = getIntent();
		// The caller must supply both extras; a missing intent, bundle or key fails the assertion
		// instead of falling back to a default.
		Assert.assertTrue(intent != null);
		Bundle extras = intent.getExtras();
		Assert.assertTrue(extras != null);
		
		// get score value
		
		Assert.assertTrue(extras.containsKey("score"));
		scoreValue = intent.getExtras().getInt("score");
		
		// get game mode
		
		Assert.assertTrue(extras.containsKey("game_mode"));
		gameMode = intent.getExtras().getInt("game_mode");
		
		// set score value text
		
		String text = getString(R.string.gameover_score);
		// The resource string must hold a format specifier, which String.format fills with the
		// integer score.
		Assert.assertTrue(text.contains("%"));
		text = String.format(text, scoreValue);
		tvScore.setText(text);

		// get rank
		
		GameStorage gs = new GameStorage(this, gameMode);
		// A positive rank means the score fits among the stored top records, for example rank 4
		// when three stored scores are equal or higher; -1 means a zero score or a full table of
		// better scores.
		int rank = gs.scoresCheckRankForScore(scoreValue);
		
		// set rank fields
		
		if (rank > 0) {
			text = getString(R.string.gameover_rank_yes);
			Assert.assertTrue(text.contains("%"));
			text = String.format(text, rank);
			tvRank.setText(text);
			// The name from the most recently dated record is offered again, and the default
			// player string is used when there is none or it is empty.
			text = gs.scoresGetLastName();
			if (text == null || text.length() == 0)
				text = getString(R.string.gameover_player);
			etRankName.setText(text);
		} else {
			text = getString(R.string.gameover_rank_no);
			tvRank.setText(text);
			// Hiding the name field also acts as the flag that onClickOk checks before saving a
			// local record.
			tvRankName.setVisibility(View.GONE);
			etRankName.setVisibility(View.GONE);
		}
		
		// submit online choice
		
		cbSubmitOnline.setChecked(Boolean.parseBoolean(gs.appdataGetValue("gameover_submit_online", "true")));
		
		gs.close();
	}
	
	public void onClickOk(View view) {
		
		// update local high scores
		
		GameStorage gs = new GameStorage(this, gameMode);		
		// The field is visible only when onCreate found a positive rank, so scores that do not
		// rank are never inserted.
		if (etRankName.getVisibility() == View.VISIBLE)
			gs.scoresNewRecord(etRankName.getText().toString(), scoreValue);
		
		// save submit online choice
		
		gs.appdataSetValue("gameover_submit_online", Boolean.toString(cbSubmitOnline.isChecked()));
		gs.close();
		
		// submit score
		
		if (cbSubmitOnline.isChecked()) {
			
			// Kept in a local because inside the anonymous observer `this` refers to the observer,
			// not the activity.
			final Activity activity = this;
			
			RequestControllerObserver observer = new RequestControllerObserver() {

				public void requestControllerDidFail (RequestController requestController, Exception exception) {
					
					String s = getString(R.string.scoreloop_failure);
					// Failure shows the service's failure text followed by the exception message.
					Toast t = Toast.makeText(activity, s + "\n\n" + exception.getMessage(), Toast.LENGTH_LONG);
					t.show();
				}

				public void requestControllerDidReceiveResponse (RequestController requestController) {
					
					Toast t = Toast.makeText(activity, R.string.scoreloop_success, Toast.LENGTH_SHORT);
					t.show();
				}
			};
			
			// The score service takes the result as a Double; the integer score converts exactly.
			Score score = new Score(Double.valueOf(scoreValue), null);
			// The mode ties the online score to the same game mode whose local table was updated.
			score.setMode(gameMode);
			ScoreController scoreController = new ScoreController(observer);
			scoreController.submitScore(score);
			
			Toast t = Toast.makeText(this, R.string.scoreloop_submitting_score, Toast.LENGTH_LONG);
			t.show();
		}
		
		// finish the activity
		
		finish();
	}
}
