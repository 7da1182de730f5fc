/*
 * Start screen where the user picks the teacher path (LoginActivity) or the student path
 * (ClientActivity). The choice is saved in shared preferences and logged as an analytics event
 * with its type. On later launches onCreate opens the saved path at once. The activity is never
 * finished, so it sits beneath the chosen screen, and each return to it disconnects the DWHandler
 * socket.
 */
package kr.co.lorrelin.pingpong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.helper.ButtonHelper;
import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Values stored under SELECTED_MENU_KEY; the load default 0 matches neither, so a first launch
	 * opens nothing by itself.
	 */
	private static final int MENU_TEACHER = 1;
	private static final int MENU_STUDENT = 2;
	private static final String SELECTED_MENU_KEY = "selected_menu_key";
	private TextView textCopyRight = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		((Button)findViewById(R.id.btnModerator)).setOnClickListener(this);
		((Button)findViewById(R.id.btnClient)).setOnClickListener(this);

		ArrayList<Button> arrayBtn = new ArrayList<Button>();
		arrayBtn.add((Button)findViewById(R.id.btnModerator));
		arrayBtn.add((Button)findViewById(R.id.btnClient));

		ButtonHelper.buttonExclusiveTouch(((Button)findViewById(R.id.btnModerator)), arrayBtn);
		ButtonHelper.buttonExclusiveTouch(((Button)findViewById(R.id.btnClient)), arrayBtn);

		textCopyRight = (TextView) findViewById(R.id.main_copyright);
		try {
			String versionString = String.format("%s v%s", getText(R.string.copyright), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			textCopyRight.setText(versionString);
						
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (!DeviceUtil.isTabletDevice(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Holds the last button pressed, so the matching screen is opened before the user sees
		// this one.
		int lastSelectedMenu = SharedPreferenceHelper.loadInt(this, SELECTED_MENU_KEY, 0);
		Intent intent;
		// The analytics event is logged again on each automatic launch, not only on a press.
		switch (lastSelectedMenu) {
		case MENU_TEACHER:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			HashMap<String, String> logInstance = new HashMap<String, String>();
			logInstance.put("type", "moderator");
			FlurryAgent.logEvent("general_client_type_selected", logInstance);
			break;

		case MENU_STUDENT:
			intent = new Intent(this, ClientActivity.class);
			startActivity(intent);
			logInstance = new HashMap<String, String>();
			logInstance.put("type", "client");
			FlurryAgent.logEvent("general_client_type_selected", logInstance);
			break;
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including coming back from LoginActivity or ClientActivity.
		DWHandler.getInstance(this).disconnectSocket();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnModerator:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			// Saved after starting the screen, so the next launch opens this path automatically.
			SharedPreferenceHelper.saveInt(this, SELECTED_MENU_KEY, MENU_TEACHER);
			HashMap<String, String> logInstance = new HashMap<String, String>();
			logInstance.put("type", "moderator");
			FlurryAgent.logEvent("general_client_type_selected", logInstance);
			break;
		case R.id.btnClient:
			intent = new Intent(this, ClientActivity.class);
			startActivity(intent);
			SharedPreferenceHelper.saveInt(this, SELECTED_MENU_KEY, MENU_STUDENT);
			logInstance = new HashMap<String, String>();
			logInstance.put("type", "client");
			FlurryAgent.logEvent("general_client_type_selected", logInstance);
			break;
		default:
			break;
		}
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
