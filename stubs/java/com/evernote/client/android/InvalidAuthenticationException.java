// Stand-in for the Evernote Android SDK (not served): thrown when a call needs a signed-in session
// and there is none.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {

	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
