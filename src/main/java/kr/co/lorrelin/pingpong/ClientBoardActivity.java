/*
 * Shows a shared note page in a WebView, using a URL read from shared preferences under a fixed
 * key, with zoom and JavaScript turned on. Links tapped in the page are loaded back into the same
 * WebView. Links ending in a PDF, PowerPoint or Excel extension are first wrapped in a Google Docs
 * viewer URL. The Up button and Back both finish the activity, and onStart and onStop open and
 * close an analytics session.
 */
package kr.co.lorrelin.pingpong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;

public class ClientBoardActivity extends ActionBarActivity {
	private ActionBar actionBar;
	/**
	 * Set in onCreate before refreshWebView runs, because refreshWebView reads the URL through it.
	 */
	private static Context _context;
	private Menu actionMenu = null;
	private WebView noteView;
	/**
	 * Preference key holding the note URL; when nothing is stored, refreshWebView gets the
	 * empty-string default.
	 */
	final private String SHARED_NOTE_URL =
			"SharedNoteUrlForClient";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_board);

		actionBar = getSupportActionBar();
		// setIcon is called through reflection; any exception is printed and the action bar keeps
		// its default icon.
		try {
			Method method = ActionBar.class.getDeclaredMethod("setIcon",
					int.class);
			method.invoke(actionBar, R.drawable.student_action_pingpong);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		_context = this;

		// Phones are locked to portrait, while tablets can still rotate.
		if(!DeviceUtil.isTabletDevice(_context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		noteView = (WebView) findViewById(R.id.webview);
		// Must come after findViewById, since refreshWebView configures and loads noteView.
		refreshWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void refreshWebView() {
		String url = SharedPreferenceHelper.loadString(_context,
				SHARED_NOTE_URL, "");

		WebSettings set = noteView.getSettings();
		set.setBuiltInZoomControls(true);
		set.setJavaScriptEnabled(true);
		set.setSupportZoom(true);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		set.setDisplayZoomControls(false);
		set.setAllowContentAccess(true);

		noteView.loadUrl(url);
		noteView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("wb", "click url : " + url);
				String viewerUrl;
				// Office and PDF documents are opened through the Google Docs viewer
				if (url.endsWith("pdf") || url.endsWith("pptx")
						|| url.endsWith("ppt") || url.endsWith("xls")
						|| url.endsWith("xlsx")) {
					viewerUrl = String.format("%s%s",
							"https://docs.google.com/viewer?url=", Uri.encode(url));
					noteView.loadUrl(viewerUrl);
				} else {
					noteView.loadUrl(url);
				}

				return true;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		actionMenu = menu;
		getMenuInflater().inflate(R.menu.student_menu, actionMenu);

		return super.onCreateOptionsMenu(actionMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		}
		// Returns true for every item, including ones that are not handled here.
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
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
