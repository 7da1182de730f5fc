// Stand-in for the Evernote Android SDK (not served): the callback every asynchronous client call
// answers through, on the main thread.
package com.evernote.client.android;

public interface OnClientCallback<T> {

	void onSuccess(T data);

	void onException(Exception exception);
}
