/*
 * Lists each answer's username and upper-cased answer under six filter buttons, All and A to E.
 * refreshView copies the incoming answers into arrayList on the UI thread. refreshByType then
 * rebuilds arrayListForType from arrayList, keeps only the rows matching the selected button and
 * notifies the adapter. The adapter reads arrayListForType directly, so the list shows whatever
 * the last refreshByType pass left there. Button clicks change resultType and run the same pass,
 * and the chosen filter carries over to later refreshView calls.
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

public class MultiChoiceFiveResultListView {
	private Context _context = null;
	private View _view = null;
	private ListView listview = null;
	/**
	 * Its rows come from arrayListForType rather than from ArrayAdapter's own item list, which is
	 * never given any items.
	 */
	private ListAdapter adapter = null;
	
	/**
	 * resultType holds the selected filter button and starts at RESULT_ALL.
	 */
	private static final int RESULT_ALL = 1;
	private static final int RESULT_A = 2;
	private static final int RESULT_B = 3;
	private static final int RESULT_C = 4;
	private static final int RESULT_D = 5;
	private static final int RESULT_E = 6;
	private int resultType = RESULT_ALL;
	private int answerType = 0;
	
	/**
	 * arrayList holds every answer from the last refreshView. arrayListForType is the filtered
	 * copy the adapter shows, cleared and refilled from arrayList on every refreshByType.
	 */
	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> arrayListForType = new ArrayList<HashMap<String, Object>>();
	/**
	 * Kept as fields so refreshByType can recolour all six buttons on every pass.
	 */
	private Button btnAnswerAll;
	private Button btnAnswerA;
	private Button btnAnswerB;
	private Button btnAnswerC;
	private Button btnAnswerD;
	private Button btnAnswerE;
	
	public MultiChoiceFiveResultListView(Context context, final int answersType){
		_context = context;
		_view = View.inflate(context, R.layout.multichoice_five_result_list_view, null);
		listview = (ListView) _view.findViewById(R.id.listview);
		
		arrayList.clear();
		arrayListForType.clear();

		adapter = new ListAdapter(_context);
		listview.setDivider(null);
		listview.setAdapter(adapter);
		
		btnAnswerAll = (Button) _view.findViewById(R.id.btnAll);
		// All starts highlighted so the buttons match the starting resultType.
		btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
		btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.white)));
		
		// Each button sets resultType and reruns refreshByType, which also moves the green
		// highlight onto the pressed button.
		btnAnswerAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_ALL;
				refreshByType();
			}
		});
		btnAnswerA = (Button) _view.findViewById(R.id.btnAnswerA);
		btnAnswerA.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_A;
				refreshByType();
			}
		});
		btnAnswerB = (Button) _view.findViewById(R.id.btnAnswerB);
		btnAnswerB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_B;
				refreshByType();
			}
		});
		btnAnswerC = (Button) _view.findViewById(R.id.btnAnswerC);
		btnAnswerC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_C;
				refreshByType();
			}
		});
		btnAnswerD = (Button) _view.findViewById(R.id.btnAnswerD);
		btnAnswerD.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_D;
				refreshByType();
			}
		});
		btnAnswerE = (Button) _view.findViewById(R.id.btnAnswerE);
		btnAnswerE.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultType = RESULT_E;
				refreshByType();
			}
		});
		
		// With answersType 2 the buttons read 1 to 5. answerType also decides filtering: 1 matches
		// letter answers, and any other value matches digit answers.
		if(answersType == 2){
			btnAnswerA.setText("1");
			btnAnswerB.setText("2");
			btnAnswerC.setText("3");
			btnAnswerD.setText("4");
			btnAnswerE.setText("5");
		}
		// The click listeners read this field when a button is pressed, not when they are set up.
		answerType = answersType;
		
	}
	
	/**
	 * The lock covers only posting the Runnable. The list updates run later on the UI thread.
	 * arrayList gets the full set, and refreshByType filters it by the highlighted button.
	 */
	public void refreshView(final ArrayList<HashMap<String, Object>> arrayAnswer){
		synchronized (this) {
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing before addAll replaces the previous set, so repeated calls do not
					// pile up rows.
					arrayList.clear();
					arrayList.addAll(arrayAnswer);
					refreshByType();
				}
			});
		}
	}
	
	/**
	 * Called from a button click and from the Runnable posted by refreshView, both on the UI
	 * thread. Every button first goes back to white with the normal text colour. Then only the
	 * selected button turns green with white text.
	 */
	public void refreshByType(){
		synchronized (this) {
			arrayListForType.clear();
			arrayListForType.addAll(arrayList);
			btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerA.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerB.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerC.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerD.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerE.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			
			btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerA.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerB.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerC.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerD.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerE.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			
			// All keeps the full copy with no filtering.
			if(resultType == RESULT_ALL){
				btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				adapter.notifyDataSetChanged();
			} else if(resultType == RESULT_A){
				btnAnswerA.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerA.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				
				// Entries are removed through the iterator. Removing them from the list inside the
				// loop would throw ConcurrentModificationException. With answerType 1 only "a"
				// stays; otherwise only "1" stays. A row with no "answer" entry throws a
				// NullPointerException.
				for (final Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext();) {
					HashMap<String, Object> map = iterator.next();
					if(answerType == 1){
						if(!map.get("answer").equals("a")){
							iterator.remove();
						}
					} else {
						if(!map.get("answer").equals("1")){
							iterator.remove();
						}
					}
				}
				
				// Notifying makes the ListView query getCount and getView again, so it draws the
				// filtered rows.
				adapter.notifyDataSetChanged();
			} else if(resultType == RESULT_B){
				btnAnswerB.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerB.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				
				// Filters the same way as the A branch, keeping "b" for answerType 1 and "2"
				// otherwise. For answers "a", "b", "2", answerType 1 leaves only the "b" row, and
				// answerType 2 leaves only the "2" row.
				for (final Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext();) {
					HashMap<String, Object> map = iterator.next();
					if(answerType == 1){
						if(!map.get("answer").equals("b")){
							iterator.remove();
						}
					} else {
						if(!map.get("answer").equals("2")){
							iterator.remove();
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			} else if(resultType == RESULT_C){
				btnAnswerC.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerC.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				
				// Keeps "c" when answerType is 1, otherwise "3".
				for (final Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext();) {
					HashMap<String, Object> map = iterator.next();
					if(answerType == 1){
						if(!map.get("answer").equals("c")){
							iterator.remove();
						}
					} else {
						if(!map.get("answer").equals("3")){
							iterator.remove();
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			} else if(resultType == RESULT_D){
				btnAnswerD.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerD.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				
				// Keeps "d" when answerType is 1, otherwise "4".
				for (final Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext();) {
					HashMap<String, Object> map = iterator.next();
					if(answerType == 1){
						if(!map.get("answer").equals("d")){
							iterator.remove();
						}
					} else {
						if(!map.get("answer").equals("4")){
							iterator.remove();
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			} else if(resultType == RESULT_E){
				btnAnswerE.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
				btnAnswerE.setTextColor(Color.parseColor(_context.getString(R.color.white)));
				
				// Keeps "e" when answerType is 1, otherwise "5".
				for (final Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext();) {
					HashMap<String, Object> map = iterator.next();
					if(answerType == 1){
						if(!map.get("answer").equals("e")){
							iterator.remove();
						}
					} else {
						if(!map.get("answer").equals("5")){
							iterator.remove();
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public View getView(){
		return _view;
	}
	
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
            // A recycled row view is reused, and only a missing one is inflated from multiple_row.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.multiple_row, null);
            }

            TextView txtUsername = (TextView) v.findViewById(R.id.txtUsername);
    		TextView txtAnswer = (TextView) v.findViewById(R.id.txtAnswer);
    		
    		// String concatenation turns a missing username into the text "null" instead of
    		// throwing. A missing answer throws at toString. Upper-casing shows "a" as "A" and
    		// leaves digits unchanged.
    		txtUsername.setText(""+arrayListForType.get(position).get("username"));
    		txtAnswer.setText(""+arrayListForType.get(position).get("answer").toString().toUpperCase());
    		
    		return v;
        }
    }
}
