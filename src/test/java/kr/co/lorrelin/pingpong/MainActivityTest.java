package kr.co.lorrelin.pingpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start, with the stand-in server up: MainActivity shows both role buttons and the version line. */
public class MainActivityTest extends AppTestCase {
	@Test
	public void firstScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView teacher = (TextView) activity.findViewById(R.id.btnModerator);
		TextView student = (TextView) activity.findViewById(R.id.btnClient);
		TextView version = (TextView) activity.findViewById(R.id.main_copyright);
		assertEquals(View.VISIBLE, teacher.getVisibility());
		assertEquals(View.VISIBLE, student.getVisibility());
		assertTrue(version.getText().toString().endsWith(" v1.0"));
		printTexts(activity.getWindow().getDecorView());
	}

	/** Prints what the screen shows, one text a line (the README's start command). */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("[screen] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
