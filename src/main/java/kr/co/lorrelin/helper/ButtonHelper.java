package kr.co.lorrelin.helper;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class ButtonHelper {

	/**
	 * While button is touched, the other buttons of the list are disabled, so they can't be
	 * pressed at the same time. When the touch ends they are enabled again; buttons that were
	 * already disabled when the touch began stay disabled. The listener never consumes the
	 * event, so the button's own press and click handling still run.
	 */
	public static void buttonExclusiveTouch(final Button button, final ArrayList<Button> buttons) {
		button.setOnTouchListener(new View.OnTouchListener() {
			private ArrayList<Button> disabledButtons = new ArrayList<Button>();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					disabledButtons.clear();
					for (Button other : buttons) {
						if (other != button && other.isEnabled()) {
							other.setEnabled(false);
							disabledButtons.add(other);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					for (Button other : disabledButtons) {
						other.setEnabled(true);
					}
					disabledButtons.clear();
					break;
				}
				return false;
			}
		});
	}
}
