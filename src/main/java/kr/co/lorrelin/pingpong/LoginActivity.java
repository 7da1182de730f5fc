/*
 * Checks whether a teacher is already signed in and, if not, shows the web login page until it
 * reaches the login-success address. On creation it builds a Cookie header and asks NetworkHandler
 * to check it. The header prefers the cookie cached in NetworkHandler over the one the WebView
 * cookie store holds for the login address. LoginAuthHandler then opens ModeratorActivity, reveals
 * the WebView for login, or shows an error and closes. LoginWebViewClient runs the same check
 * again when a navigation under the home address matches the success pattern. The static _context
 * is shared by the static helpers and the inner classes, so onCreate must set it before they run.
 */
package kr.co.lorrelin.pingpong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.net.LoginAuthListener;
import kr.co.lorrelin.net.NetworkHandler;

public class LoginActivity extends ActionBarActivity {
	private static final String homeUrl = "http://classroom.example";
	/**
	 * Relative path searched for in a URL after the home prefix and its slash are stripped off.
	 */
	private static final String loginSuccessUrl = "home/login_success";
	private static final String loginUrl = homeUrl+"/app/login";
	/**
	 * Points at the current instance from onCreate onward; resetCookie and startModeratorActivity
	 * are static and use it to reach NetworkHandler and to finish this activity.
	 */
	private static Context _context;
	private WebView webView;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		_context = this;
		// Phones are locked to portrait; tablets keep free rotation.
		if (!DeviceUtil.isTabletDevice(_context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ActionBar actionBar = getSupportActionBar();
		// setIcon is called through reflection
		try {
			Method method = ActionBar.class.getDeclaredMethod("setIcon", int.class);
			method.invoke(actionBar, R.drawable.teacher_action_pingpong);
		} catch (Exception e) {
			e.printStackTrace();
		}
		actionBar.setTitle(R.string.teacher_access);
		actionBar.setDisplayHomeAsUpEnabled(true);

		progressDialog = new ProgressDialog(_context, R.style.AlertDialog_Pp);
		progressDialog.setMessage(getString(R.string.connecting_pingpong));
		progressDialog.setCancelable(false);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the dialog's content is drawn.
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Must exist before onResume and onPageFinished call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webview);
		setChromeClient();
		String oldCookie = CookieManager.getInstance().getCookie(loginUrl);
		Map<String, String> header = new HashMap<String, String>();
		// A cookie cached by an earlier successful check wins; otherwise the WebView's cookie for
		// loginUrl is sent, which may be null if none is stored.
		if(NetworkHandler.getInstance(LoginActivity.this).getLoginUrlCookie() != null) {
			header.put("Cookie", NetworkHandler.getInstance(LoginActivity.this).getLoginUrlCookie());
		}
		else {
			header.put("Cookie", oldCookie);
		}
		// The answer arrives through one of the three LoginAuthHandler callbacks.
		NetworkHandler.getInstance(LoginActivity.this).requestAuth(header,
				new LoginAuthHandler());
	}

	private class LoginAuthHandler implements LoginAuthListener {

		@Override
		public void authorized() 
		{
			Log.d("wb", "auth");
			// Only the first success caches the WebView cookie; a cookie already cached is left as
			// is.
			if(NetworkHandler.getInstance(_context).getLoginUrlCookie() == null)
			{
				String oldCookie = CookieManager.getInstance().getCookie(loginUrl);
				NetworkHandler.getInstance(_context).setLoginUrlCookie(oldCookie);
			}
			dismissProgressDialog();
			startModeratorActivity();
		}

		@Override
		public void notAuthorized() 
		{
			Log.d("wb", "not auth");
			// The WebView is revealed only when the check fails; the spinner stays until
			// onPageFinished dismisses it.
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(loginUrl);
			showProgressDialog();
		}

		@Override
		public void errorAuthorized(String errorMessage) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setMessage(errorMessage);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity closes after the user acknowledges the error; no retry is
					// offered.
					dismissProgressDialog();
					finish();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	public static void resetCookie() {
		System.out.println("REMOVE ALL COOKIE");
		CookieManager.getInstance().removeAllCookie();
		// Clears both cookie sources, so the next onCreate sends the now-empty WebView cookie.
		NetworkHandler.getInstance(_context).setLoginUrlCookie(null);
	}

	public static void startModeratorActivity() {
		Intent intent = new Intent(_context, ModeratorActivity.class);
		// Together with the finish override this swaps screens without any transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		_context.startActivity(intent);
		((Activity) _context).finish();
	}

	private void showProgressDialog() {
		try 
		{
			if(!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (WindowManager.BadTokenException e) 
		{
			Log.d("wb", "BadTokenException");
		}	
	}

	private void dismissProgressDialog() 
	{
		try 
		{
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (WindowManager.BadTokenException e) 
		{
			Log.d("wb", "BadTokenException");		   
		}	
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setChromeClient() {
		webView.setWebViewClient(new LoginWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
	}

	private class LoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every branch returns false, so the WebView always loads the URL itself; this method
			// only watches navigations.
			if (view == null || url == null || !url.startsWith(homeUrl)) {
				return false;
			}
			Log.d("wb", "url : " + url);
			// The spinner appears for any navigation under homeUrl and is dismissed when that page
			// finishes.
			showProgressDialog();
			String customUrl = url.replace(homeUrl+"/", "");
			Pattern p = Pattern.compile(".*/"+loginSuccessUrl+".*");
			Matcher m = p.matcher(customUrl);
			if (!m.matches()) {
				return false;
			}
			Log.d("wb", "login success");
			// Only the WebView's cookie is sent here, not the one cached in NetworkHandler.
			String oldCookie = CookieManager.getInstance().getCookie(loginUrl);
			Map<String, String> header = new HashMap<String, String>();
			header.put("Cookie", oldCookie);
			NetworkHandler.getInstance(_context).requestAuth(header,
					new LoginAuthHandler());
			FlurryAgent.logEvent("moderator_authorized_web");
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if(view == null || url == null) {
				return;
			}
			Log.d("wb", "load finish!!");
			dismissProgressDialog();
			// Flushes cookies set by the loaded page to storage so later reads see them.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops loading the page whose certificate failed.
			handler.cancel();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows a dialog whose OK closes this activity.
			super.onReceivedError(view, errorCode, description, failingUrl);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LoginActivity.this);
			builder.setMessage(R.string.connection_error);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		// Returning true marks every item as handled, including ones the switch ignores.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cookie syncing runs only while this activity is in the foreground.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void finish() {
		super.finish();
		// Applies to every finish path, including the up button and error dialogs.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
