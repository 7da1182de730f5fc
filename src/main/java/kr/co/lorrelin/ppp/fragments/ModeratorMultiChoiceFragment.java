/*
 * Runs the moderator's side of a multiple-choice round: it broadcasts a question with four blank
 * choices, collects each received answer into arrayAnswer, and shows the answer count together
 * with a result view. The result view is a graph (bar or pie) or a list, rebuilt inside a
 * ViewFlipper that holds one child at a time. currentResultViewIndex and currentResultGraphType
 * pick which view is live, and refreshView routes the shared answer list to it. The end and export
 * actions both broadcast a cancel message, and export also hands the answers to the Evernote
 * handler.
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
import kr.co.lorrelin.ppp.subviews.MultiChoiceResultBarGraphView;
import kr.co.lorrelin.ppp.subviews.MultiChoiceResultGraphView;
import kr.co.lorrelin.ppp.subviews.MultiChoiceResultListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in onCreateView and the first result view is built in onActivityCreated, so the
 * other methods expect both to have run.
 */
public class ModeratorMultiChoiceFragment extends Fragment {
	
	/**
	 * Passed to the Evernote handler with the answer list, as the kind of result being exported.
	 */
	private static final int MULTIPLE_CHOICE =  0;
	
	private Context						_context 				= null;
	private View						_view 					= null;
	
	// 뷰 관련
 	private RelativeLayout				layoutHide;
 	private	ViewFlipper					viewFlipper				= null;
 	private TextView					txtResponse;
	private	Button						btnEndResponse;
	private	Button						btnResend;
	private	Button						btnExport;
	private	Button						btnToggle;
	private Button						btnGraphToggle;
	/**
	 * Either RESULT_GRAPH_INDEX or RESULT_LIST_INDEX; refreshView and toggleHideView read it to
	 * know which view is showing.
	 */
	private	int 						currentResultViewIndex  = RESULT_GRAPH_INDEX; // resultGraph
	/**
	 * Either RESULT_BAR_GRAPH_INDEX or RESULT_PIE_GRAPH_INDEX, and only used while the graph view
	 * is the current one.
	 */
	private int 						currentResultGraphType	= RESULT_BAR_GRAPH_INDEX;
	
	// 결과 뷰	
	private	MultiChoiceResultGraphView		resultGraphView    	= null;
	private	MultiChoiceResultListView		resultListView      		= null;
	private MultiChoiceResultBarGraphView   resultBarGraphView			= null;
	
	/**
	 * Preference key under which the chosen graph type persists between fragments.
	 */
	private final String MULTIPLE_CHOICE_GRAPH_KEY			= "MultipleChoiceGraphKey";
	private static final int RESULT_GRAPH_INDEX	= 1;
	private static final int RESULT_LIST_INDEX	= 2;
	
	/**
	 * answersType equal to this gives letter keys a–d; any other value gives numeric keys 1–4.
	 */
	private static final int TYPE_ABC = 1;
	/**
	 * Shares the value 1 with RESULT_GRAPH_INDEX but is compared only against
	 * currentResultGraphType, so the two sets of constants must not be mixed.
	 */
	private static final int RESULT_BAR_GRAPH_INDEX = 1;
	private static final int RESULT_PIE_GRAPH_INDEX = 2;
	/**
	 * One map per received answer, with "username" and "answer" keys; it only grows, and every
	 * result view, the count label and the export read this same list.
	 */
	private ArrayList<HashMap<String, Object>> arrayAnswer 		= new ArrayList<HashMap<String,Object>>();
	/**
	 * Set from outside, and read when each result view is built and when sendQuestion picks the
	 * key style, so it must be set before those run.
	 */
	public int answersType;
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Defines the xml file for the fragment
		_context = this.getActivity();
	    View v = inflater.inflate(R.layout.moderator_multichoice_fragment, container, false);
	    _view = v;
	    // setup any handles to view objects here
	    
		viewFlipper				= (ViewFlipper)	_view.findViewById(R.id.viewFlipper);

		txtResponse				= (TextView)	_view.findViewById(R.id.txtResponse);
		btnEndResponse				= (Button)	_view.findViewById(R.id.btnEndResponse);
		btnExport				= (Button)	_view.findViewById(R.id.btnExport);
		btnResend               = (Button)	_view.findViewById(R.id.btnResend);
		layoutHide              = (RelativeLayout)	_view.findViewById(R.id.layoutHide);
		
		// The cover layer starts hidden; toggleHideView flips it.
		layoutHide.setVisibility(View.INVISIBLE);
		// The bar graph is the default when nothing has been saved.
		currentResultGraphType = SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_GRAPH_KEY, RESULT_BAR_GRAPH_INDEX);
		// Kept in a field so the export button and the dialog can share the same handler.
		evernote = EvernoteHandler.getInstance(_context);
        btnEndResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // end the response round
                DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
                // After a round ends, end and resend stay disabled; only onActivityCreated turns
                // the end button back on, and nothing here re-enables resend.
                btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
                btnEndResponse.setEnabled(false);
                btnResend.setEnabled(false);
            }
        });
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an Evernote login, the user is offered the login flow instead of the
                // export dialog; choosing no simply closes the prompt.
                if(!evernote.isLogin()){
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
                }else{
                    exportData();
                }

            }
        });
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the sequence number last stored by sendQuestion, which is 0 if no
                // question has been sent yet.
                sendQuestion(questionSeq);
                Toast.makeText(_context, R.string.question_resend, Toast.LENGTH_SHORT).show();
            }
        });
	    
		btnToggle = (Button) _view.findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleResultView();
				
			}
		});
		btnGraphToggle = (Button) _view.findViewById(R.id.btnGraphToggle);
		btnGraphToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			toggleResultGraphView();
				
			}
		});
		// Keeps the graph toggle drawn above the flipper, whose children are replaced later.
		btnGraphToggle.bringToFront();
		
		// The button's selected state mirrors the saved type: selected means pie.
		if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) { // bar graph
			btnGraphToggle.setSelected(false);
		} else { // pie graph
			btnGraphToggle.setSelected(true);
		}
		
		return _view;
	  }
	
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        btnEndResponse.setEnabled(true);
		setResponseText();
		// Builds the first result view; currentResultViewIndex starts as the graph view, so the
		// saved graph type decides between bar and pie.
		replaceResultView(currentResultViewIndex);
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "multiple_choice");
		// Starts a timed analytics event; it is ended in onDestroy and also when an export is
		// saved.
		FlurryAgent.logEvent("moderator_in_activity", param, true);
	  }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "multiple_choice");
        FlurryAgent.endTimedEvent("moderator_in_activity", param);
    }
	  
	  public void setResponseText() {
			try {
				((Activity) _context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Shows the number of answers received so far, for example "3" after three
						// calls to receivedAnswer.
						txtResponse.setText(String.valueOf(arrayAnswer.size()));												
					}
				});
			} catch (NullPointerException e) {
				// A NullPointerException here is caught, for instance when _context is still null,
				// so the label is simply not updated.
				Log.d("wb", "NullPointerException : don't refresh");
			}
		}
	  
	  public void exportData() {
			LayoutInflater li = LayoutInflater.from(_context);
			View promptView = li.inflate(R.layout.dialog_export, null);
	 
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
	 
			alertDialogBuilder.setView(promptView);
	 
			final EditText editText = (EditText) promptView.findViewById(R.id.userInput);
            // The note title field is prefilled with the activity name and can be edited before
            // saving.
            editText.setText(_context.getString(R.string.multiple_choice));

			// set dialog message
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(_context.getString(R.string.save),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
                        // Saving an export also ends the round, the same as the end button.
                        DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
                        btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
                        btnEndResponse.setEnabled(false);
                        btnResend.setEnabled(false);
					    // The description and the results must be set on the handler before
					    // exportResult is called.
					    evernote.setNoteDescription(editText.getText().toString());
                        evernote.setResultArray(arrayAnswer, MULTIPLE_CHOICE);
                        evernote.exportResult();

                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("export", "multiple_choice");
                        FlurryAgent.endTimedEvent("moderator_in_activity", param);

				    }
				  })
				.setNegativeButton(_context.getString(R.string.cancel),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
					// Cancelling only closes the dialog; the round keeps running.
					dialog.cancel();
				    }
				  });
	 
				AlertDialog alert = alertDialogBuilder.create();
	 
				alert.show();

		}

    EvernoteHandler evernote = null;
	  public void toggleHideView() {
			// While the cover is shown, the graph toggle is hidden. When the cover is removed, the
			// toggle comes back only if the graph view is current, because it means nothing over
			// the list.
			if (layoutHide.getVisibility() == View.INVISIBLE) {
				layoutHide.setVisibility(View.VISIBLE);
				btnGraphToggle.setVisibility(View.INVISIBLE);
			} else {
				layoutHide.setVisibility(View.INVISIBLE);
				if (currentResultViewIndex == RESULT_GRAPH_INDEX)
					btnGraphToggle.setVisibility(View.VISIBLE);
			}
		}
	  
	  public void toggleResultView() {
		  // The button's selected state flips in step with the view index.
		  btnToggle.setSelected(!btnToggle.isSelected());
		  
		  if (currentResultViewIndex == RESULT_GRAPH_INDEX){
		      currentResultViewIndex = RESULT_LIST_INDEX;
		      btnGraphToggle.setVisibility(View.INVISIBLE);
		  }else if (currentResultViewIndex == RESULT_LIST_INDEX){
		      currentResultViewIndex = RESULT_GRAPH_INDEX;
              // The graph toggle is not shown while the cover layer is visible; toggleHideView
              // shows it again later.
              if(layoutHide.getVisibility() == View.INVISIBLE){
				  btnGraphToggle.setVisibility(View.VISIBLE);
				  btnGraphToggle.bringToFront();
			  }
		  }
            
          replaceResultView(currentResultViewIndex);  	  
	  }
	  
	  /**
	   * Switches between the bar and pie graphs and saves the choice, so the next
	   * fragment opens with the same graph through onCreateView. A fresh graph view is built each
	   * time and filled from arrayAnswer, so no answers are lost in the switch.
	   */
	  public void toggleResultGraphView() {

			// Clears the old graph so the flipper holds only the new one.
			viewFlipper.removeAllViews();
			
			if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) { // pie graph
				currentResultGraphType = RESULT_BAR_GRAPH_INDEX;
				
				if (resultBarGraphView != null) {
					resultBarGraphView = null;
				}
				
				resultBarGraphView	= new MultiChoiceResultBarGraphView(_context, answersType);
				viewFlipper.addView(resultBarGraphView.getView());
			} else if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) { // bar graph
				currentResultGraphType = RESULT_PIE_GRAPH_INDEX;
				
				
				if (resultGraphView != null) {
					resultGraphView = null;
				}
				
				resultGraphView		= new MultiChoiceResultGraphView(_context, answersType);
				viewFlipper.addView(resultGraphView.getView());
			}
			
			// With a single child in the flipper, showNext stays on that child.
			viewFlipper.showNext();
			// Fills the new graph from the collected answers and updates the count.
			refreshView(arrayAnswer);
			
			btnGraphToggle.setSelected(!btnGraphToggle.isSelected());
			
			btnGraphToggle.bringToFront();
			
			// Saved so that onCreateView starts with this graph type next time.
			SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_GRAPH_KEY, currentResultGraphType);	
		}
		
		public void replaceResultView(int resultViewIndex) {
			
			// Sets the index before refreshView runs at the end, so the refresh reaches the view
			// built here.
			currentResultViewIndex = resultViewIndex;
			
			// Each call discards the old child and builds a fresh view of the chosen kind.
			viewFlipper.removeAllViews();
			switch (resultViewIndex) {
			case RESULT_GRAPH_INDEX:
				
				// The bar graph is filled right away here. The pie graph, like the list, is filled
				// only by the refreshView call after the switch.
				if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
					if (resultBarGraphView != null) {
						resultBarGraphView = null;
					}
					
					resultBarGraphView	= new MultiChoiceResultBarGraphView(_context, answersType);
					resultBarGraphView.refreshView(arrayAnswer);
					viewFlipper.addView(resultBarGraphView.getView());
				} else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) { // pie graph
					
					if (resultGraphView != null) {
						resultGraphView = null;
					}
					
					resultGraphView		= new MultiChoiceResultGraphView(_context, answersType);
					viewFlipper.addView(resultGraphView.getView());
				}
				
				viewFlipper.showNext();
				break;
			case RESULT_LIST_INDEX:
				
				if (resultListView != null) {
					resultListView = null;
				}
				
				resultListView		= new MultiChoiceResultListView(_context, answersType);
				viewFlipper.addView(resultListView.getView());
				viewFlipper.showNext();
				
				break;
			}
			
			
			// Sends the current answers to whichever view is now set, and updates the count label.
			refreshView(arrayAnswer);
		}
		

		private int questionSeq;
		
		public void sendQuestion(int seq) {
			// Stored for the resend button.
			questionSeq = seq;
			JSONObject aset = new JSONObject();		
			try {
				
				// Only the keys matter; every choice text is empty. For answersType 1 the set is
				// a, b, c, d.
				if (answersType == TYPE_ABC) {
					aset.put("a", "");
					aset.put("b", "");
					aset.put("c", "");
					aset.put("d", "");
				} else {
					aset.put("1", "");
					aset.put("2", "");
					aset.put("3", "");
					aset.put("4", "");
				}
		        
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("seq", 			seq);
			data.put("q_type", 			"text");
			data.put("a_type", 			"objective");
			// The question text and the desired answer are sent as null, so only the choice keys
			// describe the question.
			data.put("q", 				null);		
			data.put("a_set", 			aset);		
			data.put("desired_a", 		null);
	
			// send the question
			DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);
		
	
		}


		public void receivedAnswer(JSONObject json) {

			// If either key is missing, the JSONException is only printed. The map is still added
			// with whatever was put into it, so the count still goes up.
			HashMap<String, Object> answer = new HashMap<String, Object>();
			try {
				answer.put("username", json.getString("username"));
				answer.put("answer", json.getString("a"));
			} catch (JSONException e){
				e.printStackTrace();
			}

			arrayAnswer.add(answer);
			// Every new answer redraws the current view from the whole list.
			refreshView(arrayAnswer);
		}
		
		public void refreshView(ArrayList<HashMap<String, Object>> arrayAnswer){
			
			
			// Only the current view is refreshed, and only if it has been built; the other views
			// are rebuilt from the list when they are next shown.
			switch (currentResultViewIndex) {
			case RESULT_GRAPH_INDEX:
				if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
					if (resultBarGraphView != null) {
						resultBarGraphView.refreshView(arrayAnswer);
					}
				} else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) { // pie graph
					if (resultGraphView != null) {
						resultGraphView.refreshView(arrayAnswer);
					}
				}
				break;
			case RESULT_LIST_INDEX:
				
				if (resultListView != null) {
					resultListView.refreshView(arrayAnswer);
				}
				break;
				
			}
			

			// The count label is updated on every refresh, whichever view is current.
			setResponseText();
			
		}
}
