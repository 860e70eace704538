/*
 * Edits three settings kept as strings in GameStorage: the game mode index and two boolean
 * options. onCreate reads them into a radio group and two checkboxes. Every way of leaving the
 * screen sets a distinct int "result" extra, stores the current choices through save and then
 * closes through the default back handling.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public class OptionsActivity extends Activity {
	public static final int REQUEST_CODE = OptionsActivity.class.hashCode();
	
	/**
	 * The position in this array is the stored game_mode value, so 0 maps to rbEasy and 2 to
	 * rbHard.
	 */
	private static final int[] RG_GAME_MODE_IDS = {R.id.rbEasy, R.id.rbNormal, R.id.rbHard};

	private RadioGroup rgGameMode = null;
	private CheckBox cbAccelerateBallsAnimation = null;
	private CheckBox cbUseDarkBackground = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		GameStorage gs = new GameStorage(this, 0);

		// game mode
		int m = Integer.parseInt(gs.appdataGetValue("game_mode", "0"));
		// A stored value outside 0..2 falls back to the first mode; a non-numeric one makes
		// parseInt throw.
		if(m<0||m>=RG_GAME_MODE_IDS.length)
			m=0;
		rgGameMode = (RadioGroup) findViewById(R.id.rgGameMode);
		rgGameMode.check(RG_GAME_MODE_IDS[m]);

		// balls_animation option
		cbAccelerateBallsAnimation = (CheckBox) findViewById(R.id.cbAccelerateBallsAnimation);
		// A missing key reads as "false", and Boolean.parseBoolean treats any text other than
		// "true" (ignoring case) as false.
		cbAccelerateBallsAnimation.setChecked(Boolean.parseBoolean(gs.appdataGetValue("accelerate_balls_animation", "false")));
		
		// use_dark_background option
		cbUseDarkBackground = (CheckBox) findViewById(R.id.cbUseDarkBackground);
		cbUseDarkBackground.setChecked(Boolean.parseBoolean(gs.appdataGetValue("use_dark_background", "false")));
		
		gs.close();
	}

	private void save() {
		GameStorage gs = new GameStorage(this, 0);
		
		// game mode
		int m = rgGameMode.getCheckedRadioButtonId();
		// Turns the checked button id into its array index.
		for(int i=0;i<RG_GAME_MODE_IDS.length;i++) {
			if(m==RG_GAME_MODE_IDS[i]) {
				m=i;
				break;
			}
		}
		// If no button matched, m still holds -1 (nothing checked) or the raw id, and any value
		// outside 0..2 is stored as 0.
		if(m<0||m>=RG_GAME_MODE_IDS.length)
			m=0;
		gs.appdataSetValue("game_mode", Integer.toString(m));

		// balls_animation option
		gs.appdataSetValue("accelerate_balls_animation", Boolean.toString(cbAccelerateBallsAnimation.isChecked()));

		// use_dark_background option
		gs.appdataSetValue("use_dark_background", Boolean.toString(cbUseDarkBackground.isChecked()));
		
		gs.close();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("result", 4000); 
		setResult(RESULT_OK, intent);
		// The result is set before saving and closing, so the caller receives it when this
		// activity finishes.
		save();
		super.onBackPressed();
	}

	public void onClickClose(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 4000); 
		setResult(RESULT_OK, intent);
		save();
		super.onBackPressed();
	}
	
	public void onClickOpenGooglePlayPage(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 4010); 
		setResult(RESULT_OK, intent);
		save();
		// super.onBackPressed is called directly, so this class's own override does not run and
		// replace the result set here with 4000.
		super.onBackPressed();
	}

	public void onClickShowRecentChanges(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 4020); 
		setResult(RESULT_OK, intent);
		save();
		super.onBackPressed();
	}

	public void onClickSetupScoreloopProfile(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 4030); 
		setResult(RESULT_OK, intent);
		save();
		super.onBackPressed();
	}
}
