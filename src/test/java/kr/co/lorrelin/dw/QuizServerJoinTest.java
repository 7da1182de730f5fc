package kr.co.lorrelin.dw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.pingpong.AppTestCase;
import kr.co.lorrelin.pingpong.QuizPeer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 4: a student socket of the app's own DWHandler joins a teacher's room on the quiz server. */
public class QuizServerJoinTest extends AppTestCase {
	@Test
	public void wrongCodeThenJoinReachesTeacher() throws Exception {
		QuizPeer teacher = QuizPeer.teacher();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DWHandler handler = DWHandler.getInstance(activity);
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<JSONObject> handshakes = new CopyOnWriteArrayList<JSONObject>();
		handler.setClientListener(new DWClientListener() {
			@Override public void connected() {
				events.add("connected");
				handler.sendMessage(DWProtocol.CMD_HANDSHAKE, 0, join(activity, "nobody"));
			}
			@Override public void errorMassage(String msg, String errType) {
				events.add("error " + errType);
				// the user corrects the code on the same connection
				handler.sendMessage(DWProtocol.CMD_HANDSHAKE, 0, join(activity, QuizPeer.TEACHER_ALIAS));
			}
			@Override public void handShaked(JSONObject data) { handshakes.add(data); events.add("handShaked"); }
			@Override public void roomEnter(JSONObject data) { events.add("roomEnter " + data.optString("room_no")); }
			@Override public void handshakeFailed() { events.add("handshakeFailed"); }
			@Override public void disConnected() { events.add("disConnected"); }
			@Override public void receiveQuestion(JSONObject data) { events.add("question"); }
			@Override public void cancelActivity(JSONObject data) { events.add("cancel"); }
		});
		handler.connectSocket("em.quizserver.example", 49153);

		waitFor("roomEnter", () -> events.contains("roomEnter " + QuizPeer.TEACHER_ALIAS));
		assertEquals("[connected, error no_matching_alias, handShaked, roomEnter hana]", events.toString());
		assertEquals("http://service.example/app/users/1/image", handshakes.get(0).getString("moderator_image"));

		int joined = teacher.expect(DWProtocol.CMD_CLIENT_ENTER_OR_LEAVE).getInt("num_clients");
		teacher.send(DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS, 0, new HashMap<String, Object>());
		JSONObject count = teacher.expect(DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS);
		JSONArray names = count.getJSONArray("client_names");
		assertEquals(joined, count.getInt("num_clients"));
		assertEquals("Mina", names.getString(names.length() - 1));
		teacher.close();
	}

	/** The join ClientActivity sends (message type 4). */
	private static Map<String, Object> join(Activity activity, String roomNo) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("username", "Mina");
		data.put("room_no", roomNo);
		data.put("client_type", "client");
		data.put("udid", DeviceUtil.getUniqueID(activity));
		data.put("platform", "android");
		data.put("version", DeviceUtil.getAppVersion(activity));
		return data;
	}
}
