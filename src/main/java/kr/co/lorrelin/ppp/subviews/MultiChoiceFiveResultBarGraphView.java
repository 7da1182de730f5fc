/*
 * Draws a five-bar vertical chart of answer counts for choices a to e, also given as 1 to 5. The
 * constructor inflates the layout, caches each bar and count label, colours the bars, and renames
 * the bottom labels to numbers when answerType is 2. refreshView counts the answers, then on the
 * UI thread scales each count against the total into a bar height and calls the matching
 * drawXChart. Each drawXChart sizes its bar and pushes it down by a top margin so all bars share a
 * bottom line. The context must be an Activity, and getView returns the root for the host to add.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.lorrelin.pingpong.R;

public class MultiChoiceFiveResultBarGraphView {

	private Context _context = null;
	private View _view = null;
	public LinearLayout linearChart = null;
	public LinearLayout chartItem = null;

	/**
	 * Per-choice tallies, reset at the start of every refreshView.
	 */
	private int countA = 0;
	private int countB = 0;
	private int countC = 0;
	private int countD = 0;
	private int countE = 0;
	
	/**
	 * barHeight is the pixel height of a bar that holds every answer; barWidth is the same for all
	 * five bars.
	 */
	private int barHeight = 0;
	private int barWidth = 0;

	private TextView aTextView, bTextView, cTextView, dTextView, eTextView;
	private TextView aBottomTextView, bBottomTextView, cBottomTextView, dBottomTextView, eBottomTextView;
	private View aBarView, bBarView, cBarView, dBarView, eBarView;

	public MultiChoiceFiveResultBarGraphView(Context context, int answerType) {
		_context = context;
		_view = View.inflate(context, R.layout.multichoice_five_result_bar_graph_view, null);

		linearChart = (LinearLayout) _view.findViewById(R.id.linearChart);
		chartItem = (LinearLayout) _view.findViewById(R.id.dynamicArea);

		// getDimension returns pixels as a float; the cast truncates the fraction.
		barWidth = (int) _view.getResources().getDimension(R.dimen.result_bar_marginBarWidth);
		barHeight = (int) _view.getResources().getDimension(R.dimen.result_bar_marginBarHeight);
		
		aTextView = (TextView) _view.findViewById(R.id.text1);
		aTextView.setGravity(Gravity.CENTER);
		aBarView = _view.findViewById(R.id.viewA);
		aBarView.setBackgroundColor(Color.parseColor("#d9626b"));
		bTextView = (TextView) _view.findViewById(R.id.text2);
		bTextView.setGravity(Gravity.CENTER);
		bBarView = _view.findViewById(R.id.viewB);
		bBarView.setBackgroundColor(Color.parseColor("#ff9659"));
		cTextView = (TextView) _view.findViewById(R.id.text3);
		cTextView.setGravity(Gravity.CENTER);
		cBarView = _view.findViewById(R.id.viewC);
		cBarView.setBackgroundColor(Color.parseColor("#ffcc33"));
		dTextView = (TextView) _view.findViewById(R.id.text4);
		dTextView.setGravity(Gravity.CENTER);
		dBarView = _view.findViewById(R.id.viewD);
		dBarView.setBackgroundColor(Color.parseColor("#47ccab"));
		eTextView = (TextView) _view.findViewById(R.id.text5);
		eTextView.setGravity(Gravity.CENTER);
		eBarView = _view.findViewById(R.id.viewE);
		eBarView.setBackgroundColor(Color.parseColor("#a7a3bf"));

		// Only answer type 2 gets numeric labels; any other type keeps the labels from the layout.
		if (answerType == 2) {
			aBottomTextView = (TextView) _view.findViewById(R.id.textView1);
			bBottomTextView = (TextView) _view.findViewById(R.id.textView2);
			cBottomTextView = (TextView) _view.findViewById(R.id.textView3);
			dBottomTextView = (TextView) _view.findViewById(R.id.textView4);
			eBottomTextView = (TextView) _view.findViewById(R.id.textView5);

			aBottomTextView.setText("1");
			bBottomTextView.setText("2");
			cBottomTextView.setText("3");
			dBottomTextView.setText("4");
			eBottomTextView.setText("5");
		}

	}

	/**
	 * The top margin is barHeight minus the bar height, so the bottoms line up. For example, with
	 * barHeight 200 and a = 50, the margin is 150. The count label moves to the same x and y, so
	 * it sits at the bar's top. This first bar uses the marginX dimension, while bars B to E use
	 * the gap dimension.
	 */
	public void drawAChart(int a) {
		aBarView.setLayoutParams(new LayoutParams(barWidth, a));
		// The new params are read back so the margins can be added to that same object before it
		// is set again.
		LayoutParams params = (LayoutParams) aBarView.getLayoutParams();
		// Clamped at 0 for a value taller than barHeight, so the margin never goes negative.
		int barMarginY = barHeight - a < 0 ? 0 : barHeight - a;
		int barMarginX = (int) _view.getResources().getDimension(R.dimen.result_bar_five_marginX);
		params.setMargins(barMarginX, barMarginY, 0, 0);
		aBarView.setLayoutParams(params);
		aTextView.setX(barMarginX);
		aTextView.setY(barMarginY);
	}

	/**
	 * Same steps as drawAChart for the second bar, with marginBarGap as the left offset.
	 */
	public void drawBChart(int b) {
		bBarView.setLayoutParams(new LayoutParams(barWidth, b));
		LayoutParams params = (LayoutParams) bBarView.getLayoutParams();
		int tempb = barHeight - b;
		int barMarginY = tempb < 0 ? 0 : tempb;
		int barMarginX = (int) _view.getResources().getDimension(R.dimen.result_bar_five_marginBarGap);
		params.setMargins(barMarginX, barMarginY, 0, 0);
		bBarView.setLayoutParams(params);
		bTextView.setX(barMarginX);
		bTextView.setY(barMarginY);
	}

	public void drawCChart(int c) {
		cBarView.setLayoutParams(new LayoutParams(barWidth, c));
		LayoutParams params = (LayoutParams) cBarView.getLayoutParams();
		int tempc = barHeight - c;
		int barMarginY = tempc < 0 ? 0 : tempc;
		int barMarginX = (int) _view.getResources().getDimension(R.dimen.result_bar_five_marginBarGap);
		params.setMargins(barMarginX, barMarginY, 0, 0);
		cBarView.setLayoutParams(params);
		cTextView.setX(barMarginX);
		cTextView.setY(barMarginY);
	}

	public void drawDChart(int d) {
		dBarView.setLayoutParams(new LayoutParams(barWidth, d));
		LayoutParams params = (LayoutParams) dBarView.getLayoutParams();
		int tempd = barHeight - d;
		int barMarginY = tempd < 0 ? 0 : tempd;
		int barMarginX = (int) _view.getResources().getDimension(R.dimen.result_bar_five_marginBarGap);
		params.setMargins(barMarginX, barMarginY, 0, 0);
		dBarView.setLayoutParams(params);
		dTextView.setX(barMarginX);
		dTextView.setY(barMarginY);
	}

	public void drawEChart(int e) {
		eBarView.setLayoutParams(new LayoutParams(barWidth, e));
		LayoutParams params = (LayoutParams) eBarView.getLayoutParams();
		int tempe = barHeight - e;
		int barMarginY = tempe < 0 ? 0 : tempe;
		int barMarginX = (int) _view.getResources().getDimension(R.dimen.result_bar_five_marginBarGap);
		params.setMargins(barMarginX, barMarginY, 0, 0);
		eBarView.setLayoutParams(params);
		eTextView.setX(barMarginX);
		eTextView.setY(barMarginY);
	}

	/**
	 * Custom View에 데이터를 count 해준다.
	 */
	public void refreshView(final ArrayList<HashMap<String, Object>> arrayAnswer) {
		// Resetting here keeps repeated refreshes from adding to old totals.
		countA = 0;
		countB = 0;
		countC = 0;
		countD = 0;
		countE = 0;

		for (HashMap<String, Object> answer : arrayAnswer) {
			// Each map must have a non-null "answer" entry. A value outside a to e and 1 to 5 is
			// not counted for any bar, but it still adds to the total used for scaling.
			if (answer.get("answer").equals("a"))
				countA++;
			else if (answer.get("answer").equals("b"))
				countB++;
			else if (answer.get("answer").equals("c"))
				countC++;
			else if (answer.get("answer").equals("d"))
				countD++;
			else if (answer.get("answer").equals("e"))
				countE++;
			// 숫자 답안(1~5)도 a~e와 같은 항목으로 센다.
			else if (answer.get("answer").equals("1"))
				countA++;
			else if (answer.get("answer").equals("2"))
				countB++;
			else if (answer.get("answer").equals("3"))
				countC++;
			else if (answer.get("answer").equals("4"))
				countD++;
			else if (answer.get("answer").equals("5"))
				countE++;
		}

		((Activity) _context).runOnUiThread(new Runnable() {
			public void run() {
				// With no answers, nothing is redrawn and the bars keep their last state; this
				// also avoids dividing by zero.
				if (arrayAnswer.size() > 0) {
					// Multiplying before dividing keeps integer precision. For example, with
					// answers a, a, b, x and barHeight 200: A = 200*2/4 = 100, B = 200*1/4 = 50,
					// and "x" counts only in the total.
					int graphAHeight = barHeight * countA / arrayAnswer.size();
					int graphBHeight = barHeight * countB / arrayAnswer.size();
					int graphCHeight = barHeight * countC / arrayAnswer.size();
					int graphDHeight = barHeight * countD / arrayAnswer.size();
					int graphEHeight = barHeight * countE / arrayAnswer.size();

					aTextView.setText(String.valueOf(countA));
					bTextView.setText(String.valueOf(countB));
					cTextView.setText(String.valueOf(countC));
					dTextView.setText(String.valueOf(countD));
					eTextView.setText(String.valueOf(countE));

					drawAChart(graphAHeight);
					drawBChart(graphBHeight);
					drawCChart(graphCHeight);
					drawDChart(graphDHeight);
					drawEChart(graphEHeight);
				}
			}
		});
	}

	/**
	 * The root inflated in the constructor; the host must add it to its own hierarchy.
	 */
	public View getView() {
		return _view;
	}
}
