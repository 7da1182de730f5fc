package kr.co.lorrelin.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.lorrelin.helper.SharedPreferenceHelper;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.ppp.fragments.ModeratorMenuFragment;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/**
 * Runs a test with the stand-in server up in this JVM, and leaves the app's process-wide
 * singletons so that the next test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final String LOGIN_URL = "http://classroom.example/app/login";
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StandInServer.start();
		}
	}

	@After
	public void resetSingletons() throws Exception {
		DWHandler.getInstance(RuntimeEnvironment.getApplication()).disconnectSocket();
		clearStatic(DWHandler.class, "_handler");
		clearStatic(NetworkHandler.class, "_handler");
		clearStatic(EvernoteHandler.class, "_handler");
		StandInServer.setMinVersion("1.0");
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds; other threads (sockets, HTTP) go on meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity -> teacher button -> LoginActivity; not authorized, so the login page loads. */
	static LoginActivity loginPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnModerator).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webview);
		waitFor("login page", () -> LOGIN_URL.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(View.VISIBLE, web.getVisibility());
		return login;
	}

	/** What the web page does: sign in (the cookie lands in the WebView's CookieManager), then go to the success URL. */
	static Intent signIn(LoginActivity login) throws Exception {
		CookieManager.getInstance().setCookie("http://classroom.example", QuizPeer.signIn(QuizPeer.TEACHER_EMAIL, QuizPeer.TEACHER_PASSWORD));
		WebView web = (WebView) login.findViewById(R.id.webview);
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://classroom.example/app/home/login_success"));
		waitFor("room start", () -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** The teacher signs in and his room opens: handshake done, the menu shows the room's count. */
	static ActivityController<ModeratorActivity> openRoom(boolean guideSeen) throws Exception {
		SharedPreferenceHelper.saveBoolean(RuntimeEnvironment.getApplication(), ModeratorActivity.SHOWED_GUIDE_ACTIVITY, guideSeen);
		// Robolectric only: AppCompat's TintResources carries the system class loader, which can't load the framework's
		// progress drawable class by name (a device can); one inflation through the application caches its constructor.
		new ProgressBar(RuntimeEnvironment.getApplication());
		ActivityController<ModeratorActivity> controller = Robolectric.buildActivity(ModeratorActivity.class, signIn(loginPage())).setup();
		ModeratorActivity m = controller.get();
		waitFor("handshake", () -> (Boolean) field(m, "isHandshaked"));
		// the 201 answer after the handshake gives the room's true count
		waitFor("menu with count 0", () -> fragment(m) instanceof ModeratorMenuFragment && "0".equals(texts(fragment(m).getView(), R.id.studentCount)));
		return controller;
	}

	static Fragment fragment(ModeratorActivity m) {
		return m.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A dialog button's listener runs from a message on the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of those views, joined by spaces. */
	static String texts(View root, int... ids) {
		if (root == null) return null;
		String s = "";
		for (int i = 0; i < ids.length; i++) s += (i == 0 ? "" : " ") + ((TextView) root.findViewById(ids[i])).getText();
		return s;
	}

	/** A student's answer as ClientActivity's answer fragments send it: 300, flag 24, {seq, username, a_type, a}. */
	static void answer(QuizPeer student, String name, int seq, String aType, String a) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", seq);
		data.put("username", name);
		data.put("a_type", aType);
		data.put("a", a);
		student.send(300, 24, data);
	}
}
