// Stand-in for the Evernote Android SDK (not served): the sign-in screen, built in code. One field
// for a user name and one "Sign in" button, which keeps that name and a generated auth token in the
// stand-in session's preferences file and finishes with RESULT_OK. Back leaves it with
// RESULT_CANCELED and nothing stored.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.security.SecureRandom;

public class StandInSignInActivity extends Activity {

	private EditText editUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		editUsername = new EditText(this);
		editUsername.setHint("User name");
		editUsername.setSingleLine(true);
		layout.addView(editUsername, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button btnSignIn = new Button(this);
		btnSignIn.setText("Sign in");
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		layout.addView(btnSignIn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	private void signIn() {
		String username = editUsername.getText().toString().trim();
		if (username.length() == 0) {
			editUsername.setError("Enter a user name");
			return;
		}
		byte[] token = new byte[16];
		new SecureRandom().nextBytes(token);
		EvernoteSession.prefs(this).edit()
				.putString(EvernoteSession.KEY_USERNAME, username)
				.putString(EvernoteSession.KEY_AUTH_TOKEN, EvernoteUtil.bytesToHex(token))
				.commit();
		setResult(RESULT_OK);
		finish();
	}
}
