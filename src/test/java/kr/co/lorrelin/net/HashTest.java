package kr.co.lorrelin.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.lorrelin.pingpong.AppTestCase;
import kr.co.lorrelin.pingpong.QuizPeer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The moderator hash NetworkHandler derives from a successful auth.json, checked against javax.crypto directly. */
public class HashTest extends AppTestCase {
	@Test
	public void hashFromAuth() throws Exception {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", QuizPeer.signIn(QuizPeer.TEACHER_EMAIL, QuizPeer.TEACHER_PASSWORD));
		// A one-element array, so the anonymous listener can write the outcome that the waitFor
		// lambda reads.
		final String[] outcome = new String[1];
		NetworkHandler net = NetworkHandler.getInstance(RuntimeEnvironment.getApplication());
		net.requestAuth(header, new LoginAuthListener() {
			@Override public void authorized() { outcome[0] = "authorized"; }
			@Override public void notAuthorized() { outcome[0] = "notAuthorized"; }
			@Override public void errorAuthorized(String message) { outcome[0] = "error " + message; }
		});
		waitFor("auth answer", () -> outcome[0] != null);
		assertEquals("authorized", outcome[0]);

		byte[] md5 = MessageDigest.getInstance("MD5").digest((net.getTimeStamp() + "/127.0.0.1").getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(hex(md5).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = hex(mac.doFinal(("1|" + QuizPeer.TEACHER_EMAIL).getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, net.getHash());
	}

	/**
	 * Two lowercase hex digits per byte, high nibble first, with no dropped zeros: 0x0A gives
	 * "0a". The masks stop sign extension, so byte -1 gives 15 twice, which is "ff".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
