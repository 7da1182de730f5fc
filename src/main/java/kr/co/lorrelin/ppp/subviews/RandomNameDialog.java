package kr.co.lorrelin.ppp.subviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.Random;

import kr.co.lorrelin.pingpong.ModeratorActivity;
import kr.co.lorrelin.pingpong.R;

/**
 * Board tool: shows one student's name picked at random from the names the server sent in its
 * last 201 reply (kept by ModeratorActivity). The button picks again.
 */
public class RandomNameDialog extends Dialog {
	private Context _context = null;
	private TextView txtRandomName;
	private Random random = new Random();

	public RandomNameDialog(Context context) {
		super(context);
		_context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_random_name);

		txtRandomName = (TextView) findViewById(R.id.txtRandomName);
		Button btnPickAgain = (Button) findViewById(R.id.btnRandomNameAgain);
		Button btnClose = (Button) findViewById(R.id.btnRandomNameClose);

		btnPickAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickName();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		pickName();
	}

	private void pickName() {
		// Null until the first 201 reply with names has arrived.
		JSONArray names = ModeratorActivity.getStudentNames();
		int count = names == null ? 0 : names.length();
		if (count == 0) {
			txtRandomName.setText(_context.getString(R.string.random_name_dialog_no_student));
			return;
		}

		txtRandomName.setText(names.optString(random.nextInt(count)));
	}
}
