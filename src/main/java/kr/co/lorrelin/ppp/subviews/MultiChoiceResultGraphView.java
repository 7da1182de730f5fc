/*
 * Shows the share of answers per choice as a four-slice pie chart held in the inflated layout
 * returned by getView. The constructor gives every slice a value of 1, so the chart shows four
 * equal parts before any answers arrive. refreshView counts answers on the calling thread, then on
 * the UI thread either hands the real counts to the chart with setInitFlag(false) or, for an empty
 * list, puts back the four equal slices with setInitFlag(true). The Context must be an Activity
 * because refreshView casts it.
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

public class MultiChoiceResultGraphView {
    private Context _context = null;
    private View _view = null;
    private PieChart graph = null;

    private int countA = 0;
    private int countB = 0;
    private int countC = 0;
    private int countD = 0;
    
    private TextView aBottomTextView;
    private TextView bBottomTextView;
    private TextView cBottomTextView;
    private TextView dBottomTextView;    

    public MultiChoiceResultGraphView(Context context, int answerType){
        _context = context;
        _view = View.inflate(context, R.layout.multichoice_result_graph_view, null);

        graph = (PieChart)_view.findViewById(R.id.graph);
        List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
        data.add(new TitleValueColorEntity("A", 1, Color.parseColor(_context.getString(R.color.graph_label_a))));
        data.add(new TitleValueColorEntity("B", 1, Color.parseColor(_context.getString(R.color.graph_label_b))));
        data.add(new TitleValueColorEntity("C", 1, Color.parseColor(_context.getString(R.color.graph_label_c))));
        data.add(new TitleValueColorEntity("D", 1, Color.parseColor(_context.getString(R.color.graph_label_d))));
        graph.setData(data);
        
        
        // answerType 2 relabels the bottom captions 1 to 4; any other value leaves the layout's
        // captions as they are.
        if(answerType == 2){
        	aBottomTextView = (TextView)_view.findViewById(R.id.textView1);
        	bBottomTextView = (TextView)_view.findViewById(R.id.textView2);
        	cBottomTextView = (TextView)_view.findViewById(R.id.textView3);
        	dBottomTextView = (TextView)_view.findViewById(R.id.textView4);
        	
        	aBottomTextView.setText("1");
        	bBottomTextView.setText("2");
        	cBottomTextView.setText("3");
        	dBottomTextView.setText("4");              	
        }
    }

    /**
     * Every entry needs a non-null "answer" value since equals is called on it; "a" or "1" counts
     * for A, "b" or "2" for B, and so on, and any other value is not counted.
     */
    public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
        countA = 0;
        countB = 0;
        countC = 0;
        countD = 0;

        for(HashMap<String,Object> entry : arrayAnswer){
            // For answers a, 1, c and x the counts come to A 2, B 0, C 1, D 0.
            if(entry.get("answer").equals("a"))
                countA++;
            else if(entry.get("answer").equals("b"))
                countB++;
            else if(entry.get("answer").equals("c"))
                countC++;
            else if(entry.get("answer").equals("d"))
                countD++;
            else if(entry.get("answer").equals("1"))
                countA++;
            else if(entry.get("answer").equals("2"))
                countB++;
            else if(entry.get("answer").equals("3"))
                countC++;
            else if(entry.get("answer").equals("4"))
                countD++;
        }

        ((Activity) _context).runOnUiThread(new Runnable() {
            public void run() {
                // A fresh list is built on each run and passed to setData, and invalidate then
                // asks the chart to redraw.
                List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
                // A non-empty list whose answers all fall outside the eight known values still
                // takes this branch, so all four slices get value 0 with the flag false.
                if( arrayAnswer.size() > 0){
                    data.add(new TitleValueColorEntity("A", countA, Color.parseColor(_context.getString(R.color.graph_label_a))));
                    data.add(new TitleValueColorEntity("B", countB, Color.parseColor(_context.getString(R.color.graph_label_b))));
                    data.add(new TitleValueColorEntity("C", countC, Color.parseColor(_context.getString(R.color.graph_label_c))));
                    data.add(new TitleValueColorEntity("D", countD, Color.parseColor(_context.getString(R.color.graph_label_d))));
                    graph.setInitFlag(false);
                } else {
                    data.add(new TitleValueColorEntity("A", 1, Color.parseColor(_context.getString(R.color.graph_label_a))));
                    data.add(new TitleValueColorEntity("B", 1, Color.parseColor(_context.getString(R.color.graph_label_b))));
                    data.add(new TitleValueColorEntity("C", 1, Color.parseColor(_context.getString(R.color.graph_label_c))));
                    data.add(new TitleValueColorEntity("D", 1, Color.parseColor(_context.getString(R.color.graph_label_d))));
                    graph.setInitFlag(true);
                }
                graph.setData(data);
                graph.invalidate();
            }
        });
    }

    public View getView(){
        return _view;
    }
}
