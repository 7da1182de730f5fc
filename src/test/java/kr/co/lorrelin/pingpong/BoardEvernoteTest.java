/*
 * Drives the teacher's app under Robolectric from sign-in through the board and Evernote features,
 * while QuizPeer students receive questions and send answers. The helpers chain together: openRoom
 * gives a ModeratorActivity, ask taps a menu row and reads each student's 200 message for the seq,
 * answer sends a reply, and responses waits for the shown count. export then taps export and polls
 * the note store through store until a new note appears. Board tests switch between
 * ModeratorActivity and BoardActivity by driving both controllers' lifecycles by hand. Evernote
 * sign-in results are fed back to the activity that started sign-in.
 */
package kr.co.lorrelin.pingpong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.OnClientCallback;
import com.evernote.client.android.StandInSignInActivity;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import kr.co.lorrelin.ppp.evernote.EvernoteHandler;
import kr.co.lorrelin.ppp.fragments.ModeratorDrawFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorMultiChoiceFiveFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorMultiChoiceFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorShortAnswerFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorTrueFalseFragment;
import kr.co.lorrelin.ppp.subviews.DrawView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The board and Evernote jobs, from the teacher's sign-in on. */
public class BoardEvernoteTest extends AppTestCase {

	/** Follows the stand-in sign-in screen that activity started for result, and signs in as that user. */
	private static void evernoteSignIn(Activity from, String user) {
		// This pops the most recent start-for-result, and the request code check ensures it is the
		// OAuth sign-in rather than some other activity.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, started.requestCode);
		StandInSignInActivity signIn = Robolectric.buildActivity(StandInSignInActivity.class, started.intent).setup().get();
		// Relies on the sign-in form's child order: child 0 is the user field and child 1 the
		// submit control.
		ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(user);
		form.getChildAt(1).performClick();
		// Hands the sign-in activity's result code and intent to the starting activity's
		// onActivityResult; the idle then runs whatever that posts to the main looper.
		shadowOf(from).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A note store call of the signed-in user, waited for on the main looper. */
	@SuppressWarnings("unchecked")
	private static <T> T store(Consumer<OnClientCallback<T>> call) {
		// Null means the call is pending; the slot otherwise holds the data or an AssertionError
		// wrapping the failure, so an onSuccess with null data would leave waitFor to time out.
		Object[] box = new Object[1];
		call.accept(new OnClientCallback<T>() {
			public void onSuccess(T data) { box[0] = data; }
			public void onException(Exception e) { box[0] = new AssertionError(e); }
		});
		waitFor("note store", () -> box[0] != null);
		// Rethrows on the test thread, so a failing note store call fails the test with its cause.
		if (box[0] instanceof AssertionError) throw (AssertionError) box[0];
		return (T) box[0];
	}

	private static AsyncNoteStoreClient noteStore() {
		return EvernoteHandler.getInstance(RuntimeEnvironment.getApplication()).getNoteStoreClient();
	}

	private static List<Notebook> notebooks(String name) {
		List<Notebook> found = new ArrayList<Notebook>();
		// The type witness fixes T as the notebook list, so the for-each can iterate what store
		// returns.
		for (Notebook n : BoardEvernoteTest.<List<Notebook>>store(cb -> noteStore().listNotebooks(cb))) {
			// Keeps every notebook with exactly that name, so callers can check that none exists
			// yet or that export made exactly one.
			if (n.getName().equals(name)) found.add(n);
		}
		return found;
	}

	/** Notes of the notebook, newest first. */
	private static List<Note> notes(Notebook notebook) {
		NoteFilter filter = new NoteFilter();
		filter.setNotebookGuid(notebook.getGuid());
		// Asks for at most 100 notes starting at offset 0; the tests here create far fewer.
		return BoardEvernoteTest.<com.evernote.edam.notestore.NoteList>store(cb -> noteStore().findNotes(filter, 0, 100, cb)).getNotes();
	}

	private static Fragment shown(ModeratorActivity moderator) {
		// Idling first commits pending fragment transactions, so the lookup sees the fragment now
		// on screen.
		shadowOf(Looper.getMainLooper()).idle();
		return fragment(moderator);
	}

	/** Picks that question type on the menu; every student receives the question; returns its seq. */
	private static int ask(ModeratorActivity moderator, int position, QuizPeer... students) throws Exception {
		ListView menu = (ListView) shown(moderator).getView().findViewById(R.id.listMenu1);
		// The position is passed as both the row position and its id.
		menu.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		int seq = 0;
		for (QuizPeer student : students) {
			// Reads one 200 message per student in the order given; the seq returned is the last
			// student's, taken to be the same question for all.
			seq = student.expect(200).getInt("seq");
		}
		return seq;
	}

	private static void responses(ModeratorActivity moderator, String count) {
		waitFor("answers", () -> texts(shown(moderator).getView(), R.id.txtResponse).equals(count));
	}

	/** Android's URLConnection.getContent() gives the body stream (EvernoteHandler casts it), the JDK's an ImageProducer for images. */
	private static void androidImageContent() {
		// setContentHandlerFactory may be set only once per JVM, and a second call throws an
		// Error; swallowing it lets later tests in the same JVM keep the first factory.
		try {
			// Returning null for non-image types leaves the JDK's own handlers in use; for image
			// types getContent yields the raw input stream.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySetInThisJvm) {
		}
	}

	private static String upload(int rgb) throws Exception {
		// A 40 by 30 image in one colour; upload(0xE53935) sets every pixel to that RGB, which is
		// later checked in the exported note.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Posts the PNG bytes as the raw request body and returns the "url" field of the JSON
		// reply, which a test then sends as an image answer.
		HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/app/upload_image.json").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.getOutputStream().write(png.toByteArray());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("url");
	}

	@Test
	public void linkAndUnlinkEvernote() throws Exception {
		// The drawer's first row starts EvernoteAuthActivity, built on the next line from the
		// intent ModeratorActivity started.
		ModeratorActivity moderator = openRoom(true).get();
		((ListView) moderator.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
		EvernoteAuthActivity auth = Robolectric.buildActivity(EvernoteAuthActivity.class, shadowOf(moderator).getNextStartedActivity()).setup().get();
		View root = auth.getWindow().getDecorView();
		assertEquals(auth.getString(R.string.evernote_btn_login), texts(root, R.id.btnAuth));
		assertEquals(View.INVISIBLE, auth.findViewById(R.id.txtUsername).getVisibility());

		// While logged out, the button starts sign-in; afterwards its label switches to logout and
		// the username line becomes visible with the account name.
		auth.findViewById(R.id.btnAuth).performClick();
		evernoteSignIn(auth, "mina.teacher");
		assertEquals(auth.getString(R.string.evernote_btn_logout), texts(root, R.id.btnAuth));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.txtUsername).getVisibility());
		assertEquals(auth.getString(R.string.evernote_id_text) + " mina.teacher", texts(root, R.id.txtUsername));

		// While logged in, the same button logs out at once, with no sign-in screen, and the
		// session reports itself logged out.
		auth.findViewById(R.id.btnAuth).performClick();
		assertEquals(auth.getString(R.string.evernote_btn_login), texts(root, R.id.btnAuth));
		assertEquals(View.INVISIBLE, auth.findViewById(R.id.txtUsername).getVisibility());
		assertFalse(EvernoteSession.getInstance(auth, null, null, null).isLoggedIn());
	}

	/** Exports the shown question's results under that description and returns the new newest note of "PingPong". */
	private static Note export(ModeratorActivity moderator, String description, int notesBefore) {
		// The latest alert dialog after tapping export is the description prompt, and its positive
		// button starts the export.
		shown(moderator).getView().findViewById(R.id.btnExport).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.userInput)).setText(description);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Polls until exactly one "PingPong" notebook exists and holds one more note than before;
		// each poll makes fresh note store calls.
		waitFor("exported note", () -> notebooks("PingPong").size() == 1 && notes(notebooks("PingPong").get(0)).size() == notesBefore + 1);
		// Index 0 is the newest note, the one just exported.
		Note note = notes(notebooks("PingPong").get(0)).get(0);
		assertTrue(note.getTitle().startsWith(moderator.getString(R.string.export_activity_report) + " - "));
		assertTrue(note.getTagNames().contains("PingPong"));
		assertTrue(note.getContent(), note.getContent().contains("<b>" + description + "</b>"));
		return note;
	}

	/**
	 * The markup that an export wraps each answer cell in.
	 */
	private static String cell(String text) {
		return "<font face=\"Verdana\">" + text + "</font>";
	}

	@Test
	public void exportResultsOfEachQuestionType() throws Exception {
		ModeratorActivity moderator = openRoom(true).get();
		// Both students join the same room, so each receives every question the teacher asks.
		QuizPeer mina = QuizPeer.student("hana", "Mina");
		QuizPeer joon = QuizPeer.student("hana", "Joon");
		try {
			// 4-choice; not linked yet: export offers the link first, then exports on the next tap
			int seq = ask(moderator, 0, mina, joon);
			// The first student answers "b" and the second does not answer, so the count reaches
			// 1; the note must show the answer as "B".
			answer(mina, "Mina", seq, "objective", "b");
			responses(moderator, "1");
			assertTrue(shown(moderator) instanceof ModeratorMultiChoiceFragment);
			shown(moderator).getView().findViewById(R.id.btnExport).performClick();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			// With no Evernote link, export offers sign-in instead; the positive button starts it
			// from ModeratorActivity, whose result evernoteSignIn delivers.
			assertEquals(moderator.getString(R.string.teacher_need_evernote_login), shadowOf(offer).getMessage().toString());
			click(offer, AlertDialog.BUTTON_POSITIVE);
			evernoteSignIn(moderator, "hana.notes");
			// Linking alone creates no notebook; only the export below does.
			assertTrue(notebooks("PingPong").isEmpty());
			Note note = export(moderator, "Fractions quiz", 0);
			assertTrue(note.getContent().contains(cell("B")) && note.getContent().contains("Mina"));

			// Each row gives the menu position, answer type, sent answer and the text the note
			// cell must show: "true" appears as the input_true string, and "Seoul & Busan" must
			// appear escaped as "Seoul &amp; Busan".
			String[][] rounds = {
					{ "1", "objective", "e", "E" },
					{ "2", "torf", "true", moderator.getString(R.string.input_true) },
					{ "3", "subjective", "Seoul & Busan", "Seoul &amp; Busan" } };
			for (String[] round : rounds) {
				// Back leaves the question screen for the menu, where the next question type is
				// picked.
				moderator.onBackPressed();
				seq = ask(moderator, Integer.parseInt(round[0]), mina, joon);
				answer(joon, "Joon", seq, round[1], round[2]);
				responses(moderator, "1");
				// The round number doubles as the earlier note count, since each previous question
				// exported one: round "2" expects 2 notes before.
				note = export(moderator, "Round " + round[0], Integer.parseInt(round[0]));
				assertTrue(note.getContent(), note.getContent().contains(cell(round[3])) && note.getContent().contains("Joon"));
			}

			// drawing: each answer's image is downloaded and attached as one PNG resource
			androidImageContent();
			// Menu position 4 is the drawing question, asked while no student has answered yet.
			moderator.onBackPressed();
			seq = ask(moderator, 4, mina, joon);
			assertTrue(shown(moderator) instanceof ModeratorDrawFragment);
			// no drawing yet: the export ends with its error instead of a saving dialog that never closes
			shown(moderator).getView().findViewById(R.id.btnExport).performClick();
			// Confirms the description dialog; with no answers, the saving dialog that follows
			// must close and the error toast must show.
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			Dialog saving = ShadowDialog.getLatestDialog();
			waitFor("export error", () -> !saving.isShowing() && moderator.getString(R.string.error_saving_note).equals(ShadowToast.getTextOfLatestToast()));
			// Each student uploads a filled image and sends its URL as an "image" answer; the
			// count moves 1 then 2.
			answer(mina, "Mina", seq, "image", upload(0xE53935));
			responses(moderator, "1");
			answer(joon, "Joon", seq, "image", upload(0x1E88E5));
			responses(moderator, "2");
			note = export(moderator, "Draw a cat", 4);
			// One PNG resource per drawing answer.
			assertEquals(2, note.getResources().size());
			int[] colours = { 0xE53935, 0x1E88E5 };
			for (Resource r : note.getResources()) {
				assertEquals("image/png", r.getMime());
				// Each resource's body hash must be the MD5 of its body, and the content must
				// reference it by that hash in hex.
				assertArrayEquals(MessageDigest.getInstance("MD5").digest(r.getData().getBody()), r.getData().getBodyHash());
				assertTrue(note.getContent().contains("hash=\"" + EvernoteUtil.bytesToHex(r.getData().getBodyHash()) + "\""));
				BufferedImage png = ImageIO.read(new java.io.ByteArrayInputStream(r.getData().getBody()));
				// The attached image is 160 pixels wide, unlike the 40-pixel upload, so the export
				// changes its size.
				assertEquals(160, png.getWidth());
				// Resource order follows answer order, so the first resource carries the first
				// student's colour; the alpha byte is masked off before comparing.
				assertEquals(colours[note.getResources().indexOf(r)], png.getRGB(80, 80) & 0xffffff);
			}
			// The first student's name also precedes the second's in the note text.
			assertTrue(note.getContent().indexOf("Mina") < note.getContent().indexOf("Joon"));
		} finally {
			// Both connections are closed even when an assertion fails.
			mina.close();
			joon.close();
		}
	}

	/** The teacher's board button: ModeratorActivity starts BoardActivity and stays behind it. */
	private static ActivityController<BoardActivity> openBoard(ActivityController<ModeratorActivity> moderator, ActivityController<BoardActivity> board) {
		// The action bar's board item makes ModeratorActivity start BoardActivity; the test then
		// pauses and stops the moderator itself.
		moderator.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_board));
		Intent intent = shadowOf(moderator.get()).getNextStartedActivity();
		assertEquals(BoardActivity.class.getName(), intent.getComponent().getClassName());
		moderator.pause().stop();
		// The first call builds BoardActivity; later calls restart the stopped controller and
		// deliver the intent through onNewIntent, so one board instance persists across rounds.
		if (board == null) {
			board = Robolectric.buildActivity(BoardActivity.class, intent).setup();
		} else {
			board.restart().newIntent(intent).resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return board;
	}

	/** Follows the Intent the board started: ModeratorActivity comes to the front with it (onNewIntent). */
	private static void backToModerator(ActivityController<BoardActivity> board, ActivityController<ModeratorActivity> moderator) {
		// The board's way back is an intent for ModeratorActivity, delivered to the existing
		// moderator controller rather than a new one.
		Intent intent = shadowOf(board.get()).getNextStartedActivity();
		assertEquals(ModeratorActivity.class.getName(), intent.getComponent().getClassName());
		board.pause().stop();
		moderator.restart().newIntent(intent).resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void stroke(DrawView draw) {
		// One stroke: down at (10,10), move to (40,60), up at (80,90), with event times 0, 10 and
		// 20.
		draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 60, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 90, 0));
	}

	/** What the drawing layer holds (Robolectric's legacy bitmaps record the paths drawn on them). */
	private static boolean drawn(DrawView draw) {
		// The legacy bitmap's description lists the operations drawn on it, so "Path" means at
		// least one stroke remains.
		return shadowOf(draw.getBitmap()).getDescription().contains("Path");
	}

	@Test
	public void boardPenPresentationQuickMenuAndBack() throws Exception {
		ActivityController<ModeratorActivity> moderator = openRoom(true);
		QuizPeer mina = QuizPeer.student("hana", "Mina");
		try {
			ActivityController<BoardActivity> boardController = openBoard(moderator, null);
			BoardActivity board = boardController.get();
			DrawView draw = (DrawView) board.findViewById(R.id.drawView);
			// Read by reflection to check the pen's colour, alpha and stroke width.
			Paint paint = (Paint) field(draw, "paint");
			// The drawing layer takes no input until the pen button is tapped.
			assertFalse(draw.isEnabled());

			board.findViewById(R.id.btnPen).performClick();
			assertTrue(draw.isEnabled());
			int[] buttons = { R.id.btnGreen, R.id.btnYellow, R.id.btnPink };
			int[] colours = { R.color.board_draw_green, R.color.board_draw_yellow, R.color.board_draw_purple };
			// Walks from the last button to the first, so green ends selected; the button called
			// pink maps to board_draw_purple, and every colour has alpha 150.
			for (int i = 2; i >= 0; i--) {
				board.findViewById(buttons[i]).performClick();
				assertEquals(Color.parseColor(board.getString(colours[i])) & 0xffffff, paint.getColor() & 0xffffff);
				assertEquals(150, paint.getAlpha());
				assertTrue(board.findViewById(buttons[i]).isSelected());
			}
			stroke(draw);
			assertTrue(drawn(draw));

			// The eraser sets the width to 50; turning it off restores 30 and keeps the last pen
			// colour selected.
			board.findViewById(R.id.btnEraser).performClick();
			assertTrue((Boolean) field(draw, "eraser"));
			assertEquals(50f, paint.getStrokeWidth(), 0);
			board.findViewById(R.id.btnEraser).performClick();
			assertFalse((Boolean) field(draw, "eraser"));
			assertEquals(30f, paint.getStrokeWidth(), 0);
			assertTrue(board.findViewById(R.id.btnGreen).isSelected());

			// Delete-all asks for confirmation; after the positive button the bitmap holds no
			// path.
			board.findViewById(R.id.btnDeleteAll).performClick();
			AlertDialog eraseAll = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(board.getString(R.string.paint_clear_a), shadowOf(eraseAll).getMessage().toString());
			click(eraseAll, AlertDialog.BUTTON_POSITIVE);
			assertFalse(drawn(draw));

			stroke(draw);
			// The clear menu item does more: after confirmation it loads about:blank, wipes the
			// drawing and disables the pen again.
			board.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			WebView page = (WebView) board.findViewById(R.id.webview);
			assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
			assertFalse(drawn(draw));
			assertFalse(draw.isEnabled());

			// Presentation mode hides the action bar and drawing layer, shows a toast and reveals
			// the close button.
			board.onOptionsItemSelected(new RoboMenuItem(R.id.presentation));
			View close = board.findViewById(R.id.btnClosePresentation);
			assertFalse(board.getSupportActionBar().isShowing());
			assertEquals(View.INVISIBLE, draw.getVisibility());
			assertEquals(board.getString(R.string.alert_presentation), ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, close.getVisibility());
			// Robolectric's WebView skips its own performLongClick: the long press is the listener's callback
			View.OnLongClickListener longPress = shadowOf(page).getOnLongClickListener();
			// Each long press toggles the close button; the first returns true and hides it.
			assertTrue(longPress.onLongClick(page));
			assertEquals(View.INVISIBLE, close.getVisibility());
			longPress.onLongClick(page);
			assertEquals(View.VISIBLE, close.getVisibility());
			close.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the action bar's show animation
			// Closing restores the action bar and drawing layer and hides the close button again.
			assertTrue(board.getSupportActionBar().isShowing());
			assertEquals(View.VISIBLE, draw.getVisibility());
			assertEquals(View.INVISIBLE, close.getVisibility());

			// The quick menu's five buttons each open a question screen on the moderator; rounds
			// after the first reopen the board, since each round leaves it.
			int[] quick = { R.id.btnQuickMenu1, R.id.btnQuickMenu2, R.id.btnQuickMenu3, R.id.btnQuickMenu4, R.id.btnQuickMenu5 };
			Class<?>[] screens = { ModeratorMultiChoiceFragment.class, ModeratorMultiChoiceFiveFragment.class,
					ModeratorTrueFalseFragment.class, ModeratorShortAnswerFragment.class, ModeratorDrawFragment.class };
			String[] types = { "objective", "objective", "torf", "subjective", "image" };
			for (int i = 0; i < 5; i++) {
				if (i > 0) openBoard(moderator, boardController);
				board.findViewById(R.id.btnQuickMenu).performClick();
				assertEquals(View.VISIBLE, board.findViewById(R.id.quickMenu).getVisibility());
				board.findViewById(quick[i]).performClick();
				backToModerator(boardController, moderator);
				assertTrue(screens[i].isInstance(shown(moderator.get())));
				// Each quick question reaches the student as a 200 message; the two choice
				// questions carry 4 and 5 options in a_set.
				JSONObject question = mina.expect(200);
				assertEquals(types[i], question.getString("a_type"));
				if (i < 2) assertEquals(4 + i, question.getJSONObject("a_set").length());
			}

			// Back on the board returns to the moderator without changing its screen, here the
			// drawing question from the last round.
			Fragment drawing = shown(moderator.get());
			openBoard(moderator, boardController);
			board.onBackPressed();
			backToModerator(boardController, moderator);
			assertEquals(drawing, shown(moderator.get()));
		} finally {
			mina.close();
		}
	}

	@Test
	@Config(qualifiers = "xhdpi") // the page's CSS pixels become twice as many screen pixels on the drawing layer
	public void boardOpensEvernoteNoteAndSharesIt() throws Exception {
		ActivityController<ModeratorActivity> moderator = openRoom(true);
		QuizPeer mina = QuizPeer.student("hana", "Mina");
		try {
			BoardActivity board = openBoard(moderator, null).get();
			board.onOptionsItemSelected(new RoboMenuItem(R.id.action_evernote));
			// Before linking, the board's Evernote item offers linking; the positive button starts
			// EvernoteAuthActivity.
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(board.getString(R.string.evernote_must_link), shadowOf(offer).getMessage().toString());
			click(offer, AlertDialog.BUTTON_POSITIVE);
			Intent link = shadowOf(board).getNextStartedActivity();
			EvernoteAuthActivity auth = Robolectric.buildActivity(EvernoteAuthActivity.class, link).setup().get();
			auth.findViewById(R.id.btnAuth).performClick();
			evernoteSignIn(board, "hana.board"); // EvernoteHandler keeps its first caller, the board, to start the sign-in

			// the account's notes, made elsewhere
			Notebook lessons = null;
			// Creates two notebooks and keeps the first stored one, whose guid comes from the note
			// store's reply.
			for (String name : new String[] { "Lessons", "Homework" }) {
				Notebook notebook = new Notebook();
				notebook.setName(name);
				Notebook stored = store(cb -> noteStore().createNotebook(notebook, cb));
				if (lessons == null) lessons = stored;
			}
			String lessonsGuid = lessons.getGuid();
			Note fractions = null;
			// Both notes go into the first notebook, and the one titled "Fractions" is created
			// first.
			for (String title : new String[] { "Fractions", "Decimals" }) {
				Note note = new Note();
				note.setTitle(title);
				note.setNotebookGuid(lessonsGuid);
				note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>" + title + "</en-note>");
				Note stored = store(cb -> noteStore().createNote(note, cb));
				if (fractions == null) fractions = stored;
			}

			board.onOptionsItemSelected(new RoboMenuItem(R.id.action_evernote));
			Dialog list = ShadowDialog.getLatestDialog();
			ListView rows = (ListView) list.findViewById(R.id.listview);
			// The dialog fills its rows asynchronously; the notebooks appear in creation order.
			waitFor("notebooks", () -> rows.getAdapter().getCount() == 2);
			assertEquals(Arrays.asList("Lessons", "Homework"), rowTexts(rows));
			// a notebook with no notes still opens as a note list, with the way back shown
			View header = list.getWindow().getDecorView();
			// Row 1 is the notebook with no notes.
			rows.performItemClick(null, 1, 1);
			waitFor("empty note list", () -> texts(header, R.id.txtNavi).equals(board.getString(R.string.evernote_note)));
			assertEquals(View.VISIBLE, list.findViewById(R.id.layoutPrev).getVisibility());
			// Prev returns to the notebook list, where row 0 opens the notebook holding both
			// notes.
			list.findViewById(R.id.btnPrev).performClick();
			rows.performItemClick(null, 0, 0);
			// Notes are listed newest first, so the later note comes before the earlier one.
			waitFor("notes", () -> rowTexts(rows).equals(Arrays.asList("Decimals", "Fractions")));
			assertEquals(board.getString(R.string.evernote_note), texts(header, R.id.txtNavi));
			// Row 1 opens the first note: its shared URL loads in the board's WebView, the dialog
			// closes and the share item appears.
			rows.performItemClick(null, 1, 1);
			WebView page = (WebView) board.findViewById(R.id.webview);
			waitFor("note page", () -> shadowOf(page).getLastLoadedUrl() != null);
			String url = shadowOf(page).getLastLoadedUrl();
			// The URL holds shard s1, the note's guid and a 32-character lowercase hex part.
			assertTrue(url, url.matches("https://www\\.evernote\\.com/shard/s1/sh/" + fractions.getGuid() + "/[0-9a-f]{32}"));
			assertFalse(list.isShowing());
			assertTrue(((android.view.Menu) field(board, "actionMenu")).findItem(R.id.action_sharenote).isVisible());
			// the loaded page reports its height, and the drawing layer grows to cover it
			shadowOf(page).getWebViewClient().onPageFinished(page, url);
			// onPageFinished loads a javascript: URL that reports the body's scroll height back
			// through the JSInterface.
			assertEquals("javascript:window.JSInterface.getHeight(document.body.scrollHeight);", shadowOf(page).getLastLoadedUrl());
			((BoardActivity.JSInterface) shadowOf(page).getJavascriptInterface("JSInterface")).getHeight(300);
			shadowOf(Looper.getMainLooper()).idle();
			float density = board.getResources().getDisplayMetrics().density;
			// At xhdpi the density is 2, so a reported height of 300 adds 600 screen pixels to the
			// page's measured height.
			assertEquals((int) (page.getMeasuredHeight() + 300 * density), board.findViewById(R.id.drawView).getLayoutParams().height);

			// Sharing asks for confirmation, then sends students a 200 message with q_type "note"
			// and the page URL in a_set.
			board.onOptionsItemSelected(new RoboMenuItem(R.id.action_sharenote));
			AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(board.getString(R.string.alert_share_note), shadowOf(share).getMessage().toString());
			click(share, AlertDialog.BUTTON_POSITIVE);
			JSONObject question = mina.expect(200);
			assertEquals("note", question.getString("q_type"));
			assertEquals(url, question.getJSONObject("a_set").getString("url"));
		} finally {
			mina.close();
		}
	}

	private static List<String> rowTexts(ListView rows) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Builds each row's view from the adapter with no reused view and reads its txtNote
			// text.
			out.add(texts(rows.getAdapter().getView(i, null, rows), R.id.txtNote));
		}
		return out;
	}

	@Test
	public void boardTimerAndRandomName() throws Exception {
		ActivityController<ModeratorActivity> moderator = openRoom(true);
		QuizPeer sora = QuizPeer.student("hana", "Sora");
		QuizPeer minho = QuizPeer.student("hana", "Minho");
		try {
			// opening the board asks the server (201) for the names of the students in the room
			BoardActivity board = openBoard(moderator, null).get();
			List<String> names = Arrays.asList("Sora", "Minho");
			// The names must arrive in join order, matching the JSON array string exactly.
			waitFor("names", () -> String.valueOf(ModeratorActivity.getStudentNames()).equals("[\"Sora\",\"Minho\"]"));
			// The random-name dialog shows one of the room's names, and "again" picks one from the
			// same set.
			board.onOptionsItemSelected(new RoboMenuItem(R.id.random_name));
			Dialog random = ShadowDialog.getLatestDialog();
			String first = texts(random.getWindow().getDecorView(), R.id.txtRandomName);
			assertTrue(first, names.contains(first));
			random.findViewById(R.id.btnRandomNameAgain).performClick();
			assertTrue(names.contains(texts(random.getWindow().getDecorView(), R.id.txtRandomName)));

			board.onOptionsItemSelected(new RoboMenuItem(R.id.timer));
			Dialog timer = ShadowDialog.getLatestDialog();
			View root = timer.getWindow().getDecorView();
			((EditText) timer.findViewById(R.id.edtTimerMinutes)).setText("1");
			((EditText) timer.findViewById(R.id.edtTimerSeconds)).setText("5");
			// Starting 1 minute 5 seconds shows "01:05" and disables the start button while the
			// timer runs.
			timer.findViewById(R.id.btnTimerStart).performClick();
			assertEquals("01:05", texts(root, R.id.txtTimerRemaining));
			assertFalse(timer.findViewById(R.id.btnTimerStart).isEnabled());
			// After 10.5 seconds, 65 minus 10 leaves "00:55"; 55 seconds more reach "00:00", show
			// the end state and re-enable start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
			assertEquals("00:55", texts(root, R.id.txtTimerRemaining));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
			assertEquals("00:00", texts(root, R.id.txtTimerRemaining));
			assertEquals(board.getString(R.string.timer_dialog_end), texts(root, R.id.txtTimerState));
			assertTrue(timer.findViewById(R.id.btnTimerStart).isEnabled());
		} finally {
			sora.close();
			minho.close();
		}
	}
}
