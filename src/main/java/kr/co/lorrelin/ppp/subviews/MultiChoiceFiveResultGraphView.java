/*
 * Shows how five-choice answers split across choices A to E as a pie chart inside an inflated
 * layout. The constructor starts the chart with five equal slices of weight 1. refreshView later
 * counts a list of answer maps into the count fields, then rebuilds the slices from those counts
 * on the UI thread. Letter and digit answers share slices, so "b" and "2" both add to B, whatever
 * answerType was. getView returns the inflated root for the caller to place.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.chart.PieChart;
import kr.co.lorrelin.ppp.chart.TitleValueColorEntity;

public class MultiChoiceFiveResultGraphView {
	private Context _context = null;
	private View _view = null;
	
	private PieChart graph = null;
	
	/**
	 * Per-slice counts. Each refreshView call resets and refills them, and the Runnable it posts
	 * reads them.
	 */
	private int countA = 0;
	private int countB = 0;
	private int countC = 0;
	private int countD = 0;
	private int countE = 0;
	
	private TextView aBottomTextView;
	private TextView bBottomTextView;
	private TextView cBottomTextView;
	private TextView dBottomTextView;
	private TextView eBottomTextView;
	
	/**
	 * answerType 2 relabels the five bottom text views 1 to 5. Any other value leaves those views
	 * untouched.
	 */
	public MultiChoiceFiveResultGraphView(Context context, int answerType){
		_context = context;
		_view = View.inflate(context, R.layout.multichoice_five_result_graph_view, null);
		
		graph = (PieChart) _view.findViewById(R.id.graph);
		
		List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
		
		// Each slice colour is a colour resource read as a string and passed to Color.parseColor.
		// That call throws IllegalArgumentException on text it cannot parse.
		data.add(new TitleValueColorEntity("A", (float)1, Color.parseColor(_context.getString(R.color.graph_label_a))));
		data.add(new TitleValueColorEntity("B", (float)1, Color.parseColor(_context.getString(R.color.graph_label_b))));
		data.add(new TitleValueColorEntity("C", (float)1, Color.parseColor(_context.getString(R.color.graph_label_c))));
		data.add(new TitleValueColorEntity("D", (float)1, Color.parseColor(_context.getString(R.color.graph_label_d))));
		data.add(new TitleValueColorEntity("E", (float)1, Color.parseColor(_context.getString(R.color.graph_label_e))));
		graph.setData(data);
		
		if(answerType == 2){ // number type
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
	 * Each map's "answer" value is compared with "a" to "e" and "1" to "5". Other values are
	 * skipped, and a map with no "answer" entry throws a NullPointerException. For answers "a",
	 * "1", "c" the counts become A 2, C 1 and the rest 0. _context must be an Activity, because
	 * the redraw is posted through runOnUiThread.
	 */
	public void refreshView(final ArrayList<HashMap<String, Object>> arrayAnswer){
		countA = 0;
		countB = 0;
		countC = 0;
		countD = 0;
		countE = 0;
		for (final HashMap<String, Object> answer : arrayAnswer) {
			if(answer.get("answer").equals("a"))
				countA++;
			else if(answer.get("answer").equals("b"))
				countB++;
			else if(answer.get("answer").equals("c"))
				countC++;
			else if(answer.get("answer").equals("d"))
				countD++;
			else if(answer.get("answer").equals("e"))
				countE++;
			else if(answer.get("answer").equals("1"))
				countA++;
			else if(answer.get("answer").equals("2"))
				countB++;
			else if(answer.get("answer").equals("3"))
				countC++;
			else if(answer.get("answer").equals("4"))
				countD++;
			else if(answer.get("answer").equals("5"))
				countE++;
		}
		
		((Activity)_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
				
				// With no answers every count would be 0. Instead the chart gets the same equal
				// placeholder slices as the constructor, with the init flag true rather than
				// false.
				if(arrayAnswer.size() > 0) {
					data.add(new TitleValueColorEntity("A", countA, Color.parseColor(_context.getString(R.color.graph_label_a))));
					data.add(new TitleValueColorEntity("B", countB, Color.parseColor(_context.getString(R.color.graph_label_b))));
					data.add(new TitleValueColorEntity("C", countC, Color.parseColor(_context.getString(R.color.graph_label_c))));
					data.add(new TitleValueColorEntity("D", countD, Color.parseColor(_context.getString(R.color.graph_label_d))));
					data.add(new TitleValueColorEntity("E", countE, Color.parseColor(_context.getString(R.color.graph_label_e))));
					
					graph.setInitFlag(false);
				} else {
					data.add(new TitleValueColorEntity("A", (float)1, Color.parseColor(_context.getString(R.color.graph_label_a))));
					data.add(new TitleValueColorEntity("B", (float)1, Color.parseColor(_context.getString(R.color.graph_label_b))));
					data.add(new TitleValueColorEntity("C", (float)1, Color.parseColor(_context.getString(R.color.graph_label_c))));
					data.add(new TitleValueColorEntity("D", (float)1, Color.parseColor(_context.getString(R.color.graph_label_d))));
					data.add(new TitleValueColorEntity("E", (float)1, Color.parseColor(_context.getString(R.color.graph_label_e))));
					
					graph.setInitFlag(true);
				}
				graph.setData(data);
				// Requests a redraw so the replaced data is drawn.
				graph.invalidate();
			}
		});
	}
	public View getView(){
		return _view;
	}
}
