/*
 * Wire constants: the widths of the 12-byte header (2+4+2+4), the 1-byte checksum and the CRLF
 * delimiter, plus the command and flag codes that DWHandler dispatches on and callers pass to
 * sendMessage. As plain arithmetic, FLAG_BROADCAST 6 equals 2|4 and FLAG_BROADCAST_MODERATORS 24
 * equals 8|16.
 */
package kr.co.lorrelin.dw;

public class DWProtocol {
    public static final int CMD_LENGTH = 2;
    public static final int SEQ_LENGTH = 4;
    public static final int FLG_LENGTH = 2;
    public static final int LEN_LENGTH = 4;
    public static final int CHK_LENGTH = 1;
    /**
     * Derived from the same literal as DELIMITER, so both give 2 bytes.
     */
    public static final int DLM_LENGTH = "\r\n".length();
    public static final String DELIMITER = "\r\n";
    public static final int CMD_MESSAGE = 1;
    public static final int CMD_ERROR = 2;
    public static final int CMD_STATUS = 0;
    public static final int CMD_WELCOME = 3;
    public static final int CMD_HANDSHAKE = 4;
    public static final int CMD_ROOM_CLOSE = 100;
    public static final int CMD_ROOM_ENTER = 101;
    public static final int CMD_ROOM_LEAVE = 102;
    public static final int CMD_MODERATOR_SUBMIT_QUESTION = 200;
    public static final int CMD_MODERATOR_QUERY_NUM_CLIENTS = 201;
    public static final int CMD_MODERATOR_CANCEL_ACTIVITY = 299;
    public static final int CMD_CLIENT_SUBMIT_ANSWER = 300;
    public static final int CMD_CLIENT_ENTER_OR_LEAVE = 399;
    /**
     * 65535 is the largest value two unsigned bytes hold.
     */
    public static final int CMD_PING = 65535;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_ENCRYPTED = 1;
    public static final int FLAG_PUBLISH_SERVER = 2;
    public static final int FLAG_BROADCAST_SERVER = 4;
    public static final int FLAG_BROADCAST = 6;
    public static final int FLAG_PUBLISH_MODERATORS_SERVER = 8;
    public static final int FLAG_BROADCAST_MODERATORS = 24;
    public static final int FLAG_BROADCAST_MODERATORS_SERVER = 16;
}
