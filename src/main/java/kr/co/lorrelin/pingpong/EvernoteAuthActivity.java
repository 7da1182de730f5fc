/*
 * Lets the user link or unlink an Evernote account through the shared EvernoteHandler. One button
 * toggles the state: when logged in it logs out and redraws the screen at once; otherwise it
 * starts a login whose result arrives later in onActivityResult. refreshAuthStatus is the common
 * redraw: it refreshes the session, sets the button and guide text, and fetches the username
 * asynchronously to show it. onResume repeats that redraw, and onStart and onStop open and close
 * an analytics session.
 */
package kr.co.lorrelin.pingpong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

public class EvernoteAuthActivity extends ActionBarActivity {
	private Button btnAuth;
	private TextView txtGuide;
	private TextView txtUsername;
	private Context _context = null;
	/**
	 * Set in onCreate, and every later method assumes it is not null.
	 */
	EvernoteHandler evernote = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evernote_auth);

		_context = this;
		if(!DeviceUtil.isTabletDevice(_context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		evernote = EvernoteHandler.getInstance(_context);
		txtGuide = (TextView)findViewById(R.id.txtGuide);
		txtUsername = (TextView)findViewById(R.id.txtUsername);
		// Stays hidden until a getUser callback succeeds.
		txtUsername.setVisibility(View.INVISIBLE);
		
		final ActionBar actionBar = getSupportActionBar();
		try {
			Method method = ActionBar.class.getDeclaredMethod("setIcon", int.class);
			method.invoke(actionBar, R.drawable.teacher_action_pingpong);
		}
		catch(Exception ignore){
			ignore.printStackTrace();
		}
		actionBar.setTitle(R.string.evernote_import);			
		actionBar.setDisplayHomeAsUpEnabled(true);
										
		btnAuth = (Button)findViewById(R.id.btnAuth);
		btnAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the logout branch redraws here; after a login request the screen is updated
				// by onActivityResult or onResume.
				if (evernote.isLogin()) {
					evernote.requestLogout();
					refreshAuthStatus();
					FlurryAgent.logEvent("moderator_evernote_unlinked");
				}
				else {
					evernote.requestLogin();
					// Logged when the login is requested, before its outcome is known.
					FlurryAgent.logEvent("moderator_evernote_linked");
				}
			}
		});
								
		refreshAuthStatus();
	}
		
	private void refreshAuthStatus() {
		// Refreshed before isLogin is read, so the check uses the current session.
		evernote.refreshEvernoteSession();
		
		if (evernote.isLogin()) {
			btnAuth.setText(getString(R.string.evernote_btn_logout));
			txtGuide.setText(getString(R.string.evernote_guide_logined));
			
			// The username is fetched asynchronously and shown only on success; an exception is
			// ignored and leaves the label unchanged.
			evernote.getUserStoreClient().getUser(new OnClientCallback<User>() {
				@Override 
				public void onSuccess(User data) {				
					Log.d("wb", "LOGIN SUCCESS!");
					txtUsername.setVisibility(View.VISIBLE);
					txtUsername.setText(getString(R.string.evernote_id_text) + " " + data.getUsername());
				}

				@Override 
				public void onException(Exception exception) {}
			});
		}
		else {
			Log.d("wb", "LOGOUT");
			btnAuth.setText(getString(R.string.evernote_btn_login));
			txtGuide.setText(getString(R.string.evernote_guide_login));
			// Clears and hides any name left from an earlier login.
			txtUsername.setText("");
			txtUsername.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		// Only this request code is handled; any other code just goes to super.
		switch (requestCode) {
		// Evernote login request
		case 14390:
			// On success the labels are set directly, without a session refresh, and the user is
			// then fetched; other result codes are only logged, and the screen stays as it was.
			if (resultCode == Activity.RESULT_OK) {
				btnAuth.setText(getString(R.string.evernote_btn_logout));
				txtGuide.setText(getString(R.string.evernote_guide_logined));
				evernote.getUserStoreClient().getUser(new OnClientCallback<User>() {
					@Override public void onSuccess(User data) {				
						txtUsername.setVisibility(View.VISIBLE);
						txtUsername.setText(getString(R.string.evernote_id_text) + " " + data.getUsername());
					}

					@Override public void onException(Exception exception) {}
				});
			}
			else {
				Log.d("wb", "result Code : " + resultCode);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
	    	case android.R.id.home:
				onBackPressed();
				break;
    	}
		return true;
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Because onResume follows onCreate, refreshAuthStatus runs twice on the first display,
		// and again after each return to this screen.
		refreshAuthStatus();
	}
		
	@Override
	protected void onStart() {
		super.onStart();
	    // Paired with onEndSession in onStop.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
}
