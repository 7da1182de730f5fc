/*
 * Shows how many answers are true and how many false as a two-slice pie chart. The constructor
 * inflates the layout and gives the chart its placeholder slices. refreshView counts on the
 * calling thread, then rebuilds the slices on the UI thread through the context, so the context
 * must be an Activity. The counts are fields, written by the loop and read by the posted runnable.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.chart.PieChart;
import kr.co.lorrelin.ppp.chart.TitleValueColorEntity;

/**
 * Pie chart of how many answers are "true" and how many "false".
 */
public class TrueFalseResultGraphView {
	private Context _context = null;
	private View _view = null;
	private PieChart graph = null;

	private int countTrue = 0;
	private int countFalse = 0;

	public TrueFalseResultGraphView(Context context){
		_context = context;
		_view = View.inflate(context, R.layout.view_true_false_graph, null);

		graph = (PieChart)_view.findViewById(R.id.graph);
		// Two equal slices until the first answer arrives.
		List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
		data.add(new TitleValueColorEntity(_context.getString(R.string.input_true), 1, Color.parseColor(_context.getString(R.color.graph_label_c))));
		data.add(new TitleValueColorEntity(_context.getString(R.string.input_false), 1, Color.parseColor(_context.getString(R.color.graph_label_a))));
		graph.setData(data);
	}

	/**
	 * "true" and "false" are counted the way the export reads them, in any case; other values are
	 * ignored.
	 */
	public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
		// Counts restart at zero on each call and are read later by the runnable posted below.
		countTrue = 0;
		countFalse = 0;

		for(HashMap<String,Object> entry : arrayAnswer){
			// A missing or null answer becomes the text "null", which matches neither word and is
			// skipped; "TRUE" counts as true.
			if("true".equalsIgnoreCase(String.valueOf(entry.get("answer"))))
				countTrue++;
			else if("false".equalsIgnoreCase(String.valueOf(entry.get("answer"))))
				countFalse++;
		}

		((Activity) _context).runOnUiThread(new Runnable() {
			public void run() {
				List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
				// With answers true, false, false the slices get values 1 and 2. An empty list
				// brings back the two equal placeholder slices.
				if( arrayAnswer.size() > 0){
					data.add(new TitleValueColorEntity(_context.getString(R.string.input_true), countTrue, Color.parseColor(_context.getString(R.color.graph_label_c))));
					data.add(new TitleValueColorEntity(_context.getString(R.string.input_false), countFalse, Color.parseColor(_context.getString(R.color.graph_label_a))));
					// The init flag is false when the slices hold real counts and true for the
					// placeholder below.
					graph.setInitFlag(false);
				} else {
					data.add(new TitleValueColorEntity(_context.getString(R.string.input_true), 1, Color.parseColor(_context.getString(R.color.graph_label_c))));
					data.add(new TitleValueColorEntity(_context.getString(R.string.input_false), 1, Color.parseColor(_context.getString(R.color.graph_label_a))));
					graph.setInitFlag(true);
				}
				graph.setData(data);
				// setData alone does not redraw, so invalidate asks for a new draw.
				graph.invalidate();
			}
		});
	}

	public View getView(){
		return _view;
	}
}
