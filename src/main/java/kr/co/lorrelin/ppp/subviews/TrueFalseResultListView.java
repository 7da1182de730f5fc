/*
 * Shows student answers as rows of username and answer, filtered to all, only true or only false
 * answers. refreshView copies incoming answers into arrayList on the UI thread and then calls
 * refreshByType. refreshByType rebuilds arrayListForType from arrayList, drops rows that don't
 * match resultType, recolours the three buttons and notifies the adapter. The adapter reads only
 * arrayListForType, while arrayList keeps the full set so a filter change can restore hidden rows.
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

/**
 * Row list of username and answer (shown as the true/false label), filtered by three buttons:
 * all, true or false.
 */
public class TrueFalseResultListView {
	/**
	 * Filter codes are only compared for equality in refreshByType; any value other than
	 * RESULT_TRUE or RESULT_FALSE shows every row.
	 */
	private static final int RESULT_ALL = 1;
	private static final int RESULT_TRUE = 2;
	private static final int RESULT_FALSE = 3;

	private Context _context = null;
	private View _view = null;
	private ListView listview = null;
	private ListAdapter adapter = null;
	private Button btnAnswerAll;
	private Button btnAnswerTrue;
	private Button btnAnswerFalse;
	private int resultType = RESULT_ALL;
	/**
	 * arrayList holds the full answers from the last refreshView; arrayListForType is the filtered
	 * copy the rows display, rebuilt on every refreshByType.
	 */
	private ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String,Object>> arrayListForType = new ArrayList<HashMap<String,Object>>();

	public TrueFalseResultListView(Context context){
		_context = context;
		_view = View.inflate(context, R.layout.view_true_false_list, null);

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
				resultType = RESULT_ALL;
				refreshByType();
			}
		});

		btnAnswerTrue = (Button)_view.findViewById(R.id.btnAnswerTrue);
		btnAnswerTrue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resultType = RESULT_TRUE;
				refreshByType();
			}
		});

		btnAnswerFalse = (Button)_view.findViewById(R.id.btnAnswerFalse);
		btnAnswerFalse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resultType = RESULT_FALSE;
				refreshByType();
			}
		});
	}

	/**
	 * Both lists are replaced with the new answers on the UI thread, and the current filter is
	 * applied again to them.
	 */
	public void refreshView(final ArrayList<HashMap<String,Object>> arrayAnswer) {
		// The lock is held only while posting; the copy runs later inside run, where refreshByType
		// takes the lock itself. addAll copies the entries' references, so the caller can reuse
		// its list without changing the rows, but not change the maps themselves.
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
	 * Called from the filter buttons. Every button is reset to unselected, then the chosen one is
	 * highlighted. The shown list restarts from the full set before filtering.
	 */
	public void refreshByType(){
		synchronized (this) {
			arrayListForType.clear();
			arrayListForType.addAll(arrayList);

			btnAnswerAll.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerTrue.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerFalse.setBackgroundColor(Color.parseColor(_context.getString(R.color.white)));
			btnAnswerAll.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerTrue.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));
			btnAnswerFalse.setTextColor(Color.parseColor(_context.getString(R.color.resule_end_btn_text)));

			// Example: RESULT_TRUE picks btnAnswerTrue with kept "true"; RESULT_ALL leaves the All
			// button selected and kept null, so no row is removed.
			Button selected = btnAnswerAll;
			String kept = null;
			if (resultType == RESULT_TRUE) {
				selected = btnAnswerTrue;
				kept = "true";
			} else if (resultType == RESULT_FALSE) {
				selected = btnAnswerFalse;
				kept = "false";
			}
			selected.setBackgroundColor(Color.parseColor(_context.getString(R.color.green)));
			selected.setTextColor(Color.parseColor(_context.getString(R.color.white)));

			if (kept != null) {
				// Rows are removed through the iterator, since removing from the list during the
				// loop would throw ConcurrentModificationException. String.valueOf turns a missing
				// answer into "null", so such a row is dropped under either filter but shown under
				// all.
				for (Iterator<HashMap<String, Object>> iterator = arrayListForType.iterator(); iterator.hasNext(); ) {
					HashMap<String, Object> entry = iterator.next();
					if (!kept.equalsIgnoreCase(String.valueOf(entry.get("answer"))))
						iterator.remove();
				}
			}
			// Called after filtering so the ListView asks getCount again and sees the final size.
			adapter.notifyDataSetChanged();
		}
	}

	public View getView(){
		return _view;
	}

	/**
	 * getCount and getView read arrayListForType directly, so notifyDataSetChanged is enough after
	 * that list changes.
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
			View v = convertView;
			// A reused row keeps its old texts, so both are set again below on every call.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.multiple_row, null);
			}

			TextView txtUsername = (TextView)v.findViewById(R.id.txtUsername);
			TextView txtAnswer = (TextView)v.findViewById(R.id.txtAnswer);

			// The empty-string concatenation shows a missing username as "null" rather than
			// throwing.
			txtUsername.setText("" + arrayListForType.get(position).get("username"));
			// The answer is shown by its label; anything else as it came.
			String answer = String.valueOf(arrayListForType.get(position).get("answer"));
			if (answer.equalsIgnoreCase("true"))
				txtAnswer.setText(R.string.input_true);
			else if (answer.equalsIgnoreCase("false"))
				txtAnswer.setText(R.string.input_false);
			else
				txtAnswer.setText(answer);
			return v;
		}
	}
}
