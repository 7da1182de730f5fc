/*
 * Holds string constants used as field names and fixed values in a data exchange: user identity
 * and client role, platform and app version, room number, question and answer types with their
 * payloads, and error codes. Each constant is compile-time final, so a change here reaches every
 * class that compares against it only after that class is rebuilt.
 */
package kr.co.lorrelin.pingpong;

public class DataProtocol {
	public final static String HASH = "hash";
	public final static String TIMESTAMP = "timestamp";
	public final static String USER_NAME_KEY = "username";
	public final static String USER_UDID = "udid";
	public final static String CLIENT_TYPE_KEY = "client_type";
	public final static String CLIENT_TYPE_CLIENT = "client";
	public final static String CLIENT_TYPE_MODERATOR = "moderator";

	public final static String PLATFORM = "platform";
	public final static String PLATFORM_ANDROID = "android";
	public final static String APP_VERSION = "version";
	// remote ip
	public final static String REMOTE_IP = "remote_ip";
	public final static String ROOM_CODE_KEY = "room_no";
	public final static String QUESTION_TYPE_KEY = "q_type";
	public final static String QUESTION_TYPE_TEXT = "text";
	public final static String QUESTION_TYPE_IMAGE = "image";
	public final static String QUESTION_TYPE_SOUND = "sound";
	public final static String QUESTION_TYPE_NOTE = "note";
	/**
	 * Same string as ANSWER_TYPE_NONE, so the value alone cannot show which of the two fields it
	 * came from.
	 */
	public final static String QUESTION_TYPE_NONE = "none";
	public final static String ANSWER_TYPE_KEY = "a_type";
	/**
	 * Same string as QUESTION_TYPE_IMAGE, so comparing the value alone cannot tell a question type
	 * from an answer type.
	 */
	public final static String ANSWER_TYPE_IMAGE = "image";
	public final static String ANSWER_TYPE_SUBJECTIVE = "subjective";
	public final static String ANSWER_TYPE_OBJECTIVE = "objective";
	public final static String ANSWER_TYPE_TORF = "torf";
	public final static String ANSWER_TYPE_NONE = "none";
	public final static String ANSWER_STRING_KEY = "a";
	public final static String ANSWER_DATASET_KEY = "a_set";
	public final static String DESIRED_ANSWER_KEY = "desired_a";
	public final static String QUESTION_SEQ_KEY = "seq";
	public final static String QUESTION_STRING_KEY = "q";
	
	/**
	 * Fixed error strings; matching on them needs an exact, case-sensitive comparison.
	 */
	public final static String ERROR_MSG_EMAIL = "no_matching_email";
	public final static String ERROR_MSG_ROOM_NO = "no_matching_room_no";
	public final static String ERROR_MSG_HANDSHAKE = "challenge_failed";

}
