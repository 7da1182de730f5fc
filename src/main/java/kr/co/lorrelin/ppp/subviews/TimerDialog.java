package kr.co.lorrelin.ppp.subviews;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.lorrelin.pingpong.R;

/**
 * Board tool: the teacher sets minutes and seconds and starts; the dialog counts down to 0,
 * showing the time left, and says when the time is up. Closing the dialog stops the count.
 */
public class TimerDialog extends Dialog {
	private Context _context = null;
	private EditText edtMinutes;
	private EditText edtSeconds;
	private TextView txtRemaining;
	private TextView txtTimerState;
	private Button btnStart;
	private CountDownTimer timer = null;

	public TimerDialog(Context context) {
		super(context);
		_context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_timer);

		edtMinutes = (EditText) findViewById(R.id.edtTimerMinutes);
		edtSeconds = (EditText) findViewById(R.id.edtTimerSeconds);
		txtRemaining = (TextView) findViewById(R.id.txtTimerRemaining);
		txtTimerState = (TextView) findViewById(R.id.txtTimerState);
		btnStart = (Button) findViewById(R.id.btnTimerStart);
		Button btnClose = (Button) findViewById(R.id.btnTimerClose);

		txtRemaining.setText(formatTime(0));

		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start(readNumber(edtMinutes) * 60 + readNumber(edtSeconds));
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Counts down from the given number of seconds; 0 or less does nothing. While it runs the
	 * inputs and the start button are disabled.
	 */
	private void start(int totalSeconds) {
		if (totalSeconds <= 0)
			return;

		edtMinutes.setEnabled(false);
		edtSeconds.setEnabled(false);
		btnStart.setEnabled(false);
		txtTimerState.setText("");
		txtRemaining.setText(formatTime(totalSeconds));

		timer = new CountDownTimer(totalSeconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounded up, so the display reaches 00:00 only at the end.
				txtRemaining.setText(formatTime((int) ((millisUntilFinished + 999) / 1000)));
			}

			@Override
			public void onFinish() {
				timer = null;
				txtRemaining.setText(formatTime(0));
				txtTimerState.setText(_context.getString(R.string.timer_dialog_end));
				edtMinutes.setEnabled(true);
				edtSeconds.setEnabled(true);
				btnStart.setEnabled(true);
			}
		}.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * An empty field counts as 0.
	 */
	private int readNumber(EditText editText) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0)
			return 0;
		return Integer.parseInt(text);
	}

	private String formatTime(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
