// Stand-in server: stands in for the app's own servers, which are not available here — the web
// service (service.example), the teacher sign-in site (classroom.example) and the quiz server
// (em.quizserver.example / em.service.example, port 49153). It serves them over loopback from one
// shared state: HTTP on 127.0.0.1:18080 (the app reaches it through -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=18080; routing is by Host and path) and the quiz server on 127.0.0.1:49153
// (host names resolved by -Djdk.net.hosts.file=stubs/hosts). Teacher accounts come from
// stubs/accounts.properties (system property standin.accounts overrides the path).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer {
	public static final int HTTP_PORT = 18080;
	public static final String SESSION_COOKIE = "session";
	private static final String SERVICE = "http://service.example";
	private static final String LOGIN_SUCCESS = "http://classroom.example/app/home/login_success";
	private static final Pattern USER_IMAGE = Pattern.compile("/app/users/(\\d+)/image");
	private static final Pattern IMAGE = Pattern.compile("/app/images/([A-Za-z0-9]+)\\.png");

	/** Lowest app version the quiz server lets in; dotted numbers, compared part by part. */
	private static volatile String minVersion = System.getProperty("standin.minVersion", "1.0");
	/** The server start() started last (setQuizReachable acts on it). */
	private static volatile StandInServer running;

	/** A teacher account with what the service learnt about it (last sign-in, reported location). */
	static class Account {
		int id;
		String email, password, name, alias;
		String authTimestamp, authIp;
		Double longitude, latitude;
	}

	final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int lastImage = 0;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService httpThreads;
	private QuizServer quiz;

	public static void setMinVersion(String version) {
		minVersion = version;
	}

	public static String getMinVersion() {
		return minVersion;
	}

	/**
	 * false: the quiz server is out of reach (open connections cut, new ones reset a pause after the
	 * connect, before the welcome); true: back. Returns how many connections it refused since the previous call.
	 */
	public static int setQuizReachable(boolean reachable) {
		StandInServer s = running;
		return s != null && s.quiz != null ? s.quiz.setReachable(reachable) : 0;
	}

	/** true: the quiz server sends each frame in three pieces, a pause apart. */
	public static void setQuizFramesInPieces(boolean inPieces) {
		running.quiz.inPieces = inPieces;
	}

	/** Starts HTTP (18080) and the quiz server (49153) on 127.0.0.1; every thread is a daemon. */
	public static StandInServer start() {
		final StandInServer s = new StandInServer();
		try {
			s.loadAccounts(System.getProperty("standin.accounts", "stubs/accounts.properties"));
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
			s.httpThreads = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.httpThreads);
			s.http.createContext("/", ex -> s.handle(ex));
			// HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
			final IOException[] failed = new IOException[1];
			Thread starter = new Thread(() -> {
				try {
					s.quiz = new QuizServer(s);
				} catch (IOException e) {
					failed[0] = e;
					return;
				}
				s.http.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			if (failed[0] != null) throw failed[0];
		} catch (Exception e) {
			s.stop();
			throw new IllegalStateException("stand-in server did not start: " + e, e);
		}
		running = s;
		return s;
	}

	public void stop() {
		if (quiz != null) quiz.stop();
		if (http != null) http.stop(0);
		if (httpThreads != null) httpThreads.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server: http 127.0.0.1:" + HTTP_PORT + ", quiz server 127.0.0.1:" + QuizServer.PORT
				+ ", minimum app version " + minVersion);
		Thread.currentThread().join();
	}

	private void loadAccounts(String path) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		for (String key : p.stringPropertyNames()) {
			String[] parts = key.split("\\.");
			if (parts.length != 3 || !parts[0].equals("account")) continue;
			int id = Integer.parseInt(parts[1]);
			Account a = accounts.computeIfAbsent(id, k -> new Account());
			a.id = id;
			String v = p.getProperty(key).trim();
			switch (parts[2]) {
				case "email": a.email = v; break;
				case "password": a.password = v; break;
				case "name": a.name = v; break;
				case "alias": a.alias = v; break;
			}
		}
		int[] colours = { 0x3F8FD2, 0xE0703A, 0x47CCAB, 0x9B59B6 };
		for (Account a : accounts.values()) {
			images.put("user" + a.id, png(64, colours[a.id % colours.length]));
		}
	}

	// ---- shared state used by the quiz server (callers hold the lock on this object) ----

	Account accountByAlias(String alias) {
		for (Account a : accounts.values()) {
			if (a.alias.equals(alias)) return a;
		}
		return null;
	}

	String imageUrl(Account a) {
		return SERVICE + "/app/users/" + a.id + "/image";
	}

	/** NetworkHandler's hash: HMAC-SHA1 over "user_id|email", keyed with MD5("timestamp/ip") of the last auth. */
	String hash(Account a) {
		if (a.authTimestamp == null) return null;
		try {
			String key = hex(MessageDigest.getInstance("MD5").digest((a.authTimestamp + "/" + a.authIp).getBytes(StandardCharsets.UTF_8)));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal((a.id + "|" + a.email).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	static boolean versionAllowed(String version) {
		if (version == null) return false;
		String[] v = version.split("\\."), m = minVersion.split("\\.");
		for (int i = 0; i < Math.max(v.length, m.length); i++) {
			int a = i < v.length ? leadingNumber(v[i]) : 0, b = i < m.length ? leadingNumber(m[i]) : 0;
			if (a != b) return a > b;
		}
		return true;
	}

	private static int leadingNumber(String s) {
		Matcher m = Pattern.compile("^\\d+").matcher(s.trim());
		return m.find() ? Integer.parseInt(m.group()) : 0;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = ex.getRequestURI().getHost();
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				if (host.equals("classroom.example") && path.equals("/app/login")) {
					login(ex);
				} else if (host.equals("classroom.example") && path.equals("/app/home/login_success")) {
					send(ex, 200, "text/html; charset=utf-8", page("Signed in", "<p>You are signed in.</p>"));
				} else if (host.equals("service.example")) {
					service(ex, path, q);
				} else {
					send(ex, 404, null, new byte[0]);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private void service(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		Account a = sessionAccount(ex);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		Matcher m;
		switch (path) {
			case "/app/auth.json":
				if (a == null) {
					r.put("result", "not_authorized");
					break;
				}
				a.authTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
				a.authIp = ex.getRemoteAddress().getAddress().getHostAddress();
				r.put("result", "ok");
				r.put("user_id", a.id);
				r.put("user_alias", a.alias);
				r.put("user_email", a.email);
				r.put("user_name", a.name);
				r.put("user_image", imageUrl(a));
				r.put("timestamp", a.authTimestamp);
				r.put("ip", a.authIp);
				break;
			case "/app/alias.json":
				// The app reads both alias answers with one handler, which takes "new_alias".
				r.put("result", a == null ? "not_authorized" : "ok");
				if (a != null) r.put("new_alias", a.alias);
				break;
			case "/app/change_alias.json":
				String alias = q.get("alias") == null ? "" : q.get("alias").trim();
				if (a == null) {
					r.put("result", "not_authorized");
				} else if (alias.isEmpty() || alias.equals(a.alias)) {
					r.put("result", "alias_not_changed");
				} else if (accountByAlias(alias) != null) {
					r.put("result", "alias_already_taken");
				} else {
					quiz.renameRoom(a.alias, alias);
					a.alias = alias;
					r.put("result", "ok");
					r.put("new_alias", alias);
				}
				break;
			case "/app/report_location.json":
				if (a == null) {
					r.put("result", "not_authorized");
					break;
				}
				try {
					double lon = Double.parseDouble(q.get("longitude")), lat = Double.parseDouble(q.get("latitude"));
					a.longitude = lon;
					a.latitude = lat;
					r.put("result", "ok");
				} catch (RuntimeException e) {
					r.put("result", "invalid_location");
				}
				break;
			case "/app/nearby_rooms.json":
				nearbyRooms(q, r);
				break;
			case "/app/upload_image.json":
				if (!ex.getRequestMethod().equals("POST")) {
					send(ex, 405, null, new byte[0]);
					return;
				}
				byte[] body = ex.getRequestBody().readAllBytes();
				if (body.length == 0) {
					r.put("result", "no_image");
					break;
				}
				String id = String.valueOf(++lastImage);
				images.put(id, body);
				r.put("result", "ok");
				r.put("url", SERVICE + "/app/images/" + id + ".png");
				break;
			default:
				if ((m = USER_IMAGE.matcher(path)).matches() && accounts.containsKey(Integer.valueOf(m.group(1)))) {
					ex.getResponseHeaders().set("Location", SERVICE + "/app/images/user" + m.group(1) + ".png");
					send(ex, 302, null, new byte[0]);
				} else if ((m = IMAGE.matcher(path)).matches() && images.containsKey(m.group(1))) {
					send(ex, 200, "image/png", images.get(m.group(1)));
				} else {
					send(ex, 404, null, new byte[0]);
				}
				return;
		}
		send(ex, 200, "application/json; charset=utf-8", new JSONObject(r).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Teachers who reported a location within "distance" km of the point, nearest first, at most "limit". */
	private void nearbyRooms(Map<String, String> q, Map<String, Object> r) {
		double lon, lat, distance;
		int limit;
		try {
			lon = Double.parseDouble(q.get("longitude"));
			lat = Double.parseDouble(q.get("latitude"));
			distance = Double.parseDouble(q.get("distance"));
			limit = Integer.parseInt(q.get("limit"));
		} catch (RuntimeException e) {
			r.put("result", "invalid_location");
			return;
		}
		List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
		for (Account a : accounts.values()) {
			if (a.longitude == null) continue;
			double d = kilometres(lat, lon, a.latitude, a.longitude);
			if (d > distance) continue;
			Map<String, Object> room = new LinkedHashMap<String, Object>();
			room.put("alias", a.alias);
			room.put("distance", Math.round(d * 1000) / 1000.0);
			rooms.add(room);
		}
		rooms.sort((x, y) -> Double.compare((Double) x.get("distance"), (Double) y.get("distance")));
		r.put("result", "ok");
		r.put("rooms", rooms.subList(0, Math.max(0, Math.min(limit, rooms.size()))));
	}

	private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private void login(HttpExchange ex) throws IOException {
		String message = "";
		if (ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (Account a : accounts.values()) {
				if (a.email.equalsIgnoreCase(String.valueOf(f.get("email")).trim()) && a.password.equals(f.get("password"))) {
					byte[] t = new byte[16];
					random.nextBytes(t);
					String token = hex(t);
					sessions.put(token, a.id);
					ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
					ex.getResponseHeaders().set("Location", LOGIN_SUCCESS);
					send(ex, 302, null, new byte[0]);
					return;
				}
			}
			message = "<p class=\"error\">Wrong e-mail or password.</p>";
		}
		send(ex, 200, "text/html; charset=utf-8", page("Teacher sign-in", message
				+ "<form method=\"post\" action=\"/app/login\">"
				+ "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
				+ "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
				+ "<p><button type=\"submit\">Sign in</button></p></form>"));
	}

	private Account sessionAccount(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return null;
		for (String header : headers) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) {
					return accounts.get(sessions.get(kv[1]));
				}
			}
		}
		return null;
	}

	private static byte[] page(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return m;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** A size x size PNG of one colour. */
	static byte[] png(int size, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
