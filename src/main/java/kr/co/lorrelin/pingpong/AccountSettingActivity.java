package kr.co.lorrelin.pingpong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.net.UserAliasListener;

/**
 * Account screen opened from the moderator's drawer. It shows the room code (alias) students join
 * with and changes it on the web service. The new code takes effect on the quiz server at the next
 * moderator handshake, which ModeratorActivity sends when it reconnects on resume.
 */
public class AccountSettingActivity extends ActionBarActivity {
	private EditText edtRoomCode;
	private Button btnSave;
	private Context _context = null;
	/**
	 * Same key ModeratorMenuFragment and EvernoteHandler use for the room code.
	 */
	private final String ROOM_CODE = "moderator_Room_Code";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);

		_context = this;
		if(!DeviceUtil.isTabletDevice(_context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final ActionBar actionBar = getSupportActionBar();
		try {
			Method method = ActionBar.class.getDeclaredMethod("setIcon", int.class);
			method.invoke(actionBar, R.drawable.teacher_action_pingpong);
		}
		catch(Exception ignore){
			ignore.printStackTrace();
		}
		actionBar.setTitle(R.string.account);
		actionBar.setDisplayHomeAsUpEnabled(true);

		edtRoomCode = (EditText)findViewById(R.id.edtRoomCode);
		edtRoomCode.setText(NetworkHandler.getInstance(_context).getUserAlias());

		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String alias = edtRoomCode.getText().toString();
				NetworkHandler.getInstance(_context).requestChangeAlias(new AliasListener(), alias);
			}
		});
	}

	/**
	 * Answers of change_alias.json. They arrive on the UI thread, through the handler created
	 * when the request was made.
	 */
	private class AliasListener implements UserAliasListener {
		@Override
		public void changeSuccess(String newAlias) {
			Log.d("wb", "alias changed : " + newAlias);
			NetworkHandler.getInstance(_context).setUserAlias(newAlias);
			SharedPreferenceHelper.saveString(_context, ROOM_CODE, newAlias);

			edtRoomCode.setText(newAlias);
			Toast.makeText(_context, getString(R.string.room_code_changed), Toast.LENGTH_SHORT).show();
		}

		/**
		 * message is already the text to show: the localized alias_not_changed /
		 * alias_already_taken message, or the server's result as it came.
		 */
		@Override
		public void changeFailed(String message) {
			showMessage(message);
		}

		@Override
		public void errorMessage(String message) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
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
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
