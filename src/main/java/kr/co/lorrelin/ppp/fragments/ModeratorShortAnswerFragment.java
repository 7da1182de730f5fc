/*
 * Runs the moderator screen for a short-answer activity: it collects incoming answers into one
 * shared list, shows them in a grid and shows their count. Answers arrive through refreshView,
 * which parses JSON on the UI thread, appends to arrayList and notifies the adapter, then
 * setResponseText updates the count. GridAdapter reads the same list directly and renders it in
 * one of two modes, which toggleResultView switches. The buttons broadcast a cancel through
 * DWHandler, resend the question using the stored questionSeq, or export the list to Evernote
 * after a login check. Tapping a cell opens a detail overlay that disables the action buttons
 * until it is closed.
 */
package kr.co.lorrelin.ppp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorShortAnswerFragment extends Fragment {

	/**
	 * RESULT_LIST_ANSWER and RESULT_LIST_ANSWER_NAME are the two grid display modes; SHORT_ANSWER
	 * is the result kind handed to evernote.setResultArray.
	 */
	private final static int RESULT_LIST_ANSWER = 1;
	private final static int RESULT_LIST_ANSWER_NAME = 2;
	private final static int SHORT_ANSWER = 3;
		
	private TextView txtResponse;	
	private Button btnEndResponse;
	private Button btnExport;
	private Button btnResend;

	private RelativeLayout layoutHide;
	private RelativeLayout layoutDetail;
	private TextView txtDetailUserName;
	private TextView txtDetailAnswer;
	private Button btnCloseDetail;
	private Context _context = null;
	private View _view = null;
	
	private GridView gridResultView = null;
	private GridAdapter gridAdapter = null;
	private int currentResultViewIndex = RESULT_LIST_ANSWER;
	/**
	 * Shared by the adapter, the count text and the export; each entry holds the keys "answer" and
	 * "username".
	 */
	private ArrayList<HashMap<String,Object>> arrayList =
			new ArrayList<HashMap<String,Object>>();
	private Button btnToggle;
	
	private View backgroundView = null;
	EvernoteHandler evernote = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		_context = getActivity();
		View v = inflater.inflate(R.layout.moderator_shortanswer_fragment, container, false);
		_view = v;
		
		// Starts each inflated view with an empty grid and a count of zero.
		arrayList.clear();

		gridAdapter = new GridAdapter(_context);
		txtResponse = (TextView) _view.findViewById(R.id.txtResponse);
		btnEndResponse = (Button) _view.findViewById(R.id.btnEndResponse);
		btnExport = (Button) _view.findViewById(R.id.btnExport);
		btnResend = (Button) _view.findViewById(R.id.btnResend);
		
		layoutHide = (RelativeLayout) _view.findViewById(R.id.layoutHide);
		layoutHide.setVisibility(View.INVISIBLE);
		
		layoutDetail = (RelativeLayout) _view.findViewById(R.id.layoutDetail);
		layoutDetail.setVisibility(View.INVISIBLE);
		
		txtDetailUserName = (TextView) _view.findViewById(R.id.detailUserName);
		txtDetailAnswer = (TextView) _view.findViewById(R.id.detailAnswer);
		
		evernote =  EvernoteHandler.getInstance(_context);
		gridResultView = (GridView) _view.findViewById(R.id.gridview);
		
		backgroundView = _view.findViewById(R.id.backgroundView);
		backgroundView.setVisibility(View.INVISIBLE);
		
		btnCloseDetail = (Button) _view.findViewById(R.id.btnCloseDetail);
		btnCloseDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-enables the four buttons that a grid cell disables when it opens the detail
				// overlay.
				layoutDetail.setVisibility(View.INVISIBLE);
				backgroundView.setVisibility(View.INVISIBLE);
				
				
				btnEndResponse.setEnabled(true);
				btnExport.setEnabled(true);
				btnResend.setEnabled(true);
				btnToggle.setEnabled(true);
			}
		});
		
		btnEndResponse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Broadcasts the cancel with an empty payload, then disables End Response and
				// Resend so neither can be sent again; Export and Toggle stay usable.
				DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
				btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
				btnEndResponse.setEnabled(false);
				btnResend.setEnabled(false);
			}

		});

		btnExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When not logged in, the dialog can only start the login; the export does not
				// continue afterwards, so the user taps Export again.
				if (!evernote.isLogin()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setMessage(R.string.teacher_need_evernote_login);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							evernote.requestLogin();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which){}
					});
					builder.create().show();

				}
				else {
					exportData();
				}
			}

		});
		
		btnToggle = (Button) _view.findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleResultView();
			}
		});
		
		btnResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// questionSeq holds whatever sendQuestion last stored, or 0 if it was never
				// called.
				sendQuestion(questionSeq);
				Toast.makeText(_context, R.string.question_resend, 
						Toast.LENGTH_SHORT).show();
			}
		});
		return _view;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btnEndResponse.setEnabled(true);

		// The adapter is attached here, after onCreateView has created both the grid and the
		// adapter.
		gridResultView.setAdapter(gridAdapter);
		setResponseText();
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "short_answer");
		// Starts a timed event; onDestroy ends it with the same name and parameter.
		FlurryAgent.logEvent("moderator_in_activity", param, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "short_answer");
		FlurryAgent.endTimedEvent("moderator_in_activity", param);
	}


	/**
	 * Posts to the UI thread so callers on other threads can use it; while _context is still null,
	 * the NullPointerException is caught and the refresh is skipped.
	 */
	public void setResponseText() {
		try {
			((Activity) _context).runOnUiThread(new Runnable() {
				public void run() {
					txtResponse.setText(String.valueOf(arrayList.size()));
				}
			});
		} catch (NullPointerException e) {
			Log.d("wb", "NullPointerException : don't refresh");
		}
	}

	/**
	 * Set by sendQuestion and reused by the Resend button.
	 */
	private int questionSeq;
	
	/**
	 * Shows a dialog whose text box is prefilled with the default title; Save ends responses and
	 * then hands that text and the answer list to Evernote.
	 */
	public void exportData() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		
		
		View promptView = inflater.inflate(R.layout.dialog_export, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
		alertDialogBuilder.setView(promptView);

		final EditText editText = (EditText)promptView.findViewById(R.id.userInput);
		
		editText.setText(_context.getString(R.string.short_answer));
		
		
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(_context.getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
											int id) {
								

								// Saving an export also ends responses, the same as End Response.
								DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
								btnEndResponse
										.setBackgroundColor(Color.parseColor(_context
												.getString(R.color.end_response_focus)));
								btnEndResponse.setEnabled(false);
								btnResend.setEnabled(false);
								evernote.setNoteDescription(editText.getText().toString());
								// The list itself is passed, together with SHORT_ANSWER as the
								// result kind.
								evernote.setResultArray(arrayList, SHORT_ANSWER);
								evernote.exportResult();
								
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("export","short_answer");
								FlurryAgent.endTimedEvent("moderator_in_activity", param);
							}
						})
				.setNegativeButton(_context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
											int id) {
								dialog.cancel();
							}
						});


		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Flips layoutHide between VISIBLE and INVISIBLE; any other visibility state, such as GONE,
	 * becomes INVISIBLE.
	 */
	public void toggleHideView() {
			if (layoutHide.getVisibility() == View.INVISIBLE)
				layoutHide.setVisibility(View.VISIBLE);
			else
				layoutHide.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Has no list of its own: count, items and rows come straight from the fragment's arrayList,
	 * so changes show only after notifyDataSetChanged or a new adapter.
	 */
	public class GridAdapter extends BaseAdapter{
		Context context = null;

		public GridAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because entries carry no key of their own.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("activity","short_answer_detail_view");
			FlurryAgent.endTimedEvent("moderator_in_activity", param);
			
			View v = convertView;
			// Inflates grid_row only when there is no recycled view to reuse.
			if(v==null){
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.grid_row, null);
			}
			
			if(currentResultViewIndex==RESULT_LIST_ANSWER_NAME){
				TextView txtUsername = 
						(TextView)v.findViewById(R.id.userName);
				// String concatenation turns a missing key into the text "null" instead of
				// failing.
				txtUsername.setText(""+arrayList.get(position).get("username"));
				
				TextView txtUserAnswer = 
						(TextView)v.findViewById(R.id.userAnswer);
				txtUserAnswer.setText(""+arrayList.get(position).get("answer"));
				
			}else if(currentResultViewIndex==RESULT_LIST_ANSWER){
				TextView txtUserAnswer = 
						(TextView)v.findViewById(R.id.userAnswer);
				txtUserAnswer.setText(""+arrayList.get(position).get("answer"));
				
			}
			
			// The listener is set again on every bind so it captures this row's current position.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Opens only when the overlay is closed, so a second tap while it is open does
					// nothing.
					if(layoutDetail.getVisibility()==View.INVISIBLE){
						
						// The background is raised first and the detail layout after it, so the
						// detail ends up above the background, which covers the grid.
						backgroundView.bringToFront();
						btnEndResponse.setEnabled(false);
						btnExport.setEnabled(false);
						btnResend.setEnabled(false);
						btnToggle.setEnabled(false);
						layoutDetail.setVisibility(View.VISIBLE);
						backgroundView.setVisibility(View.VISIBLE);

						layoutDetail.bringToFront();

						// Answer-only mode keeps names hidden in the detail view as well.
						if(currentResultViewIndex==RESULT_LIST_ANSWER){
							txtDetailUserName.setText("");
							txtDetailAnswer.setText(""+arrayList.get(position).get("answer"));
						}else{
							txtDetailUserName.setText(""+arrayList.get(position).get("username"));
							txtDetailAnswer.setText(""+arrayList.get(position).get("answer"));
						}
	
					}
				}
			});
			return v;
		}	
	}
	/**
	 * On the UI thread, flips the button's selected state and the mode, for example from
	 * RESULT_LIST_ANSWER (1) to RESULT_LIST_ANSWER_NAME (2). It then attaches a new adapter so
	 * every row is rebound under the new mode.
	 */
	public void toggleResultView(){

			((Activity) _context).runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					btnToggle.setSelected(!btnToggle.isSelected());
					if(currentResultViewIndex==RESULT_LIST_ANSWER_NAME){
						currentResultViewIndex=RESULT_LIST_ANSWER;
					}else if(currentResultViewIndex==RESULT_LIST_ANSWER){
						currentResultViewIndex=RESULT_LIST_ANSWER_NAME;
					}
						
					if(gridAdapter!=null)
						gridAdapter = null;
					gridAdapter = new GridAdapter(_context);
						gridResultView.setAdapter(gridAdapter);
				}
			});
		
		
	}

	/**
	 * Stores seq for a later resend, then broadcasts the submit command as a text question with a
	 * subjective answer type; the question and desired-answer values are null.
	 */
	public void sendQuestion(int seq) {
		questionSeq = seq;
		Map<String,Object> data = new HashMap<String,Object>();

		data.put("seq", seq);
		data.put("q_type", "text");
		data.put("a_type", "subjective");
		data.put("q", null);
		data.put("desired_a",null);
		
		DWHandler.getInstance(_context)
		.sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);

	}
	
	/**
	 * synchronized guards only the posting of the runnable; the append itself runs later on the UI
	 * thread. setResponseText is called afterwards and also posts to the UI thread, so its count
	 * runs after the append and includes the new answer.
	 */
	public void refreshView(final JSONObject json) {
		synchronized (this) {
			((Activity) _context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						// An empty "a" is ignored. A missing "a" or "username" throws
						// JSONException, which is printed, and no entry is added.
						if (json.getString("a").length() > 0) {
							
							HashMap<String,Object> answer = 
									new HashMap<String,Object>();
							answer.put("answer", json.getString("a"));
							answer.put("username", json.getString("username"));
							
							arrayList.add(answer);
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even when nothing was added, so the grid still rebinds.
					gridAdapter.notifyDataSetChanged();

				}
			});
			setResponseText();
		}
	}
	

}
