// Stand-in for the Evernote Android SDK (not served): one session per process. Signing in opens
// StandInSignInActivity, which keeps the user name and a generated auth token in this stand-in's
// own preferences file; there is no OAuth and no network. The consumer key, secret and service
// are accepted and not used.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {

	/** Request code of the sign-in screen; the result comes back to the activity that asked. */
	public static final int REQUEST_CODE_OAUTH = 14390;

	static final String PREFS_NAME = "evernote_stand_in_session";
	static final String KEY_USERNAME = "username";
	static final String KEY_AUTH_TOKEN = "auth_token";

	/** The stand-in service has a single shard, which User.getShardId reports. */
	static final String SHARD_ID = "s1";

	public enum EvernoteService {
		PRODUCTION
	}

	private static EvernoteSession sInstance = null;

	private Context mContext;

	private EvernoteSession() {
	}

	/**
	 * Returns the process's session. The session itself lives in the preferences file, so every
	 * call sees the latest sign-in; the given context's application context is kept for reading it.
	 */
	public static synchronized EvernoteSession getInstance(Context ctx, String consumerKey, String consumerSecret, EvernoteService service) {
		if (sInstance == null) {
			sInstance = new EvernoteSession();
		}
		Context appContext = ctx.getApplicationContext();
		sInstance.mContext = appContext != null ? appContext : ctx;
		return sInstance;
	}

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	/** The token the sign-in screen generated, or null when nobody is signed in. */
	public String getAuthToken() {
		return prefs(mContext).getString(KEY_AUTH_TOKEN, null);
	}

	String getUsername() {
		return isLoggedIn() ? prefs(mContext).getString(KEY_USERNAME, null) : null;
	}

	/**
	 * Opens the sign-in screen. From an activity it is started for result with REQUEST_CODE_OAUTH
	 * (RESULT_OK once signed in); from any other context it is started as a new task.
	 */
	public void authenticate(Context ctx) {
		Intent intent = new Intent(ctx, StandInSignInActivity.class);
		if (ctx instanceof Activity) {
			((Activity) ctx).startActivityForResult(intent, REQUEST_CODE_OAUTH);
		}
		else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	/** Forgets the stored session. Throws when nobody is signed in. */
	public void logOut(Context ctx) throws InvalidAuthenticationException {
		SharedPreferences prefs = prefs(ctx);
		if (prefs.getString(KEY_AUTH_TOKEN, null) == null) {
			throw new InvalidAuthenticationException("Not logged in");
		}
		prefs.edit().clear().commit();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(this);
	}
}
