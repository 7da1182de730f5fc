/*
 * Lists each respondent's username and answer, with five buttons that filter the list to all
 * answers or to one choice. refreshView posts a UI-thread task that replaces arrayList with the
 * new answers and calls refreshByType. Each button's click listener sets resultType and calls
 * refreshByType too, which copies arrayList into arrayListForType, drops entries not matching the
 * selected choice, recolors the buttons and notifies the adapter. The inner ListAdapter reads only
 * arrayListForType, so that list must change on the UI thread before notifyDataSetChanged. The
 * Context must be an Activity because refreshView casts it.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.lorrelin.pingpong.R;

public class MultiChoiceResultListView {
    /**
     * Values for resultType, naming which button is highlighted and which choice refreshByType
     * keeps; RESULT_ALL applies no filter.
     */
    private static final int RESULT_ALL = 1;
    private static final int RESULT_A = 2;
    private static final int RESULT_B = 3;
    private static final int RESULT_C = 4;
    private static final int RESULT_D = 5;

    private Context _context = null;
    private View _view = null;
    private ListView listview = null;
    private ListAdapter adapter = null;
    private Button btnAnswerAll;
    private Button btnAnswerA;
    private Button btnAnswerB;
    private Button btnAnswerC;
    private Button btnAnswerD;
    private int resultType = RESULT_ALL;
    /**
     * Set from the constructor argument; 1 makes the choice filters match the letters a to d, and
     * any other value, including this default 0, makes them match the digits 1 to 4.
     */
    private int answerType = 0;
    /**
     * arrayList holds the latest full answer set; arrayListForType is the filtered copy the
     * adapter shows, rebuilt from arrayList on each refreshByType.
     */
    private ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String,Object>>();
    private ArrayList<HashMap<String,Object>> arrayListForType = new ArrayList<HashMap<String,Object>>();

    /**
     * answersType 2 also relabels the A to D buttons 1 to 4; other values keep the layout's
     * labels.
     */
    public MultiChoiceResultListView(Context context, int answersType){
        _context = context;
        _view = View.inflate(context, R.layout.multichoice_result_list_view, null);

        listview = (ListView)_view.findViewById(R.id.listview);
        arrayList.clear();
        arrayListForType.clear();
        adapter = new ListAdapter(_context);
        listview.setDivider(null);
        listview.setAdapter(adapter);

        // "All" starts highlighted to match the default resultType.
        btnAnswerAll = (Button)_view.findViewById(R.id.btnAll);
        btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
        btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.white)));
        btnAnswerAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each listener only records the choice; refreshByType does the filtering and
                // recoloring.
                resultType = RESULT_ALL;
                refreshByType();
            }
        });

        btnAnswerA = (Button)_view.findViewById(R.id.btnAnswerA);
        btnAnswerA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultType = RESULT_A;
                refreshByType();
            }
        });

        btnAnswerB = (Button)_view.findViewById(R.id.btnAnswerB);
        btnAnswerB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultType = RESULT_B;
                refreshByType();
            }
        });

        btnAnswerC = (Button)_view.findViewById(R.id.btnAnswerC);
        btnAnswerC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultType = RESULT_C;
                refreshByType();
            }
        });

        btnAnswerD = (Button)_view.findViewById(R.id.btnAnswerD);
        btnAnswerD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultType = RESULT_D;
                refreshByType();
            }
        });

        if(answersType == 2){
            btnAnswerA.setText("1");
            btnAnswerB.setText("2");
            btnAnswerC.setText("3");
            btnAnswerD.setText("4");
        }

        // Stored after the listeners are attached; they read answerType only when clicked, so this
        // order is enough.
        answerType = answersType;
    }

    /**
     * The lock is held only while posting. The list copies run later on the UI thread, the same
     * thread the adapter reads from. arrayList is replaced with the new answers, and
     * refreshByType filters them by the highlighted button.
     */
    public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
        synchronized (this) {
            ((Activity) _context).runOnUiThread(new Runnable() {
                public void run() {
                    arrayList.clear();
                    arrayList.addAll(arrayAnswer);
                    refreshByType();
                }
            });
        }
    }

    /**
     * Rebuilds the shown list from arrayList each time rather than filtering arrayListForType in
     * place, so switching from one choice to another never loses entries an earlier filter
     * removed.
     */
    public void refreshByType(){
        synchronized (this) {
            arrayListForType.clear();
            arrayListForType.addAll(arrayList);

            // Every button is reset to white with the normal text color first, so only the
            // selected one ends up green with white text.
            btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
            btnAnswerA.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
            btnAnswerB.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
            btnAnswerC.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
            btnAnswerD.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
            btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
            btnAnswerA.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
            btnAnswerB.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
            btnAnswerC.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
            btnAnswerD.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));

            if (resultType == RESULT_ALL) {
                btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
                btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.white)));
                // RESULT_ALL shows the full copy with no entries removed.
                adapter.notifyDataSetChanged();
            } else if (resultType == RESULT_A) {
                btnAnswerA.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
                btnAnswerA.setTextColor(Color.parseColor(_context.getString(R.color.white)));
                // Removal goes through the iterator, since removing from the list inside a
                // for-each loop would throw ConcurrentModificationException; each entry needs a
                // non-null "answer". With answerType 1 and answers a, 1 and b, only the "a" entry
                // stays.
                for (Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext(); ) {
                    HashMap<String, Object> entry = iterator.next();
                    // The match is exact, so a list mixing letters and digits shows only the kind
                    // selected by answerType.
                    if (answerType == 1) {
                        if (!entry.get("answer").equals("a"))
                            iterator.remove();
                    } else {
                        if (!entry.get("answer").equals("1"))
                            iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (resultType == RESULT_B) {
                // Same filtering as the A branch, keeping "b" when answerType is 1 and "2"
                // otherwise; the C and D branches follow the same pattern with their own letter
                // and digit.
                btnAnswerB.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
                btnAnswerB.setTextColor(Color.parseColor(_context.getString(R.color.white)));
                for (Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext(); ) {
                    HashMap<String, Object> entry = iterator.next();
                    if (answerType == 1) {
                        if (!entry.get("answer").equals("b"))
                            iterator.remove();
                    } else {
                        if (!entry.get("answer").equals("2"))
                            iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (resultType == RESULT_C) {
                btnAnswerC.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
                btnAnswerC.setTextColor(Color.parseColor(_context.getString(R.color.white)));
                for (Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext(); ) {
                    HashMap<String, Object> entry = iterator.next();
                    if (answerType == 1) {
                        if (!entry.get("answer").equals("c"))
                            iterator.remove();
                    } else {
                        if (!entry.get("answer").equals("3"))
                            iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (resultType == RESULT_D) {
                btnAnswerD.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
                btnAnswerD.setTextColor(Color.parseColor(_context.getString(R.color.white)));
                for (Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext(); ) {
                    HashMap<String, Object> entry = iterator.next();
                    if (answerType == 1) {
                        if (!entry.get("answer").equals("d"))
                            iterator.remove();
                    } else {
                        if (!entry.get("answer").equals("4"))
                            iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    public View getView(){
        return _view;
    }

    /**
     * Built with no items and resource 0; getCount and getView are overridden to read
     * arrayListForType, so the adapter's own item list plays no part in what the ListView shows.
     */
    private class ListAdapter extends ArrayAdapter<String> {

        public ListAdapter(Context context) {
            super(context, 0);
        }
        @Override
        public int getCount() {
            return arrayListForType.size();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and both its text fields are overwritten below, so no
            // old values carry over.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.multiple_row, null);
            }

            TextView txtUsername = (TextView)v.findViewById(R.id.txtUsername);
            TextView txtAnswer = (TextView)v.findViewById(R.id.txtAnswer);

            // Prefixing "" turns a missing username into the text "null"; the answer goes through
            // toString and upper-casing, so "b" shows as "B" and digits stay as they are, and it
            // must not be null.
            txtUsername.setText("" + arrayListForType.get(position).get("username"));
            txtAnswer.setText("" + arrayListForType.get(position).get("answer").toString().toUpperCase());
            return v;
        }
    }
}
