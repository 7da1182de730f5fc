package kr.co.lorrelin.net;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Strings are hashed as UTF-8 and the results are lower-case hex.
 */
public class EncryptionHelper {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String getMD5(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return toHex(md.digest(str.getBytes(UTF8)));
	}

	/**
	 * HMAC-SHA1 of base, keyed with the UTF-8 bytes of the key string as given (for the
	 * handshake that is the hex text of an MD5).
	 */
	public static String makeHmacSha1Hash(String base, String key) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
		return toHex(mac.doFinal(base.getBytes(UTF8)));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
