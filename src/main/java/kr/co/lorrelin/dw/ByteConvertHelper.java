package kr.co.lorrelin.dw;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions for the dw packet: unsigned big-endian header fields, the UTF-8 JSON body and the
 * one-byte checksum.
 */
public class ByteConvertHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The low 16 bits of value as 2 bytes, big endian.
     */
    public static byte[] uint2bytes(int value) {
        return new byte[] {
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * The low 32 bits of value as 4 bytes, big endian.
     */
    public static byte[] ulong2bytes(long value) {
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * Reads data[start..end) as an unsigned big-endian number (2 bytes in a dw header).
     */
    public static int bytes2uint(byte[] data, int start, int end) {
        int value = 0;
        for (int i = start; i < end; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads data[start..end) as an unsigned big-endian number (4 bytes in a dw header).
     */
    public static long bytes2ulong(byte[] data, int start, int end) {
        long value = 0;
        for (int i = start; i < end; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * The map as a JSON object in UTF-8. Null values are written as JSON null; maps, collections
     * and arrays become JSON objects and arrays.
     */
    public static byte[] hash2jsonBytes(Map<String, Object> hash) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : hash.entrySet()) {
            try {
                if (entry.getValue() == null) {
                    json.put(entry.getKey(), JSONObject.NULL);
                } else {
                    json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString().getBytes(UTF8);
    }

    /**
     * Parses the len bytes from start (end is start + len) as a UTF-8 JSON object. Returns null
     * when they are not a JSON object.
     */
    public static JSONObject bytes2Json(byte[] data, long len, int start, int end) {
        String str = new String(data, start, (int) len, UTF8);
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The sum of all bytes of data, kept to its lowest byte.
     */
    public static byte checkSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return (byte) sum;
    }
}
