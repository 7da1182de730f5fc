package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.lorrelin.pingpong.R;

/**
 * Two vertical bars, true and false. Each bar's height is its share of all answers scaled to
 * barHeight, with the answer count shown on top of it. The bars stand on a common bottom edge.
 */
public class TrueFalseResultBarGraphView {
	private Context _context = null;
	private View _view = null;
	public LinearLayout linearChart = null;

	private int countTrue = 0;
	private int countFalse = 0;

	private int barHeight = 0;
	private int barWidth = 0;
	private TextView trueTextView;
	private View trueBarView;
	private TextView falseTextView;
	private View falseBarView;

	public TrueFalseResultBarGraphView(Context context){
		_context = context;
		_view = View.inflate(context, R.layout.view_true_false_bar_graph, null);

		linearChart = (LinearLayout)_view.findViewById(R.id.linearChart);

		barWidth = (int) _view.getResources().getDimension(R.dimen.tf_result_bar_width);
		barHeight = (int) _view.getResources().getDimension(R.dimen.tf_result_bar_height);

		trueTextView = (TextView)_view.findViewById(R.id.text1);
		trueBarView = _view.findViewById(R.id.viewTrue);
		trueBarView.setBackgroundColor(Color.parseColor(_context.getString(R.color.graph_label_c)));
		falseTextView = (TextView)_view.findViewById(R.id.text2);
		falseBarView = _view.findViewById(R.id.viewFalse);
		falseBarView.setBackgroundColor(Color.parseColor(_context.getString(R.color.graph_label_a)));
	}

	/**
	 * height is the bar's pixel height, at most barHeight.
	 */
	public void drawTrueChart(int height) {
		trueBarView.setLayoutParams(new LayoutParams(barWidth, Math.min(height, barHeight)));
	}

	public void drawFalseChart(int height) {
		falseBarView.setLayoutParams(new LayoutParams(barWidth, Math.min(height, barHeight)));
	}

	/**
	 * Counts restart from zero on every call. "true" and "false" are counted in any case, like the
	 * export reads them; other values still count in the total.
	 */
	public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
		countTrue = 0;
		countFalse = 0;

		for(HashMap<String,Object> entry : arrayAnswer){
			if("true".equalsIgnoreCase(String.valueOf(entry.get("answer"))))
				countTrue++;
			else if("false".equalsIgnoreCase(String.valueOf(entry.get("answer"))))
				countFalse++;
		}

		((Activity) _context).runOnUiThread(new Runnable() {
			public void run() {
				// An empty list leaves the bars as they are, which also avoids dividing by zero.
				if( arrayAnswer.size() > 0){
					int totalCount = arrayAnswer.size();
					int trueHeight = (barHeight*countTrue)/totalCount;
					int falseHeight = (barHeight*countFalse)/totalCount;

					trueTextView.setText(String.valueOf(countTrue));
					falseTextView.setText(String.valueOf(countFalse));

					drawTrueChart(trueHeight);
					drawFalseChart(falseHeight);
				}
			}
		});
	}

	public View getView(){
		return _view;
	}
}
