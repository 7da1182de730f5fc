/*
 * Checks the dw framing end to end. DWBuilder's packet layout is checked byte by byte, DWParser
 * reads one packet and then two packets from one array, and damaged input is checked for what the
 * parser returns and keeps. hash2jsonBytes is checked to write a null value as JSON null. Each
 * test builds its packet through the same helper, so the length field always matches the encoded
 * body.
 */
package kr.co.lorrelin.dw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The dw framing the quiz jobs rest on: DWBuilder and DWParser, and ByteConvertHelper's null values. */
public class DWFramingTest {
	/**
	 * Arguments alternate key and value; LinkedHashMap keeps them in the order given.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static byte[] build(int cmd, long seq, int flg, Map<String, Object> data) {
		// buildPacket takes the body length as an argument, so the data is encoded once here just
		// to measure it.
		return new DWBuilder().buildPacket(cmd, seq, flg, ByteConvertHelper.hash2jsonBytes(data).length, data);
	}

	@Test
	public void packetRoundTrip() throws Exception {
		Map<String, Object> data = map("seq", 3, "username", "민아", "a", "B");
		byte[] body = ByteConvertHelper.hash2jsonBytes(data);
		byte[] packet = build(DWProtocol.CMD_CLIENT_SUBMIT_ANSWER, 7, DWProtocol.FLAG_BROADCAST_MODERATORS, data);

		// The total is 12 header bytes, the body, one checksum byte and the two-byte CRLF; a
		// 40-byte body gives 55.
		assertEquals(12 + body.length + 3, packet.length);
		// Header layout: cmd 300 as the two bytes 0x01 0x2C, seq 7 in four bytes, flag 24 in two
		// bytes, then the body length in four.
		assertArrayEquals(new byte[] {0x01, 0x2C, 0, 0, 0, 7, 0, 24}, Arrays.copyOf(packet, 8));
		assertArrayEquals(ByteConvertHelper.ulong2bytes(body.length), Arrays.copyOfRange(packet, 8, 12));
		assertArrayEquals(body, Arrays.copyOfRange(packet, 12, 12 + body.length));
		// The checksum is the low byte of the sum of every header and body byte; the mask counts
		// bytes such as those of the UTF-8 name as 0 to 255, not negative.
		int sum = 0;
		for (int i = 0; i < 12 + body.length; i++) {
			sum += packet[i] & 0xFF;
		}
		assertEquals((byte) sum, packet[12 + body.length]);
		assertEquals("\r\n", new String(packet, packet.length - 2, 2, StandardCharsets.US_ASCII));

		DWParser parser = new DWParser();
		// parseData returns the offset just past the packet it read, here the array's end.
		assertEquals(packet.length, parser.parseData(0, packet));
		assertEquals(300, parser.getCmd());
		assertEquals(7, parser.getSeq());
		assertEquals(24, parser.getFlg());
		assertEquals(body.length, parser.getLen());
		assertEquals("민아", parser.getData().getString("username"));
		assertEquals(3, parser.getData().getInt("seq"));
		assertEquals(packet[12 + body.length], parser.getChk());
	}

	@Test
	public void backToBackPackets() throws Exception {
		byte[] first = build(DWProtocol.CMD_HANDSHAKE, 0, 0, map("room_no", "hana", "moderator_image", "http://x/1"));
		byte[] second = build(DWProtocol.CMD_ROOM_ENTER, 0, 0, map("room_no", "hana"));
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		DWParser parser = new DWParser();
		// The returned offset is where the second packet starts, so it is passed back to parse the
		// rest of the same array.
		int next = parser.parseData(0, both);
		assertEquals(first.length, next);
		assertEquals(4, parser.getCmd());
		assertEquals("http://x/1", parser.getData().getString("moderator_image"));
		assertEquals(both.length, parser.parseData(next, both));
		assertEquals(101, parser.getCmd());
		assertEquals("hana", parser.getData().getString("room_no"));
	}

	/** What the parser does with damaged input: it has a delimiter and a length check, no checksum check. */
	@Test
	public void damagedPackets() throws Exception {
		byte[] packet = build(DWProtocol.CMD_ERROR, 0, 0, map("message", "m", "error_type", "no_matching_alias"));
		DWParser parser = new DWParser();

		byte[] badSum = packet.clone();
		// Changing the checksum byte still parses to the end, and getChk reports the damaged byte
		// as it is.
		badSum[badSum.length - 3]++;
		assertEquals(packet.length, parser.parseData(0, badSum));
		assertEquals(2, parser.getCmd());
		assertEquals(badSum[badSum.length - 3], parser.getChk());

		// a wrong delimiter gives -1 but leaves the fields set (readPacket still dispatches it)
		byte[] badDelimiter = packet.clone();
		badDelimiter[badDelimiter.length - 1] = ' ';
		assertEquals(-1, parser.parseData(0, badDelimiter));
		assertEquals(2, parser.getCmd());
		assertEquals("no_matching_alias", parser.getData().getString("error_type"));

		// a length running past the bytes, or a short header: -1 and nothing kept
		assertEquals(-1, parser.parseData(0, Arrays.copyOf(packet, packet.length - 1)));
		assertEquals(0, parser.getCmd());
		assertEquals(null, parser.getData());
		// Eleven bytes is one short of the 12-byte header.
		assertEquals(-1, parser.parseData(0, Arrays.copyOf(packet, 11)));
		assertEquals(0, parser.getCmd());
	}

	@Test
	public void nullBecomesJsonNull() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// A HashMap accepts a null value; the checks below show the key is kept as JSON null
		// rather than dropped.
		data.put("username", null);
		data.put("seq", 2);
		JSONObject json = new JSONObject(new String(ByteConvertHelper.hash2jsonBytes(data), StandardCharsets.UTF_8));
		assertTrue(json.has("username"));
		assertTrue(json.isNull("username"));
		assertEquals(2, json.getInt("seq"));
	}
}
