/*
 * Shows the stored high scores for one game mode and lets the user clear them. The caller must
 * pass an int "game_mode" extra, which selects the spinner entry. Each spinner selection rebuilds
 * the list through fillRecordList, which opens a GameStorage for the selected position, formats
 * every record row and closes the cursor and storage again. Reset asks for confirmation, drops the
 * records of the selected mode and refills the list. The Global button returns its view tag as the
 * "result" extra.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import junit.framework.Assert;

public class HighScoresActivity extends Activity {
	/**
	 * Derived from the class object's hash when the class loads, so it is fixed within one process
	 * but is not a constant written in the code.
	 */
	public static final int REQUEST_CODE = HighScoresActivity.class.hashCode();

	private Spinner spinnerFilter = null;
	private ListView lvRecords = null;
	private Button btReset = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.high_scores);

		// //////////////////////////////////////////////////////////
		// intent args
		// 
		
		Intent intent = getIntent();
		Assert.assertTrue(intent != null);
		
		Bundle bundleArgs = intent.getExtras();
		Assert.assertTrue(bundleArgs != null);

		Assert.assertTrue(bundleArgs.containsKey("game_mode"));
		int currentGameMode = intent.getExtras().getInt("game_mode");

		// //////////////////////////////////////////////////////////
		// ui
		// 
		
		spinnerFilter = (Spinner) findViewById(R.id.spinnerFilter);
		lvRecords = (ListView) findViewById(R.id.lvRecords);
		btReset = (Button) findViewById(R.id.btReset);

		// //////////////////////////////////////////////////////////
		// ui
		// 
		
		spinnerFilter.setAdapter(new ArrayAdapter<String>(this,0));

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.highscores_spinnerfilter_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner position doubles as the game mode index handed to GameStorage, so the order
		// of the filter array entries must match the mode numbers.
		spinnerFilter.setAdapter(adapter);

		spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fillRecordList();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// The listener is already attached, so this selection leads to fillRecordList and fills
		// the list for the requested mode.
		spinnerFilter.setSelection(currentGameMode);
	}

	private void fillRecordList() {
		GameStorage storage = new GameStorage(this, spinnerFilter.getSelectedItemPosition());
		Cursor c = storage.scoresGetRecords();

		if (c.moveToFirst()) {
			String itemFormat = getString(R.string.highscores_list_record_sh);
			Spanned[] a = new Spanned[c.getCount()];

			for (int i = 0; i < a.length; i++) {
				Time t = new Time();
				// Column 2 holds the record time in milliseconds; column 1 holds the score and
				// column 0 the name, as read below.
				t.set(c.getLong(2));
				// The row number is i + 1, so the first record shows as 1. Time.month counts from
				// 0, hence the + 1, so a time in March prints 03. The year field is the full year,
				// so it prints with four digits despite %02d.
				a[i] = Html.fromHtml(String.format(
										 itemFormat, 
										 i + 1, 
										 c.getInt(1), 
										 c.getString(0), 
										 String.format("%02d/%02d/%02d", t.month + 1, t.monthDay, t.year)));
				c.moveToNext();
			}

			lvRecords.setAdapter(new ArrayAdapter<Spanned>(this, R.layout.high_scores_list_item, a));
			lvRecords.setEnabled(true);
			btReset.setEnabled(true);
		} else {
			// With no records a single placeholder row is shown, and both the list and the reset
			// button are disabled, since there is nothing to select or clear.
			String[] a = new String[1]; a[0] = getString(R.string.highscores_list_empty);
			lvRecords.setAdapter(new ArrayAdapter<String>(this, R.layout.high_scores_list_item, a));
			lvRecords.setEnabled(false);
			btReset.setEnabled(false);
		}

		// The cursor is closed before the storage that produced it; both are opened again on every
		// refill.
		c.close();
		storage.close();
	}

	public void onClickReset(View view) {
		DialogInterface.OnClickListener resetDialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					GameStorage storage = new GameStorage(getApplicationContext(), spinnerFilter
							.getSelectedItemPosition());
					// Only the records of the mode currently selected in the spinner are dropped.
					storage.scoresDropRecords();
					storage.close();
					fillRecordList();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.highscores_resetdialog_message);
		builder.setPositiveButton(R.string.highscores_resetdialog_yes, resetDialogClickListener);
		builder.setNegativeButton(R.string.highscores_resetdialog_no, resetDialogClickListener);
		builder.show();
	}

	public void onClickClose(View view) {
		finish();
	}

	public void onClickGlobal(View view) {
		Intent intent = new Intent();
		// The clicked view must carry a numeric tag, otherwise parseInt throws
		// NumberFormatException.
		int result = Integer.parseInt(view.getTag().toString());
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}
}
