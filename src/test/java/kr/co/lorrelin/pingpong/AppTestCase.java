package kr.co.lorrelin.pingpong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Runs a test with the stand-in server up in this JVM, and leaves the app's process-wide
 * singletons so that the next test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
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
}
