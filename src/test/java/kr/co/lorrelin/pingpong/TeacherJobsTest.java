package kr.co.lorrelin.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.StandInSignInActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.ppp.chart.PieChart;
import kr.co.lorrelin.ppp.fragments.ModeratorMenuFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The teacher's jobs, from MainActivity on, with students as QuizPeers. */
public class TeacherJobsTest extends AppTestCase {
	private static final String AUTH_URL = "http://service.example/app/auth.json";
	private final List<QuizPeer> peers = new ArrayList<QuizPeer>();
	private final List<String> names = new ArrayList<String>();

	@After
	public void closePeers() throws IOException {
		for (QuizPeer p : peers) p.close();
	}

	/** Students join one by one; each join shows in the menu's count (399). */
	private void students(ModeratorActivity m, String... joining) throws Exception {
		for (String name : joining) {
			peers.add(QuizPeer.student(QuizPeer.TEACHER_ALIAS, name));
			names.add(name);
			String count = String.valueOf(peers.size());
			waitFor(count + " students", () -> count.equals(texts(fragment(m).getView(), R.id.studentCount)));
		}
	}

	/** Taps a row of the question menu and returns the question the students got. */
	private JSONObject ask(ModeratorActivity m, int row) {
		((ListView) fragment(m).getView().findViewById(R.id.listMenu1)).performItemClick(null, row, row);
		JSONObject q = peers.get(0).expect(200);
		waitFor("question screen", () -> fragment(m) != null && !(fragment(m) instanceof ModeratorMenuFragment) && fragment(m).getView() != null);
		return q;
	}

	/**
	 * Student i sends answers[i]; the next answers once the screen counts it. null: no answer.
	 */
	private void answer(ModeratorActivity m, JSONObject q, String... answers) throws Exception {
		int counted = Integer.parseInt(texts(fragment(m).getView(), R.id.txtResponse));
		for (int i = 0; i < answers.length; i++) {
			if (answers[i] == null) continue;
			answer(peers.get(i), names.get(i), q.getInt("seq"), q.getString("a_type"), answers[i]);
			String count = String.valueOf(++counted);
			waitFor(count + " answers", () -> count.equals(texts(fragment(m).getView(), R.id.txtResponse)));
		}
	}

	/** Bar counts, then the pie's captions, then the list's rows (username answer). */
	private static void graphsAndList(View v, int[] bars, String barCounts, String pieCaptions, String listRows) {
		assertEquals(barCounts, texts(v, bars));
		v.findViewById(R.id.btnGraphToggle).performClick();
		assertEquals(pieCaptions, pie(v).toString());
		v.findViewById(R.id.btnToggle).performClick();
		assertEquals(listRows, list(v));
	}

	/** Hide cover on and off, resend (same question again), end response (299), then back or up to the menu. */
	private void hideResendEndBack(ModeratorActivity m, JSONObject q, boolean up) throws Exception {
		View v = fragment(m).getView();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.action_hide));
		assertEquals(View.VISIBLE, v.findViewById(R.id.layoutHide).getVisibility());
		m.onOptionsItemSelected(new RoboMenuItem(R.id.action_hide));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.layoutHide).getVisibility());
		v.findViewById(R.id.btnResend).performClick();
		assertEquals(m.getString(R.string.question_resend), ShadowToast.getTextOfLatestToast());
		for (QuizPeer p : peers) assertEquals(q.toString(), p.expect(200).toString());
		v.findViewById(R.id.btnEndResponse).performClick();
		for (QuizPeer p : peers) p.expect(299);
		assertFalse(v.findViewById(R.id.btnEndResponse).isEnabled() || v.findViewById(R.id.btnResend).isEnabled());
		if (up) m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		else m.onBackPressed();
		waitFor("menu", () -> fragment(m) instanceof ModeratorMenuFragment);
		assertFalse(m.isFinishing());
		peers.get(0).expect(299);
	}

	/** The rows a list or grid shows, each the texts of those views. */
	private static String rows(AdapterView<?> list, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(texts(list.getAdapter().getView(i, null, list), ids).trim());
		return out.toString();
	}

	private static String list(View v) {
		return rows((AdapterView<?>) v.findViewById(R.id.listview), R.id.txtUsername, R.id.txtAnswer);
	}

	/** The captions the pie draws (LEGACY graphics records drawText calls). */
	private static List<String> pie(View root) {
		PieChart pie = (PieChart) root.findViewById(R.id.graph);
		pie.layout(0, 0, 300, 300);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < c.getTextHistoryCount(); i++) out.add(c.getDrawnTextEvent(i).text);
		return out;
	}

	/** The latest dialog shows that message; its positive button is tapped (the click is posted). */
	private static void confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void signInOpensTheRoom() throws Exception {
		LoginActivity login = loginPage();
		Intent intent = signIn(login);
		assertEquals(ModeratorActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(CookieManager.getInstance().getCookie(LOGIN_URL), NetworkHandler.getInstance(login).getLoginUrlCookie());
		assertEquals("Hana Kim", NetworkHandler.getInstance(login).getUserName());

		// next launch: the remembered choice opens the sign-in, and its stored cookie is enough
		CookieManager.getInstance().removeAllCookie();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("room start", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(ModeratorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void authFailureShowsErrorDialog() throws Exception {
		// the web service is out of reach (a closed port as the HTTP route): the auth answer has no JSON
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "9");
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.findViewById(R.id.btnModerator).performClick();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			confirm(login.getString(R.string.auth_error));
			assertTrue(login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void roomHandshakeCountAndNames() throws Exception {
		ActivityController<ModeratorActivity> room = openRoom(true);
		ModeratorActivity m = room.get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		View menu = fragment(m).getView();
		assertEquals("hana", texts(menu, R.id.roomCode));
		assertEquals(5, ((ListView) menu.findViewById(R.id.listMenu1)).getAdapter().getCount());
		assertEquals("Hana Kim", texts(m.findViewById(R.id.drawer_layout), R.id.txtProfile));
		waitFor("profile picture", () -> ((ImageView) m.findViewById(R.id.imgProfile)).getBackground() != null);

		// 399 goes only to the room's teachers: the handshake was accepted
		students(m, "Minji", "Junho");
		peers.remove(1).close();
		waitFor("1 student", () -> "1".equals(texts(fragment(m).getView(), R.id.studentCount)));
		// every screen change asks 201, whose answer carries the names
		ask(m, 2);
		waitFor("names", () -> String.valueOf(ModeratorActivity.getStudentNames()).equals("[\"Minji\"]"));
		// the system ends the screen (no exit path of the app's own): the screen may sleep again
		room.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void handshakeWithStaleHashIsRefused() throws Exception {
		SharedPreferenceHelper.saveBoolean(RuntimeEnvironment.getApplication(), ModeratorActivity.SHOWED_GUIDE_ACTIVITY, true);
		Intent intent = signIn(loginPage());
		// a newer sign-in elsewhere (a later second) gives the service a new timestamp: the app's hash is now wrong
		String timestamp = NetworkHandler.getInstance(RuntimeEnvironment.getApplication()).getTimeStamp();
		String cookie = CookieManager.getInstance().getCookie(LOGIN_URL);
		while (timestamp.equals(QuizPeer.get(AUTH_URL, cookie).getString("timestamp"))) {
			Thread.sleep(200);
		}
		ModeratorActivity m = Robolectric.buildActivity(ModeratorActivity.class, intent).setup().get();
		waitFor("refusal", () -> m.isFinishing());
		assertFalse((Boolean) field(m, "isHandshaked"));
	}

	@Test
	public void multipleChoice123() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji", "Junho", "Sora", "Dami");
		TextView toggle = (TextView) ((ListView) fragment(m).getView().findViewById(R.id.listMenu1)).getChildAt(0).findViewById(R.id.btnTypeToggle);
		assertEquals("ABC", toggle.getText().toString());
		toggle.performClick();
		assertEquals("123", toggle.getText().toString());
		JSONObject q = ask(m, 0);
		assertEquals("objective", q.getString("a_type"));
		assertEquals("{\"1\":\"\",\"2\":\"\",\"3\":\"\",\"4\":\"\"}", q.getJSONObject("a_set").toString());
		answer(m, q, "1", "3", "1");
		View v = fragment(m).getView();
		assertEquals("1 2 3 4", texts(v, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4));
		graphsAndList(v, new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 }, "2 0 1 0", "[A, 67%, C, 33%]", "[Minji 1, Junho 3, Sora 1]");
		v.findViewById(R.id.btnAnswerA).performClick();
		assertEquals("[Minji 1, Sora 1]", list(v));
		// a later answer keeps the chosen filter
		answer(m, q, null, null, null, "4");
		assertEquals("[Minji 1, Sora 1]", list(v));
		v.findViewById(R.id.btnAnswerD).performClick();
		assertEquals("[Dami 4]", list(v));
		hideResendEndBack(m, q, false);
	}

	@Test
	public void multipleChoiceFive() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji", "Junho", "Sora");
		JSONObject q = ask(m, 1);
		assertEquals("{\"a\":\"\",\"b\":\"\",\"c\":\"\",\"d\":\"\",\"e\":\"\"}", q.getJSONObject("a_set").toString());
		answer(m, q, "e", "b", "e");
		View v = fragment(m).getView();
		graphsAndList(v, new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 }, "0 1 0 0 2", "[B, 33%, E, 67%]",
				"[Minji E, Junho B, Sora E]");
		v.findViewById(R.id.btnAnswerE).performClick();
		assertEquals("[Minji E, Sora E]", list(v));
		v.findViewById(R.id.btnAll).performClick();
		assertEquals("[Minji E, Junho B, Sora E]", list(v));
		hideResendEndBack(m, q, true);
	}

	@Test
	public void trueFalse() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji", "Junho", "Sora");
		JSONObject q = ask(m, 2);
		assertEquals("torf", q.getString("a_type"));
		answer(m, q, "true", "false", "true");
		View v = fragment(m).getView();
		graphsAndList(v, new int[] { R.id.text1, R.id.text2 }, "2 1", "[True, 67%, False, 33%]", "[Minji True, Junho False, Sora True]");
		v.findViewById(R.id.btnAnswerFalse).performClick();
		assertEquals("[Junho False]", list(v));
		hideResendEndBack(m, q, false);
	}

	@Test
	public void shortAnswer() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji", "Junho");
		JSONObject q = ask(m, 3);
		assertEquals("subjective", q.getString("a_type"));
		answer(m, q, "Seoul", "Busan");
		View v = fragment(m).getView();
		AdapterView<?> grid = (AdapterView<?>) v.findViewById(R.id.gridview);
		assertEquals("[Seoul, Busan]", rows(grid, R.id.userAnswer));
		// detail while names are hidden, then the names toggle and the detail with the name
		grid.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals(" Busan", texts(v, R.id.detailUserName, R.id.detailAnswer));
		assertFalse(v.findViewById(R.id.btnToggle).isEnabled());
		v.findViewById(R.id.btnCloseDetail).performClick();
		assertEquals(View.INVISIBLE, v.findViewById(R.id.layoutDetail).getVisibility());
		v.findViewById(R.id.btnToggle).performClick();
		waitFor("names", () -> true);
		assertEquals("[Minji Seoul, Junho Busan]", rows(grid, R.id.userName, R.id.userAnswer));
		grid.getChildAt(0).performClick();
		assertEquals("Minji Seoul", texts(v, R.id.detailUserName, R.id.detailAnswer));
		v.findViewById(R.id.btnCloseDetail).performClick();
		hideResendEndBack(m, q, true);
	}

	@Test
	public void drawing() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji", "O'Neil");
		JSONObject q = ask(m, 4);
		assertEquals("image", q.getString("a_type"));
		View v = fragment(m).getView();
		WebView page = (WebView) v.findViewById(R.id.drawResultView);
		assertEquals("file:///android_asset/draw_results.html", shadowOf(page).getLastLoadedUrl());
		String html = new String(m.getAssets().open("draw_results.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains("function addAnswer(name, isNameVisible, imageUrl)") && html.contains("function toggleNames(show)"));

		String url = upload();
		answer(m, q, url);
		assertEquals("addAnswer(\"Minji\", false, \"" + url.replace("/", "\\/") + "\");", shadowOf(page).getLastEvaluatedJavascript());
		v.findViewById(R.id.btnToggle).performClick();
		waitFor("names shown", () -> "javascript: toggleNames(true);".equals(shadowOf(page).getLastLoadedUrl()));
		url = upload();
		answer(m, q, null, url);
		assertEquals("addAnswer(\"O\u2019Neil\", true, \"" + url.replace("/", "\\/") + "\");", shadowOf(page).getLastEvaluatedJavascript());
		hideResendEndBack(m, q, false);
	}

	/** What ClientDrawFragment does before it answers: the PNG goes to upload_image.json, whose URL is the answer. */
	private static String upload() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/app/upload_image.json").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/png");
		c.getOutputStream().write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("url");
	}

	/** Saving an export ends the round as the end button does, on each question screen. */
	@Test
	public void exportEndsTheRound() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		students(m, "Minji");
		linkEvernote(m);
		for (int row = 0; row < 5; row++) {
			ask(m, row);
			View v = fragment(m).getView();
			v.findViewById(R.id.btnExport).performClick();
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			peers.get(0).expect(299);
			assertFalse(v.findViewById(R.id.btnEndResponse).isEnabled() || v.findViewById(R.id.btnResend).isEnabled());
			waitFor("export", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
			m.onBackPressed();
			peers.get(0).expect(299);
			waitFor("menu", () -> fragment(m) instanceof ModeratorMenuFragment && fragment(m).getView() != null);
		}
	}

	/** Linked to Evernote through the stand-in SDK's sign-in screen. */
	private static EvernoteSession linkEvernote(ModeratorActivity m) {
		StandInSignInActivity en = Robolectric.buildActivity(StandInSignInActivity.class).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) en.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) form.getChildAt(0)).setText("hana.en");
		form.getChildAt(1).performClick();
		return EvernoteSession.getInstance(m, null, null, null);
	}

	@Test
	public void changeRoomCode() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		((ListView) m.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		TextView code = (TextView) account.findViewById(R.id.edtRoomCode);
		assertEquals("hana", code.getText().toString());
		String cookie = NetworkHandler.getInstance(account).getLoginUrlCookie();
		try {
			String[][] cases = { { "hana", account.getString(R.string.error_alias_not_changed) },
					{ "joon", account.getString(R.string.error_alias_already_taken) } };
			for (String[] c : cases) {
				ShadowAlertDialog.reset();
				code.setText(c[0]);
				account.findViewById(R.id.btnSave).performClick();
				waitFor("answer to " + c[0], () -> ShadowAlertDialog.getLatestAlertDialog() != null);
				confirm(c[1]);
			}
			// no network (the proxy's port refuses): the failed request is told too
			ShadowAlertDialog.reset();
			System.setProperty("http.proxyPort", "1");
			try {
				account.findViewById(R.id.btnSave).performClick();
				waitFor("failed request", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			} finally {
				System.setProperty("http.proxyPort", "18080");
			}
			confirm(account.getString(R.string.connection_error));
			code.setText("hana2");
			account.findViewById(R.id.btnSave).performClick();
			waitFor("changed", () -> account.getString(R.string.room_code_changed).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("hana2", code.getText().toString());
			assertEquals("hana2", NetworkHandler.getInstance(account).getUserAlias());
			assertEquals("hana2", QuizPeer.get(AUTH_URL, cookie).getString("user_alias"));
			peers.add(QuizPeer.student("hana2", "Minji"));
		} finally {
			QuizPeer.get("http://service.example/app/change_alias.json?alias=hana", cookie);
		}
	}

	@Test
	public void guidePages() throws Exception {
		ModeratorActivity m = openRoom(false).get();
		GuideActivity first = Robolectric.buildActivity(GuideActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) first.findViewById(R.id.viewPager);
		assertEquals(7, pager.getAdapter().getCount());
		int[] indicators = { R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4, R.id.indicator_5, R.id.indicator_6 };
		assertTrue(first.findViewById(indicators[0]).isSelected());
		pager.setCurrentItem(3);
		for (int i = 0; i < 6; i++) assertEquals(i == 3, first.findViewById(indicators[i]).isSelected());
		first.findViewById(R.id.btnVideo).performClick();
		Intent video = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://video-guide.example/links/introduction-video", video.getDataString());
		pager.setCurrentItem(6);
		assertTrue(first.isFinishing());

		((ListView) m.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		pager = (ViewPager) again.findViewById(R.id.viewPager);
		assertEquals(6, pager.getAdapter().getCount());
		pager.setCurrentItem(5);
		assertTrue(again.findViewById(indicators[5]).isSelected());
		assertFalse(again.isFinishing());
	}

	@Test
	public void drawerContactReviewLogout() throws Exception {
		ModeratorActivity m = openRoom(true).get();
		ListView drawer = (ListView) m.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 3, 3);
		Intent mail = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto:help@support.example", mail.getAction() + " " + mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App ver : 1.0"));
		drawer.performItemClick(null, 4, 4);
		Intent market = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=kr.co.lorrelin.pingpong", market.getAction() + " " + market.getDataString());

		EvernoteSession session = linkEvernote(m);
		assertTrue(session.isLoggedIn());

		drawer.performItemClick(null, 5, 5);
		confirm(m.getString(R.string.logout_a));
		assertTrue(m.isFinishing());
		assertFalse(session.isLoggedIn());
		assertNull(CookieManager.getInstance().getCookie(LOGIN_URL));
		assertNull(NetworkHandler.getInstance(m).getLoginUrlCookie());
	}
}
