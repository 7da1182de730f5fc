/*
 * Shows a moderator the live results of a true/false question. It broadcasts the question,
 * collects each answer into an in-memory list, and draws that list as a bar graph, a pie graph or
 * a list inside a ViewFlipper. Two int fields drive drawing: currentResultViewIndex picks graph or
 * list, and currentResultGraphType picks bar or pie. Each rebuild clears the flipper, creates a
 * fresh result view, then calls refreshView so the new view gets the whole answer list. The chosen
 * graph type is saved with SharedPreferenceHelper and read back in onCreateView.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;
import kr.co.lorrelin.ppp.subviews.TrueFalseResultBarGraphView;
import kr.co.lorrelin.ppp.subviews.TrueFalseResultGraphView;
import kr.co.lorrelin.ppp.subviews.TrueFalseResultListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorTrueFalseFragment extends Fragment{
	
	// UI 
	private Context _context = null;
	private View _view = null;
	
	// Logic
	private ViewFlipper viewFlipper = null;
	private Button btnEndResponse, btnExport, btnToggle, btnResend, btnGraphToggle;
	private TextView txtResponse;
	private RelativeLayout layoutHide;
	/**
	 * Starts on the graph view; onActivityCreated builds it through replaceResultView.
	 */
	private int currentResultViewIndex = RESULT_GRAPH_INDEX;
	/**
	 * Graph type shares values with the view indexes: 1 means bar and 2 means pie. This default
	 * and the load default below both start on the bar graph.
	 */
	private int currentResultGraphType = RESULT_BAR_GRAPH_INDEX;
	/**
	 * The view-index and graph-type constants share the values 1 and 2, so each comparison must
	 * use the pair that matches the field being tested.
	 */
	private static final int RESULT_GRAPH_INDEX = 1;
	private static final int RESULT_LIST_INDEX = 2;
	private static final int RESULT_BAR_GRAPH_INDEX = 1;
	private static final int RESULT_PIE_GRAPH_INDEX = 2;
	/**
	 * Passed to EvernoteHandler.setResultArray as the result type for exported answers.
	 */
	private static final int TRUE_FALSE = 2;
	
	
	// Custom UI
	private TrueFalseResultGraphView resultGraphView = null;
	private TrueFalseResultListView resultListView = null;
	private TrueFalseResultBarGraphView resultBarGraphView = null;
	
	/**
	 * Set only by sendQuestion and reused by the resend button; it stays 0 until sendQuestion has
	 * run.
	 */
	private int questionSeq;
	
	private final String TF_GRAPH_KEY = "TFGraphKey";
	
	/**
	 * Gains one entry per received answer and is never cleared here; its size is the count shown
	 * in txtResponse.
	 */
	private ArrayList<HashMap<String, Object>> arrayAnswer = new ArrayList<HashMap<String, Object>>();
	
	EvernoteHandler evernote = null;
	
	public ModeratorTrueFalseFragment(){}
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// The hosting activity; setResponseText casts it back to Activity to reach runOnUiThread.
		_context = getActivity();
		View v = inflater.inflate(R.layout.moderator_torf_fragment, container, false);
		_view = v;
		
		viewFlipper = (ViewFlipper)_view.findViewById(R.id.viewFlipper);
		txtResponse = (TextView)_view.findViewById(R.id.txtResponse);
		btnEndResponse = (Button)_view.findViewById(R.id.btnEndResponse);
		btnExport = (Button)_view.findViewById(R.id.btnExport);
		btnResend = (Button)_view.findViewById(R.id.btnResend);
		
		layoutHide = (RelativeLayout)_view.findViewById(R.id.layoutHide);
		
		// The overlay starts hidden, which matches the first branch of toggleHideView.
		layoutHide.setVisibility(View.INVISIBLE);
		
		// Falls back to the bar graph when no type has been saved.
		currentResultGraphType = SharedPreferenceHelper.loadInt(_context, TF_GRAPH_KEY, RESULT_BAR_GRAPH_INDEX);
		
		evernote = EvernoteHandler.getInstance(_context);
		
		btnEndResponse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Broadcasts the cancel command with an empty payload, then disables resend as
				// well, so no question can be resent after responses end.
				DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
				btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
				btnEndResponse.setEnabled(false);
				btnResend.setEnabled(false);
			}
		});

		btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a login the dialog only starts the login request; exportData is not
				// called afterwards, so the moderator has to tap export again.
				if (!evernote.isLogin()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(_context);

					builder.setMessage(R.string.teacher_need_evernote_login);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							evernote.requestLogin();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

				} else {
					exportData();
				}

			}
		});
		
		btnToggle = (Button)_view.findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleResultView();
			}
		});
		
		btnResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resends using the sequence stored by the last sendQuestion call.
				sendQuestion(questionSeq);
				Toast.makeText(_context, R.string.question_resend, Toast.LENGTH_SHORT).show();
			}
		});
		
		btnGraphToggle = (Button)_view.findViewById(R.id.btnGraphToggle);
		
		btnGraphToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleResultGraphView();
			}
		});

		// An unselected button means bar and a selected one means pie.
		if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
			btnGraphToggle.setSelected(false);
		} else {
			btnGraphToggle.setSelected(true);
		}
		
		// Keeps the graph toggle drawn above the flipper's content.
		btnGraphToggle.bringToFront();

		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnEndResponse.setEnabled(true);
		// Builds the first result view; this needs the views looked up in onCreateView.
		replaceResultView(currentResultViewIndex);
		
		setResponseText();		
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "true_or_false");
		// Starts a timed event that ends in onDestroy, or earlier when an export is saved.
		FlurryAgent.logEvent("moderator_in_activity", param, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "true_or_false");
		FlurryAgent.endTimedEvent("moderator_in_activity", param);
	}
	
	/**
	 * If _context is null, the cast call throws, the exception is caught and logged, and the count
	 * is not updated.
	 */
	public void setResponseText() {
		try {
			((Activity) _context).runOnUiThread(new Runnable() {
	
				public void run() {
					txtResponse.setText(String.valueOf(arrayAnswer.size()));
				}
			});
		} catch (NullPointerException ne) {
			Log.d("wb", "NullPointerException : don't refresh");
		}

	}
	
	public void exportData() {
		LayoutInflater li = LayoutInflater.from(_context);
		View promptView = li.inflate(R.layout.dialog_export, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);

		alertDialogBuilder.setView(promptView);

		final EditText editText = (EditText) promptView.findViewById(R.id.userInput);
		// Prefills the note description with the true/false label; whatever the user leaves in the
		// field becomes the description.
		editText.setText(_context.getString(R.string.true_false));
		
		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(_context.getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Saving runs the same steps as ending responses before exporting, so an
						// export also closes responses.
						DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
						btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
						btnEndResponse.setEnabled(false);
						btnResend.setEnabled(false);
						evernote.setNoteDescription(editText.getText().toString());
						evernote.setResultArray(arrayAnswer, TRUE_FALSE);
						evernote.exportResult();

						HashMap<String, String> param = new HashMap<String, String>();
						param.put("export", "true/false");
						// Ends the timed event with an export parameter.
						FlurryAgent.endTimedEvent("moderator_in_activity", param);
					}
				})
				.setNegativeButton(_context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();

		// show it
		alert.show();
	}

	public void toggleHideView() {
		// Showing the overlay hides the graph toggle. Hiding it brings the toggle back only while
		// the graph view is current, because the toggle has no use over the list.
		if(layoutHide.getVisibility() == View.INVISIBLE) {
			layoutHide.setVisibility(View.VISIBLE);
			btnGraphToggle.setVisibility(View.INVISIBLE);
		} else {
			layoutHide.setVisibility(View.INVISIBLE);
			if (currentResultViewIndex == RESULT_GRAPH_INDEX) {
				btnGraphToggle.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void toggleResultView() {
		
		// The selected state of the button follows the view: unselected for graph, selected for
		// list.
		btnToggle.setSelected(!btnToggle.isSelected());
		
		if(currentResultViewIndex == RESULT_GRAPH_INDEX) {
			currentResultViewIndex = RESULT_LIST_INDEX;
			btnGraphToggle.setVisibility(View.INVISIBLE);
		} else if(currentResultViewIndex == RESULT_LIST_INDEX) {
			currentResultViewIndex = RESULT_GRAPH_INDEX;
			// The graph toggle comes back only if the overlay is not covering the results.
			if (layoutHide.getVisibility() == View.INVISIBLE) {
				btnGraphToggle.setVisibility(View.VISIBLE);
				btnGraphToggle.bringToFront();
			}
			
		}
		
		replaceResultView(currentResultViewIndex);
	}
	
	public void toggleResultGraphView() {
		
		// The flipper always holds a single child, so showNext wraps around to the view just
		// added. This method rebuilds the graph directly rather than through replaceResultView.
		viewFlipper.removeAllViews();
		
		if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
			currentResultGraphType = RESULT_BAR_GRAPH_INDEX;
			if(resultBarGraphView != null) {
				resultBarGraphView = null;
			}
			// A fresh view is built on each switch; refreshView below fills it with the existing
			// answers.
			resultBarGraphView = new TrueFalseResultBarGraphView(_context);
			viewFlipper.addView(resultBarGraphView.getView());
		} else if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
			currentResultGraphType = RESULT_PIE_GRAPH_INDEX;
			if(resultGraphView != null) {
				resultGraphView = null;
			}
			resultGraphView = new TrueFalseResultGraphView(_context);
			viewFlipper.addView(resultGraphView.getView());
		}
		viewFlipper.showNext();
		refreshView(arrayAnswer);
		
		// Example: a saved type of 2 loads as pie with the button selected; one tap sets bar,
		// clears the selection and saves 1.
		btnGraphToggle.setSelected(!btnGraphToggle.isSelected());
		btnGraphToggle.bringToFront();
		
		SharedPreferenceHelper.saveInt(_context, TF_GRAPH_KEY, currentResultGraphType);
	}
	
	public void replaceResultView(int resultViewIndex) {
		
		// Callers such as onActivityCreated pass the current index, so this can also just rebuild
		// the same view.
		currentResultViewIndex = resultViewIndex;
		
		viewFlipper.removeAllViews();
		
		switch (resultViewIndex) {
			case RESULT_GRAPH_INDEX:
				if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
					if(resultBarGraphView != null) {
						resultBarGraphView = null;
					}
					resultBarGraphView = new TrueFalseResultBarGraphView(_context);
					viewFlipper.addView(resultBarGraphView.getView());
				} else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
					if(resultGraphView != null) {
						resultGraphView = null;
					}
					resultGraphView = new TrueFalseResultGraphView(_context);
					viewFlipper.addView(resultGraphView.getView());
				}
				
				viewFlipper.showNext();
				break;
	
			case RESULT_LIST_INDEX:
				if(resultListView != null) {
					resultListView = null;
				}
				resultListView = new TrueFalseResultListView(_context);
				viewFlipper.addView(resultListView.getView());
				
				viewFlipper.showNext();
				break;
				
		}
		
		// Passes the full list so the new view shows the answers received so far.
		refreshView(arrayAnswer);
	}
    
    public void sendQuestion(int seq) {
    	
    	questionSeq = seq;
		// The payload sends no question text and no desired answer, only the sequence and the
		// text/torf types.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", seq);
		data.put("q_type", "text");
		data.put("a_type", "torf");
		data.put("q", null);
		data.put("desired_a", null);
		DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);
	}
    
    public void receivedAnswer(JSONObject json) {
    	
    	HashMap<String, Object> answer = new HashMap<String, Object>();
    	
		try {
			// If a key is missing, the JSONException is caught and the map is still added.
			// Example: JSON without "a" gives a map holding only username, and the count still
			// goes up by one.
			answer.put("username", json.getString("username"));
			answer.put("answer", json.getString("a"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		arrayAnswer.add(answer);
		
		refreshView(arrayAnswer);
	}
	
	public void refreshView(ArrayList<HashMap<String, Object>> arrayAnswer) {
		
		
		// Only the view chosen by both index fields receives the data; the null checks skip views
		// that have not been built yet. The parameter hides the field of the same name.
		switch (currentResultViewIndex) {
		case RESULT_GRAPH_INDEX:
			if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
				if(resultBarGraphView != null) {
					resultBarGraphView.refreshView(arrayAnswer);
				}
			} else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
				if(resultGraphView != null) {
					resultGraphView.refreshView(arrayAnswer);
				}
			}
			break;

		case RESULT_LIST_INDEX:
			if(resultListView != null) {
				resultListView.refreshView(arrayAnswer);
			}
			break;
		}
		
		// The response count is updated after every refresh, even when no view matched.
		setResponseText();
	}
    
}
