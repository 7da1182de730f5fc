// Stand-in for the Evernote Android SDK (not served): helpers the app uses on edam data.
package com.evernote.client.android;

public final class EvernoteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private EvernoteUtil() {
	}

	/**
	 * Two lowercase hex digits per byte, so a 16-byte MD5 body hash gives the 32 characters an
	 * en-media hash attribute carries.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int value = bytes[i] & 0xff;
			out[i * 2] = HEX[value >>> 4];
			out[i * 2 + 1] = HEX[value & 0x0f];
		}
		return new String(out);
	}
}
