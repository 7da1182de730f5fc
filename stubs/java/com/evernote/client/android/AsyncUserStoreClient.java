// Stand-in for the Evernote Android SDK (not served): the user store of the signed-in user; its
// user is the name given on the stand-in sign-in screen.
package com.evernote.client.android;

import com.evernote.edam.type.User;

public class AsyncUserStoreClient {

	private final String mUsername;

	AsyncUserStoreClient(String username) {
		mUsername = username;
	}

	public void getUser(OnClientCallback<User> callback) {
		User user = new User();
		user.setUsername(mUsername);
		user.setShardId(EvernoteSession.SHARD_ID);
		MainThreadDelivery.success(callback, user);
	}
}
