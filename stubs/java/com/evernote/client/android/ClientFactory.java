// Stand-in for the Evernote Android SDK (not served): makes the user store and note store clients
// for the session's signed-in user. The stand-in has no transport, so TTransportException is only
// declared, where the app catches it.
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {

	private final EvernoteSession mSession;

	ClientFactory(EvernoteSession session) {
		mSession = session;
	}

	/** @throws IllegalStateException when nobody is signed in */
	public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
		return new AsyncUserStoreClient(signedInUser());
	}

	/** @throws IllegalStateException when nobody is signed in */
	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		return new AsyncNoteStoreClient(signedInUser());
	}

	private String signedInUser() {
		String username = mSession.getUsername();
		if (username == null) {
			throw new IllegalStateException("Not logged in");
		}
		return username;
	}
}
