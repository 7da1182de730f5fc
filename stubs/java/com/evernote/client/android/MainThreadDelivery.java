// Stand-in for the Evernote Android SDK (not served): hands the clients' results to their
// callbacks on the main thread, whatever thread made the call.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

final class MainThreadDelivery {

	private MainThreadDelivery() {
	}

	static <T> void success(final OnClientCallback<T> callback, final T data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(data);
			}
		});
	}
}
