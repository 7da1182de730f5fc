/*
 * Draws a four-bar chart of how many answers fall on each choice, inside a layout inflated once in
 * the constructor and returned by getView. refreshView counts the answers into countA to countD on
 * the calling thread. It then posts a task to the UI thread that scales each count against
 * barHeight and passes the result to drawAChart through drawDChart. Each draw method sizes its bar
 * and pushes it down by a top margin, so bars of different heights share a bottom line, and it
 * moves the count label to the bar's top. The Context passed in must be an Activity, because
 * refreshView casts it to post work.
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

public class MultiChoiceResultBarGraphView {
    private Context _context = null;
    private View _view = null;
    public LinearLayout linearChart = null;
    public LinearLayout chartItem = null;

    /**
     * Counts from the latest refreshView; the posted UI task reads them when it runs, not when it
     * is posted.
     */
    private int countA = 0;
    private int countB = 0;
    private int countC = 0;
    private int countD = 0;

    /**
     * Full-scale bar height and fixed bar width in pixels, read from dimension resources and
     * truncated to int; a choice picked by every answer gets a bar exactly barHeight tall.
     */
    private int barHeight = 0;
    private int barWidth = 0;
    private TextView aTextView;
    private View aBarView;
    private TextView bTextView;
    private View bBarView;
    private TextView cTextView;
    private View cBarView;
    private TextView dTextView;
    private View dBarView;

    private TextView aBottomTextView;
    private TextView bBottomTextView;
    private TextView cBottomTextView;
    private TextView dBottomTextView;

    /**
     * answerType 2 relabels the four bottom captions 1 to 4; any other value leaves the captions
     * the layout already holds, and the bottom TextView fields stay null.
     */
    public MultiChoiceResultBarGraphView(Context context, int answerType){
        _context = context;
        _view = View.inflate(context, R.layout.multichoice_result_bar_graph_view, null);

        linearChart = (LinearLayout)_view.findViewById(R.id.linearChart);
        chartItem = (LinearLayout)_view.findViewById(R.id.dynamicArea);

        barWidth = (int) _view.getResources().getDimension(R.dimen.result_bar_marginBarWidth);
        barHeight= (int) _view.getResources().getDimension(R.dimen.result_bar_marginBarHeight);

        aTextView = (TextView)_view.findViewById(R.id.text1);
        aTextView.setGravity(Gravity.CENTER);
        aBarView = _view.findViewById(R.id.viewA);
        aBarView.setBackgroundColor(Color.parseColor("#d9626b"));
        bTextView = (TextView)_view.findViewById(R.id.text2);
        bTextView.setGravity(Gravity.CENTER);
        bBarView = _view.findViewById(R.id.viewB);
        bBarView.setBackgroundColor(Color.parseColor("#ff9659"));
        cTextView = (TextView)_view.findViewById(R.id.text3);
        cTextView.setGravity(Gravity.CENTER);
        cBarView = _view.findViewById(R.id.viewC);
        cBarView.setBackgroundColor(Color.parseColor("#ffcc33"));
        dTextView = (TextView)_view.findViewById(R.id.text4);
        dTextView.setGravity(Gravity.CENTER);
        dBarView = _view.findViewById(R.id.viewD);
        dBarView.setBackgroundColor(Color.parseColor("#47ccab"));
        
        System.out.println("Answer Type = "+answerType);

        if(answerType==2){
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
     * Sizes the A bar to barWidth by height and sets its top margin to barHeight minus height,
     * clamped at zero, so its bottom lands at barHeight. With barHeight 300 and height 120 the
     * margin is 180; a height of 350 gives margin 0 and the bar reaches past barHeight.
     */
    public void drawAChart(int height) {
        aBarView.setLayoutParams(new LayoutParams(barWidth, height));
        LayoutParams barParams = (LayoutParams)aBarView.getLayoutParams();
        if((barHeight - height) < 0){
            height = 0;
        }else{
            height = barHeight - height;
        }
        // Only the A bar uses result_bar_marginX as its left margin; B, C and D use
        // result_bar_marginBarGap.
        int x_position = (int)_view.getResources().getDimension(R.dimen.result_bar_marginX);
        barParams.setMargins(x_position, height, 0, 0);
        aBarView.setLayoutParams(barParams);
        // The label takes the same left offset and top margin as the bar, so it sits at the bar's
        // top edge.
        aTextView.setX(x_position);
        aTextView.setY(height);
    }

    /**
     * Same steps as drawAChart for the B bar, except the left margin comes from
     * result_bar_marginBarGap.
     */
    public void drawBChart(int height) {
        bBarView.setLayoutParams(new LayoutParams(barWidth, height));
        LayoutParams barParams = (LayoutParams)bBarView.getLayoutParams();
        if((barHeight - height) < 0){
            height = 0;
        }else{
            height = barHeight - height;
        }
        int x_position = (int)_view.getResources().getDimension(R.dimen.result_bar_marginBarGap);
        barParams.setMargins(x_position, height, 0, 0);
        bBarView.setLayoutParams(barParams);
        bTextView.setX(x_position);
        bTextView.setY(height);
    }

    /**
     * Same steps as drawBChart, applied to the C bar and label.
     */
    public void drawCChart(int height) {
        cBarView.setLayoutParams(new LayoutParams(barWidth, height));
        LayoutParams barParams = (LayoutParams)cBarView.getLayoutParams();
        if((barHeight - height) < 0){
            height = 0;
        }else{
            height = barHeight - height;
        }
        int x_position = (int)_view.getResources().getDimension(R.dimen.result_bar_marginBarGap);
        barParams.setMargins(x_position, height, 0, 0);
        cBarView.setLayoutParams(barParams);
        cTextView.setX(x_position);
        cTextView.setY(height);
    }

    /**
     * Same steps as drawBChart, applied to the D bar and label.
     */
    public void drawDChart(int height) {
        dBarView.setLayoutParams(new LayoutParams(barWidth, height));
        LayoutParams barParams = (LayoutParams)dBarView.getLayoutParams();
        if((barHeight - height) < 0){
            height = 0;
        }else{
            height = barHeight - height;
        }
        int x_position = (int)_view.getResources().getDimension(R.dimen.result_bar_marginBarGap);
        barParams.setMargins(x_position, height, 0, 0);
        dBarView.setLayoutParams(barParams);
        dTextView.setX(x_position);
        dTextView.setY(height);
    }

    /**
     * Every entry must hold a non-null "answer" value, since equals is called on it.
     */
    public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
        countA = 0;
        countB = 0;
        countC = 0;
        countD = 0;

        // "a" and "1" both count for A, "b" and "2" for B, and so on; any other value goes to no
        // bar but still adds to the total used below.
        for(HashMap<String,Object> entry : arrayAnswer){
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
                // With an empty list nothing is redrawn, so the bars and labels keep what the
                // previous call drew.
                if( arrayAnswer.size() > 0){
                    int totalCount = arrayAnswer.size();
                    // Each height is the choice's share of barHeight, rounded down: with barHeight
                    // 300, 7 answers and countA 2, aHeight is 600 / 7 = 85. No count exceeds the
                    // total, so no height from here exceeds barHeight.
                    int aHeight = (barHeight*countA)/totalCount;
                    int bHeight = (barHeight*countB)/totalCount;
                    int cHeight = (barHeight*countC)/totalCount;
                    int dHeight = (barHeight*countD)/totalCount;

                    aTextView.setText(String.valueOf(countA));
                    bTextView.setText(String.valueOf(countB));
                    cTextView.setText(String.valueOf(countC));
                    dTextView.setText(String.valueOf(countD));

                    drawAChart(aHeight);
                    drawBChart(bHeight);
                    drawCChart(cHeight);
                    drawDChart(dHeight);
                }
            }
        });
    }

    public View getView(){
        return _view;
    }
}
