package com.bravafen.lines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen, and what the screen shows. */
final class Ui {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view that shows the given text, as a finger would. */
	static void click(Activity activity, int textId) {
		View v = find(activity.getWindow().getDecorView(), activity.getString(textId));
		if (v == null)
			throw new AssertionError("no view shows " + activity.getString(textId));
		v.performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Answers the confirm dialog on top with its yes or no button. */
	static void answerDialog(boolean yes) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(lv.getAdapter().getItem(i).toString());
		return rows;
	}
}
