// Stand-in server, quiz part: stands in for the app's quiz server (em.quizserver.example and
// em.service.example, port 49153) on 127.0.0.1:49153. Frames as the app's dw package builds them:
// cmd (2 bytes), seq (4), flag (2), len (4), all big-endian; len bytes of UTF-8 JSON; one checksum
// byte (the sum of all bytes before it); "\r\n". Rooms live here; accounts and sign-ins in StandInServer,
// whose lock guards both.
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QuizServer {
	static final int PORT = 49153;
	static final int CMD_ERROR = 2, CMD_WELCOME = 3, CMD_HANDSHAKE = 4, CMD_ROOM_ENTER = 101,
			CMD_QUESTION = 200, CMD_QUERY_NUM_CLIENTS = 201, CMD_CANCEL_ACTIVITY = 299,
			CMD_ANSWER = 300, CMD_CLIENT_ENTER_OR_LEAVE = 399;

	private final StandInServer web;
	private final ServerSocket server;
	/** Rooms by room code (the teacher's alias). A room stays open while its teacher is away. */
	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private final Set<Conn> conns = new HashSet<Conn>();
	/** Cleared by setReachable(false): accepted connections are then reset, a pause after the connect and before the welcome. */
	private volatile boolean reachable = true;
	/** Set: each frame goes out in three pieces, a pause apart, as a slow network may deliver it. */
	volatile boolean inPieces;
	/** Connections closed that way since the last setReachable. */
	private int refused;

	private static class Room {
		final int accountId;
		final List<Conn> teachers = new ArrayList<Conn>();
		final List<Conn> students = new ArrayList<Conn>();

		Room(int accountId) {
			this.accountId = accountId;
		}
	}

	QuizServer(StandInServer web) throws IOException {
		this.web = web;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket accepted = server.accept();
					if (!reachable) {
						synchronized (web) {
							refused++;
						}
						Thread.sleep(200);
						accepted.setSoLinger(true, 0);
						accepted.close();
						continue;
					}
					Conn c = new Conn(accepted);
					synchronized (web) {
						conns.add(c);
					}
					Thread t = new Thread(c, "standin-quiz-" + c.socket.getPort());
					t.setDaemon(true);
					t.start();
				} catch (IOException | InterruptedException e) {
					// closed by stop()
				}
			}
		}, "standin-quiz-accept");
		accept.setDaemon(true);
		accept.start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (web) {
			for (Conn c : new ArrayList<Conn>(conns)) c.close();
			rooms.clear();
		}
	}

	/** Returns how many connections were refused since the last call. */
	int setReachable(boolean reachable) {
		synchronized (web) {
			this.reachable = reachable;
			if (!reachable) {
				for (Conn c : new ArrayList<Conn>(conns)) c.close();
			}
			int n = refused;
			refused = 0;
			return n;
		}
	}

	/** Called by change_alias.json under the shared lock: the open room follows the new code. */
	void renameRoom(String oldAlias, String newAlias) {
		Room r = rooms.remove(oldAlias);
		if (r != null) rooms.put(newAlias, r);
	}

	static byte[] frame(int cmd, long seq, int flag, Map<String, Object> body) {
		byte[] json = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(12 + json.length + 3);
		b.putShort((short) cmd).putInt((int) seq).putShort((short) flag).putInt(json.length).put(json);
		b.put(checkSum(b.array(), 12 + json.length)).put((byte) '\r').put((byte) '\n');
		return b.array();
	}

	static byte checkSum(byte[] bytes, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) sum += bytes[i];
		return (byte) sum;
	}

	private static Map<String, Object> body(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		Room room;
		boolean teacher;
		String name;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
		}

		void send(byte[] frame) {
			synchronized (out) {
				try {
					// the cuts: inside the header, and in the middle of the body
					int[] cuts = inPieces ? new int[] { 0, 5, 12 + (frame.length - 15) / 2, frame.length } : new int[] { 0, frame.length };
					for (int i = 0; i + 1 < cuts.length; i++) {
						if (i > 0) Thread.sleep(100);
						out.write(frame, cuts[i], cuts[i + 1] - cuts[i]);
						out.flush();
					}
				} catch (IOException | InterruptedException e) {
					// the reading thread sees the closed socket and cleans up
				}
			}
		}

		void send(int cmd, Map<String, Object> body) {
			send(frame(cmd, 0, 0, body));
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				send(CMD_WELCOME, body("message", "welcome"));
				while (true) {
					byte[] head = new byte[12];
					in.readFully(head);
					int cmd = ByteBuffer.wrap(head, 0, 2).getShort() & 0xffff;
					long len = ByteBuffer.wrap(head, 8, 4).getInt() & 0xffffffffL;
					byte[] all = new byte[12 + (int) len + 3];
					System.arraycopy(head, 0, all, 0, 12);
					in.readFully(all, 12, (int) len + 3);
					if (all[all.length - 2] != '\r' || all[all.length - 1] != '\n') {
						throw new IOException("frame without CRLF, cmd " + cmd);
					}
					if (checkSum(all, all.length - 3) != all[all.length - 3]) {
						System.err.println("stand-in quiz server: checksum mismatch, frame " + cmd + " dropped");
						continue;
					}
					JSONObject data = new JSONObject(new String(all, 12, (int) len, StandardCharsets.UTF_8));
					synchronized (web) {
						handle(cmd, data, all);
					}
				}
			} catch (IOException | JSONException | RuntimeException e) {
				if (!socket.isClosed() && !(e instanceof java.io.EOFException)) e.printStackTrace();
			} finally {
				synchronized (web) {
					leave();
					conns.remove(this);
				}
				close();
			}
		}

		private void handle(int cmd, JSONObject data, byte[] frame) {
			switch (cmd) {
				case CMD_HANDSHAKE:
					handshake(data);
					break;
				case CMD_QUERY_NUM_CLIENTS:
					if (teacher && room != null) {
						List<String> names = new ArrayList<String>();
						for (Conn c : room.students) names.add(c.name);
						send(CMD_QUERY_NUM_CLIENTS, body("num_clients", room.students.size(), "client_names", names));
					}
					break;
				case CMD_QUESTION:
				case CMD_CANCEL_ACTIVITY:
					if (teacher && room != null) {
						for (Conn c : room.teachers) if (c != this) c.send(frame);
						for (Conn c : room.students) c.send(frame);
					}
					break;
				case CMD_ANSWER:
					if (!teacher && room != null) {
						for (Conn c : room.teachers) c.send(frame);
					}
					break;
			}
		}

		private void handshake(JSONObject data) {
			String version = data.optString("version", null);
			if (!StandInServer.versionAllowed(version)) {
				send(CMD_ERROR, body("message", "App version " + version + " is not allowed; the minimum is "
						+ StandInServer.getMinVersion() + ".", "error_type", "version_not_allowed"));
				return;
			}
			String roomNo = String.valueOf(data.opt("room_no"));
			leave();
			if ("moderator".equals(data.opt("client_type"))) {
				StandInServer.Account a = web.accountByAlias(roomNo);
				if (a == null || web.hash(a) == null || !web.hash(a).equals(data.opt("hash"))) {
					send(CMD_ERROR, body("message", "The sign-in for room " + roomNo + " is not valid.", "error_type", "not_authorized"));
					return;
				}
				room = rooms.computeIfAbsent(a.alias, k -> new Room(a.id));
				teacher = true;
				name = String.valueOf(data.opt("username"));
				room.teachers.add(this);
				send(CMD_HANDSHAKE, body("room_no", a.alias));
			} else {
				Room r = rooms.get(roomNo);
				if (r == null) {
					send(CMD_ERROR, body("message", "There is no room " + roomNo + ".", "error_type", "no_matching_alias"));
					return;
				}
				room = r;
				teacher = false;
				name = String.valueOf(data.opt("username"));
				r.students.add(this);
				send(CMD_HANDSHAKE, body("room_no", roomNo, "moderator_image", web.imageUrl(web.accounts.get(r.accountId))));
				send(CMD_ROOM_ENTER, body("room_no", roomNo));
				for (Conn t : r.teachers) t.send(CMD_CLIENT_ENTER_OR_LEAVE, body("num_clients", r.students.size()));
			}
		}

		/** Takes this connection out of its room; a student leaving tells the teachers the new count. */
		private void leave() {
			if (room == null) return;
			if (teacher) {
				room.teachers.remove(this);
			} else {
				room.students.remove(this);
				for (Conn t : room.teachers) t.send(CMD_CLIENT_ENTER_OR_LEAVE, body("num_clients", room.students.size()));
			}
			room = null;
		}
	}
}
