/*
 * Sends error messages to the Android log under one fixed tag.
 */
package kr.co.lorrelin.net.helper;

import android.util.Log;

public class Logger {

	private static final String TAG = "wb";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
