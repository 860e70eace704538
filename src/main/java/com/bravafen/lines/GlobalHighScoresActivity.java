/*
 * Shows online high scores for one game mode. The spinner position encodes mode*4 plus a list
 * kind: 0 global, 1 last 24 hours, 2 user's country, 3 buddies. Selecting an item disables the
 * spinner and starts a ScoresController request for a range of 20 scores that includes the session
 * user. The observer fills the list and then enables the spinner again. The selection made in
 * onCreate starts the first load through the same listener.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.ScoresController;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.Session;

import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;

public class GlobalHighScoresActivity extends Activity {
	
	private ListView lvRecords = null;
	private Spinner spinnerFilter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.global_high_scores);
		
		// get intent
		
		Intent intent = getIntent();
		Assert.assertTrue(intent != null);
		Bundle extras = intent.getExtras();
		Assert.assertTrue(extras != null);
		
		// get game mode
		
		Assert.assertTrue(extras.containsKey("game_mode"));
		int gameMode = intent.getExtras().getInt("game_mode");
		
		// get controls
		
		lvRecords = (ListView)findViewById(R.id.lvRecords);
		spinnerFilter = (Spinner)findViewById(R.id.spinnerFilter);
		
		// fill filter spinner and try retrieve scores
		
		spinnerFilter.setAdapter(new ArrayAdapter<String>(this, 0));

		// The entries in the resource array must follow the mode*4 + kind order, or positions
		// decode to the wrong mode or list.
		ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.global_highscores_spinnerfilter_array, android.R.layout.simple_spinner_item);
		filterAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		spinnerFilter.setAdapter(filterAdapter);
		spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner stays disabled until an observer callback enables it again, so the
				// filter cannot change while a request is running.
				spinnerFilter.setEnabled(false);
				refreshRecordList();
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// For example, game mode 2 selects position 8, the global list for that mode.
		spinnerFilter.setSelection(gameMode * 4 + 0);
	}

	private void refreshRecordList() {
		
		RequestControllerObserver observer = new RequestControllerObserver() {

			public void requestControllerDidFail (RequestController requestController, Exception exception) {
				if (exception instanceof JSONException) {
					// a JSON parse failure is treated as a successful response
					Toast t = Toast.makeText(getApplicationContext(), R.string.scoreloop_success, Toast.LENGTH_SHORT);
					t.show();
					// The controller's current score list is shown as it stands after the parse
					// error.
					fillRecordList((ScoresController) requestController);
				} else {
					// failed
					String s = getString(R.string.scoreloop_failure);
					Toast t = Toast.makeText(getApplicationContext(), s + "\n\n" + exception.getMessage(), Toast.LENGTH_LONG);
					t.show();
				}
				// Both branches end here, so the spinner is enabled again after success or
				// failure.
				spinnerFilter.setEnabled(true);
			}

			public void requestControllerDidReceiveResponse (RequestController requestController) {
				Toast t = Toast.makeText(getApplicationContext(), R.string.scoreloop_success, Toast.LENGTH_SHORT);
				t.show();
				fillRecordList((ScoresController) requestController);
				spinnerFilter.setEnabled(true);
			}
		};
		
		int position = spinnerFilter.getSelectedItemPosition();
		// For example, position 6 decodes to mode 1 and kind 2, the country list.
		int mode = position / 4;
		SearchList searchList = null;
		
		switch (position % 4) {
		case 0:
			searchList = SearchList.getGlobalScoreSearchList();
			break;
		case 1:
			searchList = SearchList.getTwentyFourHourScoreSearchList();
			break;
		case 2:
			searchList = SearchList.getUserCountryLocationScoreSearchList();
			break;
		case 3:
			searchList = SearchList.getBuddiesScoreSearchList();
			break;
		}
		
		ScoresController scoresController = new ScoresController(observer);
		scoresController.setSearchList(searchList);
		scoresController.setMode(mode);
		scoresController.setRangeLength(20);
		scoresController.loadRangeForUser(Session.getCurrentSession().getUser());
		
		Toast t = Toast.makeText(getApplicationContext(), R.string.scoreloop_retrieving_scores, Toast.LENGTH_SHORT);
		t.show();
	}
	
	private void fillRecordList(ScoresController scoresController) {
		
		List<Score> retrievedScores = scoresController.getScores();
		
		// An empty result shows one placeholder row and disables the list, so the row cannot be
		// tapped.
		if (retrievedScores.size() > 0) {

			// The format takes the rank, the integer result and the display name in that order,
			// and Html.fromHtml renders any markup in it.
			String format = getString(R.string.global_highscores_list_record_sh);
			Spanned [] items = new Spanned[retrievedScores.size()];
			int index = 0;
			
			for (Score score : retrievedScores)
				items[index++] = Html.fromHtml(String.format(format,
						score.getRank(),
						score.getResult().intValue(),
						score.getUser().getDisplayName()));
			
			lvRecords.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.global_high_scores_list_item, items));
			lvRecords.setEnabled(true);
		} else {
			String [] items = { getString(R.string.highscores_list_empty) };
			lvRecords.setAdapter(new ArrayAdapter<String>(this, R.layout.global_high_scores_list_item, items));
			lvRecords.setEnabled(false);
		}
	}
	
	public void onClickClose(View view) {
		finish();
	}
}
