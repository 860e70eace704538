/*
 * Lets the user view and edit the login and email of the Scoreloop user. onCreate disables both
 * fields and the OK button, then asks a UserController to load the user. Either observer callback
 * turns the controls back on, and only the success path copies the loaded login and email into the
 * fields. onClickOk writes the trimmed field values into the session's current user, submits it
 * with a second controller and closes the screen at once, so the outcome is reported only by a
 * toast from that controller's observer.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.UserController;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

public class GlobalProfileActivity extends Activity {
	private EditText etUsername = null;
	private EditText etEmail = null;
	private Button btOK = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.global_profile);

		etUsername = (EditText) findViewById(R.id.etUsername);
		etEmail = (EditText) findViewById(R.id.etEmail);
		btOK = (Button) findViewById(R.id.btOK);

		// Retrieving user info from Scoreloop
		Toast t = Toast.makeText(getApplicationContext(),
				R.string.scoreloop_retrieving_user_info, Toast.LENGTH_LONG);
		t.show();
		// Input stays off until the load answers, so the user cannot edit or submit fields that
		// are about to be overwritten by the loaded values.
		etUsername.setEnabled(false);
		etEmail.setEnabled(false);
		btOK.setEnabled(false);

		RequestControllerObserver observer = new RequestControllerObserver() {
			@Override
			public void requestControllerDidFail(RequestController controller,
					Exception exception) {
				Toast t = Toast.makeText(getApplicationContext(), getString(R.string.scoreloop_failure) + "\n\n"
						+ exception.getMessage(), Toast.LENGTH_LONG);
				t.show();
				// On failure the controls are re-enabled with whatever the fields held, so the
				// user can still type a profile by hand.
				etUsername.setEnabled(true);
				etEmail.setEnabled(true);
				btOK.setEnabled(true);
			}

			@Override
			public void requestControllerDidReceiveResponse(
					RequestController controller) {
				Toast t = Toast.makeText(getApplicationContext(),
						R.string.scoreloop_success, Toast.LENGTH_SHORT);
				t.show();
				// The controller passed back is the UserController created below, so the cast
				// holds, and its user carries the values just loaded.
				User u = ((UserController) controller).getUser();
				etUsername.setText(u.getLogin());
				etEmail.setText(u.getEmailAddress());
				etUsername.setEnabled(true);
				etEmail.setEnabled(true);
				btOK.setEnabled(true);
			}
		};

		UserController controller = new UserController(observer);
		controller.loadUser();
		
	}
	
	public void onClickOk(View view) {
		User u = Session.getCurrentSession().getUser();
		u.setLogin(etUsername.getText().toString().trim());
		u.setEmailAddress(etEmail.getText().toString().trim());
		
		// Captured because inside the anonymous observer "this" is the observer, not the activity.
		final Activity activity = this;
		RequestControllerObserver observer = new RequestControllerObserver() {
			@Override
			public void requestControllerDidFail(RequestController controller,Exception exception) {
				Toast t = Toast.makeText(activity,getString(R.string.scoreloop_failure)+"\n\n"+exception.getMessage(), Toast.LENGTH_LONG);
				t.show();
			}

			@Override
			public void requestControllerDidReceiveResponse(RequestController controller) {
				Toast t = Toast.makeText(activity,R.string.scoreloop_success, Toast.LENGTH_SHORT);
				t.show();
			}
		};

		UserController controller = new UserController(observer);
		controller.submitUser();
		
		Toast t = Toast.makeText(getApplicationContext(),R.string.scoreloop_submitting_user_info, Toast.LENGTH_LONG);
		t.show();

		// finish() does not wait for submitUser, so the toast from the observer may appear after
		// this screen is gone.
		finish();
	}
}
