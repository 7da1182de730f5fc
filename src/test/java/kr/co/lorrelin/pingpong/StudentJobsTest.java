package kr.co.lorrelin.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.ByteConvertHelper;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.ppp.fragments.ClientBoardFragment;
import kr.co.lorrelin.ppp.fragments.ClientDrawFragment;
import kr.co.lorrelin.ppp.fragments.ClientJoinFragment;
import kr.co.lorrelin.ppp.fragments.ClientMultiChoiceFiveFragment;
import kr.co.lorrelin.ppp.fragments.ClientMultiChoiceFragment;
import kr.co.lorrelin.ppp.fragments.ClientShortAnswerFragment;
import kr.co.lorrelin.ppp.fragments.ClientTrueFalseFragment;
import kr.co.lorrelin.ppp.fragments.ClientWaitingFragment;
import kr.co.lorrelin.ppp.subviews.DrawView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The student's jobs: ClientActivity reached from MainActivity, a teacher peer on the stand-in quiz server. */
public class StudentJobsTest extends AppTestCase {
	private static final String NOTE_KEY = "SharedNoteUrlForClient";
	private final Context app = RuntimeEnvironment.getApplication();
	private QuizPeer teacher;
	private ActivityController<ClientActivity> controller;
	private ClientActivity activity;

	@After
	public void closeTeacher() throws Exception {
		if (teacher != null) teacher.close();
	}

	@Test
	public void studentRoleIsRemembered() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(first).getNextStartedActivity());
		first.findViewById(R.id.btnClient).performClick();
		assertEquals(ClientActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ClientActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	// with the GPS-off toast on the same join screen
	@Test
	public void joinChecksCodeAndNameThenServerErrors() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		assertEquals(app.getString(R.string.gps_status), ShadowToast.getTextOfLatestToast());
		join("", "Mina");
		assertEquals(app.getString(R.string.please_input_email), ShadowToast.getTextOfLatestToast());
		join("hana", "");
		assertEquals(app.getString(R.string.please_input_name), ShadowToast.getTextOfLatestToast());
		join("hana", "Mina-Seo-1234");
		assertEquals(app.getString(R.string.input_name_over), ShadowToast.getTextOfLatestToast());
		join("nobody", "Mina");
		waitFor("no-room toast", () -> app.getString(R.string.invalid_mail_adress).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fragment() instanceof ClientJoinFragment);
		StandInServer.setMinVersion("9.0");
		join("hana", "Mina");
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.please_update), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void joinShowsWaitingScreenWithRoomTeacherPictureAndName() throws Exception {
		joined("Mina");
		assertEquals("hana", text(R.id.textRoomCode));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textYourLastAnswer).getVisibility());
		waitFor("teacher's picture", () -> ((ImageView) activity.findViewById(R.id.imgProfile)).getDrawable() != null);
		assertEquals("Mina", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
	}

	@Test
	public void nearbyRoomFillsTheCode() throws Exception {
		teacher = QuizPeer.teacher();
		assertEquals("ok", QuizPeer.get("http://service.example/app/report_location.json?longitude=126.9780&latitude=37.5665", teacher.cookie).getString("result"));
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(126.9790);
		here.setLatitude(37.5670);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(here);
		open();
		ListView rooms = (ListView) activity.findViewById(R.id.listViewRoomCode);
		waitFor("nearby rooms", () -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0);
		activity.findViewById(R.id.btnLocation).performClick();
		assertEquals(View.VISIBLE, rooms.getVisibility());
		assertEquals(app.getString(R.string.near_by), text(R.id.edtxtNo));
		// join before a room is picked: the placeholder is neither sent nor saved as the code
		join(app.getString(R.string.near_by), "Mina");
		assertEquals("Please input Room number / Teacher's ID", ShadowToast.getTextOfLatestToast());
		assertNull(SharedPreferenceHelper.loadString(app, ClientJoinFragment.USER_ROOM_KEY, null));
		View row = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("hana", ((TextView) row.findViewById(R.id.txtRoom)).getText().toString());
		assertEquals("0.1 km", ((TextView) row.findViewById(R.id.txtDistance)).getText().toString());
		rooms.performItemClick(row, 0, 0);
		assertEquals("hana", text(R.id.edtxtNo));
		assertTrue(activity.findViewById(R.id.edtxtNo).isEnabled());
		assertEquals(View.INVISIBLE, rooms.getVisibility());
		// a later reply with no rooms near, then a tap where the row was: the list was told of the change
		activity.findViewById(R.id.btnLocation).performClick();
		NetworkHandler.getInstance(app).requestNearbyRooms((Handler) field(fragment(), "_gHandler"), 0, 0);
		waitFor("empty reply", () -> rooms.getAdapter().getCount() == 0);
		long t = SystemClock.uptimeMillis();
		rooms.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, rooms.getChildCount());
	}

	@Test
	public void answersFourChoiceInAbcAnd123() throws Exception {
		joined("Mina");
		ask(1, "objective", "a", "b", "c", "d");
		waitForScreen(ClientMultiChoiceFragment.class);
		assertEquals("C", text(R.id.btnC));
		activity.findViewById(R.id.btnC).performClick();
		assertAnswer(teacher.expect(300), 1, "objective", "c");
		assertLastChoice("C", "#ffcc33");
		ask(2, "objective", "1", "2", "3", "4");
		waitForScreen(ClientMultiChoiceFragment.class);
		assertEquals("4", text(R.id.btnD));
		activity.findViewById(R.id.btnB).performClick();
		assertAnswer(teacher.expect(300), 2, "objective", "2");
		assertLastChoice("2", "#ff9659");
	}

	// over a slow network: the question comes in pieces, the first without a byte 10, the
	// second after a header whose length (266) holds one
	@Test
	public void questionInPiecesShows() throws Exception {
		joined("Mina");
		Map<String, Object> question = question(1, "objective", "a", "b", "c", "d");
		String q = "";
		while (ByteConvertHelper.hash2jsonBytes(question).length < 266) question.put("q", q += "x");
		assertEquals(266, ByteConvertHelper.hash2jsonBytes(question).length);
		StandInServer.setQuizFramesInPieces(true);
		try {
			teacher.send(200, 6, question);
			waitForScreen(ClientMultiChoiceFragment.class);
		} finally {
			StandInServer.setQuizFramesInPieces(false);
		}
	}

	@Test
	public void answersFiveChoice() throws Exception {
		joined("Mina");
		ask(1, "objective", "a", "b", "c", "d", "e");
		waitForScreen(ClientMultiChoiceFiveFragment.class);
		activity.findViewById(R.id.btnE).performClick();
		assertAnswer(teacher.expect(300), 1, "objective", "e");
		assertLastChoice("E", "#a7a3bf");
	}

	@Test
	public void answersTrueFalse() throws Exception {
		joined("Mina");
		ask(1, "torf");
		waitForScreen(ClientTrueFalseFragment.class);
		activity.findViewById(R.id.btnFalse).performClick();
		assertAnswer(teacher.expect(300), 1, "torf", "false");
		assertLastChoice(app.getString(R.string.input_false), "#d9626b");
	}

	@Test
	public void answersShortTextOfAtMost40() throws Exception {
		joined("Mina");
		ask(1, "subjective");
		waitForScreen(ClientShortAnswerFragment.class);
		TextView input = (TextView) activity.findViewById(R.id.edtxtInput);
		activity.findViewById(R.id.btnSubmit).performClick();
		input.setText(repeat('x', 41));
		activity.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
		assertTrue(fragment() instanceof ClientShortAnswerFragment);
		String answer = repeat('y', 40);
		input.setText(answer);
		assertEquals("(40/40)", text(R.id.txtTextCount));
		activity.findViewById(R.id.btnSubmit).performClick();
		// the first answer the teacher gets is the 40-letter one: the empty and the 41-letter ones were not sent
		assertAnswer(teacher.expect(300), 1, "subjective", answer);
		waitForScreen(ClientWaitingFragment.class);
		assertEquals(answer, text(R.id.textShortAnswer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textShortAnswer).getVisibility());
	}

	@Test
	public void answersByDrawingAndTheTeacherGetsTheUploadedPng() throws Exception {
		joined("Mina");
		ask(1, "image");
		waitForScreen(ClientDrawFragment.class);
		DrawView draw = (DrawView) activity.findViewById(R.id.drawView);
		waitFor("drawing layer sized", () -> draw.getBitmap() != null);
		long t = SystemClock.uptimeMillis();
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 40, 0));
		activity.findViewById(R.id.btnSubmit).performClick();
		waitForScreen(ClientWaitingFragment.class);
		JSONObject answer = teacher.expect(300);
		String url = answer.getString("a");
		assertAnswer(answer, 1, "image", url);
		byte[] uploaded = Files.readAllBytes(new File(activity.getCacheDir(), "last_drawing.png").toPath());
		assertTrue(uploaded.length > 0);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(Arrays.equals(uploaded, in.readAllBytes()));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLastAnswer).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textYourLastAnswer).getVisibility());
	}

	@Test
	public void sharedNoteEnablesNoteActionElsewhereAndOpensInPlaceOnWaiting() throws Exception {
		joined("Mina");
		ask(1, "torf");
		waitForScreen(ClientTrueFalseFragment.class);
		assertFalse(noteAction().isVisible());
		shareNote(2, "http://service.example/notes/one");
		waitFor("note action", () -> noteAction().isVisible());
		assertTrue(fragment() instanceof ClientTrueFalseFragment);
		activity.onOptionsItemSelected(noteAction());
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClientBoardActivity.class.getName(), board.getComponent().getClassName());
		controller.pause().stop();
		ClientBoardActivity note = Robolectric.buildActivity(ClientBoardActivity.class, board).setup().get();
		assertEquals("http://service.example/notes/one", shadowOf((WebView) note.findViewById(R.id.webview)).getLastLoadedUrl());
		// the socket stays open under the note: a question then reaches the stopped quiz screen
		ask(3, "objective", "a", "b", "c", "d");
		waitForScreen(ClientMultiChoiceFragment.class);
		note.onBackPressed();
		assertTrue(note.isFinishing());
		controller.restart().resume();
		activity.findViewById(R.id.btnA).performClick();
		assertAnswer(teacher.expect(300), 3, "objective", "a");
		waitForScreen(ClientWaitingFragment.class);
		shareNote(4, "http://service.example/notes/two");
		waitForScreen(ClientBoardFragment.class);
		assertEquals("http://service.example/notes/two", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		activity.onBackPressed();
		waitForScreen(ClientWaitingFragment.class);
	}

	@Test
	public void teacherEndingTheRoundReturnsToWaiting() throws Exception {
		joined("Mina");
		ask(1, "subjective");
		waitForScreen(ClientShortAnswerFragment.class);
		teacher.send(299, 6, new HashMap<String, Object>());
		waitForScreen(ClientWaitingFragment.class);
	}

	@Test
	public void pauseDisconnectsAndResumeRejoinsWithSavedNameAndCode() throws Exception {
		joined("Mina");
		controller.pause();
		assertEquals(0, teacher.expect(399).getInt("num_clients"));
		Thread.sleep(200); // DWSocket.start does nothing while the old socket thread lives
		controller.resume();
		assertEquals(1, teacher.expect(399).getInt("num_clients"));
		teacher.send(201, 0, new HashMap<String, Object>());
		assertEquals("[\"Mina\"]", teacher.expect(201).getJSONArray("client_names").toString());
		waitForScreen(ClientWaitingFragment.class);
	}

	// the retries are reset by the server; each connection's selector is closed
	@Test
	public void lostConnectionRetriesThreeTimesThenShowsNetworkError() throws Exception {
		long selectors = selectors();
		joined("Mina");
		StandInServer.setQuizReachable(false);
		int retries;
		try {
			waitFor("network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			retries = StandInServer.setQuizReachable(true);
		}
		assertEquals(3, retries);
		assertEquals(selectors, selectors());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leaveAtOnceFromJoinAndAfterAskingFromWaiting() throws Exception {
		open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		Thread.sleep(200); // DWSocket.start does nothing while the old socket thread lives
		SharedPreferenceHelper.saveString(app, NOTE_KEY, "http://service.example/notes/one");
		joined("Mina");
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.out_client), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals("", SharedPreferenceHelper.loadString(app, NOTE_KEY, null));
		assertEquals(0, teacher.expect(399).getInt("num_clients"));
	}

	// ---- helpers ----

	/** The epoll file descriptors of this process: one a java.nio Selector. */
	private static long selectors() throws Exception {
		long n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().contains("eventpoll")) n++;
			} catch (java.io.IOException closed) {
				// closed meanwhile
			}
		}
		return n;
	}

	private MenuItem noteAction() {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.action_note);
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** MainActivity's student button, then the ClientActivity it started, up to the join screen. */
	private void open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnClient).performClick();
		controller = Robolectric.buildActivity(ClientActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		waitForScreen(ClientJoinFragment.class);
	}

	private void join(String code, String name) {
		((TextView) activity.findViewById(R.id.edtxtNo)).setText(code);
		((TextView) activity.findViewById(R.id.edtxtName)).setText(name);
		activity.findViewById(R.id.btnJoin).performClick();
	}

	/** A teacher's room "hana" with this student on its waiting screen. */
	private void joined(String name) throws Exception {
		teacher = QuizPeer.teacher();
		open();
		join(QuizPeer.TEACHER_ALIAS, name);
		waitForScreen(ClientWaitingFragment.class);
		assertEquals(1, teacher.expect(399).getInt("num_clients"));
	}

	private Fragment fragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	private void waitForScreen(Class<? extends Fragment> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(fragment()) && fragment().getView() != null);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A question as the Moderator*Fragments send it: a_set only for objective ones. */
	private void ask(int seq, String aType, String... choices) throws Exception {
		teacher.send(200, 6, question(seq, aType, choices));
	}

	private static Map<String, Object> question(int seq, String aType, String... choices) throws Exception {
		JSONObject aset = new JSONObject();
		for (String c : choices) aset.put(c, "");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", seq);
		data.put("q_type", "text");
		data.put("a_type", aType);
		data.put("q", null);
		if (choices.length > 0) data.put("a_set", aset);
		data.put("desired_a", null);
		return data;
	}

	/** BoardActivity.noteShare's message. */
	private void shareNote(int seq, String url) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", seq);
		data.put("q_type", "note");
		data.put("a_type", null);
		data.put("q", null);
		data.put("a_set", new JSONObject().put("url", url));
		data.put("desired_a", null);
		teacher.send(200, 6, data);
	}

	private static void assertAnswer(JSONObject answer, int seq, String aType, String a) throws Exception {
		assertEquals(seq, answer.getInt("seq"));
		assertEquals("Mina", answer.getString("username"));
		assertEquals(aType, answer.getString("a_type"));
		assertEquals(a, answer.getString("a"));
	}

	private void assertLastChoice(String label, String colour) {
		waitForScreen(ClientWaitingFragment.class);
		assertEquals(label, text(R.id.textLastAnswer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textYourLastAnswer).getVisibility());
		assertEquals(Color.parseColor(colour), ((ColorDrawable) activity.findViewById(R.id.viewLastAnswer).getBackground()).getColor());
	}

	private static String repeat(char c, int n) {
		char[] s = new char[n];
		Arrays.fill(s, c);
		return new String(s);
	}
}
