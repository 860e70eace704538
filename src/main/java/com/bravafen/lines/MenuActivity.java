/*
 * Shows the game menu. The caller must pass a boolean "canUndo" extra, which enables the undo
 * button, and may pass a "movesUndo" count. Every button hands its numeric view tag back as the
 * int "result" extra and closes the menu.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import junit.framework.Assert;

public class MenuActivity extends Activity {
	public static final int REQUEST_CODE = MenuActivity.class.hashCode();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		// //////////////////////////////////////////////////////////
		// intent args
		// 

		Intent intent = getIntent();
		Assert.assertTrue(intent != null);
		
		Bundle bundleArgs = intent.getExtras();
		Assert.assertTrue(bundleArgs != null);

		Assert.assertTrue(bundleArgs.containsKey("canUndo"));
		boolean canUndo = intent.getExtras().getBoolean("canUndo");

		// //////////////////////////////////////////////////////////
		// ui
		// 

		Button btUndo = (Button) findViewById(R.id.btUndo);
		btUndo.setEnabled(canUndo);

		if(bundleArgs.containsKey("movesUndo")) {
			int v = intent.getExtras().getInt("movesUndo");
			// A count of zero, or no count at all, leaves the label as is; a count of 3 appends "
			// (3)" to the current label.
			if(v>0)
				btUndo.setText(btUndo.getText() + " ("+ v +")");
		}
	}

	public void onClickButton(View view) {
		Intent intent = new Intent();
		int result = Integer.parseInt(view.getTag().toString());
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}
}
