/*
 * Runs the moderator screen for a five-option multiple-choice question. sendQuestion broadcasts
 * the question through DWHandler, and receivedAnswer appends each reply to arrayAnswer.
 * refreshView then pushes that list to whichever result view is on screen (bar graph, pie graph or
 * list, one at a time inside the ViewFlipper) and updates the response count. onCreateView must
 * run first, because it binds the views and loads the saved graph type. replaceResultView and
 * toggleResultGraphView create the view objects that refreshView later updates. Results can also
 * be exported to Evernote after login.
 */
package kr.co.lorrelin.ppp.fragments;

import android.annotation.SuppressLint;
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
import kr.co.lorrelin.ppp.subviews.MultiChoiceFiveResultBarGraphView;
import kr.co.lorrelin.ppp.subviews.MultiChoiceFiveResultGraphView;
import kr.co.lorrelin.ppp.subviews.MultiChoiceFiveResultListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorMultiChoiceFiveFragment extends Fragment {
    private Context _context = null;
    private View _view = null;

    private ViewFlipper viewFlipper = null;

    /**
     * Passed to the Evernote handler with the answers to tag what kind of result is being
     * exported.
     */
    private static final int MULTIPLE_CHOICE_FIVE = 1;
    /**
     * Two separate index pairs: these two pick graph versus list (currentResultViewIndex), the
     * next two pick bar versus pie (currentResultGraphType); the pairs share the value 1 but are
     * never compared with each other.
     */
    private static final int RESULT_GRAPH_INDEX = 1;
    private static final int RESULT_LIST_INDEX = 2;
    private static final int RESULT_BAR_GRAPH_INDEX = 1;
    private static final int RESULT_PIE_GRAPH_INDEX = 2;

    private int currentResultViewIndex = RESULT_GRAPH_INDEX;
    private int currentResultGraphType = RESULT_BAR_GRAPH_INDEX;
    /**
     * When answersType equals this, sendQuestion offers letter keys a to e; any other value gives
     * keys 1 to 5.
     */
    private static final int TYPE_ABC = 1;
    /**
     * Set from outside; it must hold the right value before a result view is built, since each
     * view's constructor receives it.
     */
    public int answersType;
    private TextView txtResponse;
    private Button btnEndResponse;
    private RelativeLayout layoutHide;
    /**
     * Stored by sendQuestion so the resend button repeats the same sequence number; it is 0 until
     * the first send.
     */
    private int questionSeq;
    private MultiChoiceFiveResultGraphView resultGraphView = null;
    private MultiChoiceFiveResultListView resultListView = null;
    private MultiChoiceFiveResultBarGraphView resultBarGraphView = null;
    private Button btnToggle;
    private Button btnGraphToggle;
    private final String MULTIPLE_CHOICE_FIVE_GRAPH_KEY = "MultipleChoiceFiveGraphKey";
    private Button btnExport;
	private Button btnResend;
    /**
     * Every received answer in arrival order, each map holding "username" and "answer"; its size
     * is the response count shown in txtResponse.
     */
    private ArrayList<HashMap<String, Object>> arrayAnswer = new ArrayList<>();
	EvernoteHandler evernote = null;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting Activity; setResponseText casts it back to Activity to reach runOnUiThread.
        _context = getActivity();
        View v = inflater.inflate(R.layout.moderator_multichoice_five_fragment, container, false);
        _view = v;

        viewFlipper = (ViewFlipper)_view.findViewById(R.id.viewFlipper);

        txtResponse = (TextView)_view.findViewById(R.id.txtResponse);
        btnEndResponse = (Button)_view.findViewById(R.id.btnEndResponse);
        btnExport = (Button)_view.findViewById(R.id.btnExport);
        btnResend = (Button)_view.findViewById(R.id.btnResend);
        layoutHide = (RelativeLayout)_view.findViewById(R.id.layoutHide);
		// Starts hidden; toggleHideView flips it and also decides whether the graph toggle is
		// visible.
		layoutHide.setVisibility(View.INVISIBLE);

        evernote = EvernoteHandler.getInstance(_context);
        // With no saved choice the bar graph is shown.
        currentResultGraphType = SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_FIVE_GRAPH_KEY, RESULT_BAR_GRAPH_INDEX);

        btnEndResponse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ending sends a broadcast cancel with an empty payload, then greys out both this
                // button and resend, so the question cannot be re-sent once closed.
                DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
                btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
                btnEndResponse.setEnabled(false);
				btnResend.setEnabled(false);
            }
        });

        btnExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
				// Without a login the dialog only starts the login request; export does not
				// continue on its own, so the moderator must press export again after logging in.
				if(!evernote.isLogin()){
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setMessage(R.string.teacher_need_evernote_login);
					builder.setPositiveButton(
							R.string.yes, 
							new DialogInterface.OnClickListener() {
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
					AlertDialog alert = builder.create();
					alert.show();
					
				} else {
					exportData();	
				}
				
            }
        });

		btnResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
				// Reuses the last stored sequence number and the current answersType.
				sendQuestion(questionSeq);
				Toast.makeText(_context, R.string.question_resend, Toast.LENGTH_SHORT).show();
            }
        });
        
		btnToggle = (Button)_view.findViewById(R.id.btnToggle);
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleResultView();
            }
        });

        btnGraphToggle = (Button)_view.findViewById(R.id.btnGraphToggle);
        btnGraphToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleResultGraphView();
            }
        });
        // Keeps the graph toggle drawn above the flipper content that shares its layout.
        btnGraphToggle.bringToFront();

        // The selected state means pie graph.
        if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX)
            btnGraphToggle.setSelected(false);
        else
            btnGraphToggle.setSelected(true);

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-enables the end button, builds the first result view (graph, of the saved type) and
        // starts a timed analytics event that onDestroy closes.
        btnEndResponse.setEnabled(true);
        setResponseText();
        replaceResultView(currentResultViewIndex);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "multiple_choice_five");
        FlurryAgent.logEvent("moderator_in_activity", param, true);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "multiple_choice_five");
        FlurryAgent.endTimedEvent("moderator_in_activity", param);
	}

    /**
     * Posting through runOnUiThread lets a caller on any thread update the label; if _context is
     * null the cast call throws, the exception is caught and logged, and the label keeps its old
     * value.
     */
    public void setResponseText() {
        try{
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtResponse.setText(String.valueOf(arrayAnswer.size()));
                }
            });
        } catch(NullPointerException e){
            Log.d("wb", "NullPointerException : don't refresh");
        }
	}
    
    public void exportData(){
        // Export text
        LayoutInflater li = LayoutInflater.from(_context);
    	// Inflated with no parent because the dialog attaches it through setView.
    	@SuppressLint("InflateParams") View promptView = li.inflate(R.layout.dialog_export, null);
    	
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        _context);
 
        // set xml to alertdialog builder
        alertDialogBuilder.setView(promptView);
 
        final EditText editText = (EditText) promptView.findViewById(R.id.userInput);
        // Prefilled with a default title; whatever text is there on save becomes the note
        // description.
        editText.setText(_context.getString(R.string.multiple_choice5));
        // set dialog message
        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton(_context.getString(R.string.save),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Export also ends answering, the same as the end button.
                    DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
                    btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
                    btnEndResponse.setEnabled(false);
                    btnResend.setEnabled(false);
                	// The description and the answer list are handed to the handler before
                	// exportResult is called.
                	evernote.setNoteDescription(editText.getText().toString());
                    evernote.setResultArray(arrayAnswer,MULTIPLE_CHOICE_FIVE);
                    evernote.exportResult();
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("export", "multiple_choice_five");
                    // Saving ends the timed event here with an export parameter; onDestroy also
                    // calls endTimedEvent for the same event name.
                    FlurryAgent.endTimedEvent("moderator_in_activity", param);
                }
            })
            .setNegativeButton(_context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
 
            // create alert dialog
            AlertDialog alert = alertDialogBuilder.create();
            
            // show it
            alert.show();
    }
    
    /**
     * The graph toggle is hidden while layoutHide shows; on hiding it reappears only if the graph
     * view is current, since the list view has no graph type to switch.
     */
    public void toggleHideView(){
    	if(layoutHide.getVisibility() == View.INVISIBLE){
    		layoutHide.setVisibility(View.VISIBLE);
	        btnGraphToggle.setVisibility(View.INVISIBLE);
    	} else {
    		layoutHide.setVisibility(View.INVISIBLE);
	        if (currentResultViewIndex == RESULT_GRAPH_INDEX) {
		        btnGraphToggle.setVisibility(View.VISIBLE);
	        }    		
    	}
    }
    
    /**
     * Swaps between graph and list; returning to the graph shows its toggle only when layoutHide
     * is hidden, the same rule toggleHideView keeps.
     */
    public void toggleResultView() {
        btnToggle.setSelected(!btnToggle.isSelected());
        if (currentResultViewIndex == RESULT_GRAPH_INDEX) {
            currentResultViewIndex = RESULT_LIST_INDEX;
            btnGraphToggle.setVisibility(View.INVISIBLE);
        }
        else if (currentResultViewIndex == RESULT_LIST_INDEX) {
            currentResultViewIndex = RESULT_GRAPH_INDEX;
	        if(layoutHide.getVisibility() == View.INVISIBLE){
		        btnGraphToggle.setVisibility(View.VISIBLE);
		        btnGraphToggle.bringToFront();
	        }
        }
        replaceResultView(currentResultViewIndex);
    }

    public void toggleResultGraphView() {
        // The flipper is emptied and a new instance of the other graph kind is added, so it holds
        // one child at a time; the old view object is dropped.
        viewFlipper.removeAllViews();
        if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
            currentResultGraphType = RESULT_BAR_GRAPH_INDEX;
            if (resultBarGraphView != null) {
                resultBarGraphView = null;
            }
            resultBarGraphView = new MultiChoiceFiveResultBarGraphView(_context, answersType);
            viewFlipper.addView(resultBarGraphView.getView());
        }
        else if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
            currentResultGraphType = RESULT_PIE_GRAPH_INDEX;
            if (resultGraphView != null) {
                resultGraphView = null;
            }
            resultGraphView = new MultiChoiceFiveResultGraphView(_context, answersType);
            viewFlipper.addView(resultGraphView.getView());
        }
        // After removeAllViews the flipper's index is back at 0, so with one child showNext wraps
        // back to that child.
        viewFlipper.showNext();
        // Fills the new graph with all answers received so far.
        refreshView(arrayAnswer);
        btnGraphToggle.setSelected(!btnGraphToggle.isSelected());
        btnGraphToggle.bringToFront();
        // Saved so the next onCreateView opens with the same graph kind.
        SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_FIVE_GRAPH_KEY, currentResultGraphType);
    }

    /**
     * Rebuilds the chosen view from scratch each call; the refreshView call at the end then loads
     * the current answers into it.
     */
    public void replaceResultView(int resultViewIndex) {
        currentResultViewIndex = resultViewIndex;
        viewFlipper.removeAllViews();
        switch (resultViewIndex) {
            case RESULT_GRAPH_INDEX:
                if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
                    if (resultBarGraphView != null)
                        resultBarGraphView = null;
                    resultBarGraphView = new MultiChoiceFiveResultBarGraphView(_context, answersType);
                    resultBarGraphView.refreshView(arrayAnswer);
                    viewFlipper.addView(resultBarGraphView.getView());
                }
                else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
                    if (resultGraphView != null)
                        resultGraphView = null;
                    resultGraphView = new MultiChoiceFiveResultGraphView(_context, answersType);
                    viewFlipper.addView(resultGraphView.getView());
                }
                viewFlipper.showNext();
                break;
            case RESULT_LIST_INDEX:
                if (resultListView != null) {
                    resultListView = null;
                }
                resultListView = new MultiChoiceFiveResultListView(_context, answersType);
                viewFlipper.addView(resultListView.getView());
                viewFlipper.showNext();
                break;
            // Any other index leaves the flipper empty; refreshView then only updates the count.
            default: break;
        }
        refreshView(arrayAnswer);
    }

    /**
     * Example: with answersType 1 the a_set is {"a":"","b":"","c":"","d":"","e":""}; with 2 it
     * uses keys "1" to "5". Option labels are empty strings and q and desired_a are null, so only
     * the option keys and the sequence number carry content.
     */
    public void sendQuestion(int seq) {
        questionSeq = seq;
        JSONObject aset = new JSONObject();
        try{
            if (answersType == TYPE_ABC) {
                aset.put("a", "");
                aset.put("b", "");
                aset.put("c", "");
                aset.put("d", "");
                aset.put("e", "");
            } else {
                aset.put("1", "");
                aset.put("2", "");
                aset.put("3", "");
                aset.put("4", "");
                aset.put("5", "");
            }
        } catch (JSONException e) {
            // If a put fails, the partly built aset is still sent.
            e.printStackTrace();
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("seq", seq);
        data.put("q_type", "text");
        data.put("a_type", "objective");
        data.put("q", null);
        data.put("a_set", aset);
        data.put("desired_a", null);

        DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);
        // Prints the outgoing payload to standard output.
        System.out.println("show me data = " + data);
    }

    /**
     * Expects "username" and "a" keys in the incoming JSON.
     */
    public void receivedAnswer(JSONObject json) {
        HashMap<String, Object> answer = new HashMap<String, Object>();
        try {
            answer.put("username", json.getString("username"));
            answer.put("answer", json.getString("a"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrayAnswer.add(answer);
        refreshView(arrayAnswer);

    }

    /**
     * The parameter shadows the field of the same name; every call in this class passes that
     * field. Only the view matching both current indices is refreshed, and a null view is skipped.
     * The count label is updated on every call.
     */
    public void refreshView(ArrayList<HashMap<String, Object>> arrayAnswer) {
        switch (currentResultViewIndex){
            case RESULT_GRAPH_INDEX:
                if (currentResultGraphType == RESULT_BAR_GRAPH_INDEX) {
                    if(resultBarGraphView != null) {
                        resultBarGraphView.refreshView(arrayAnswer);
                    }
                }
                else if (currentResultGraphType == RESULT_PIE_GRAPH_INDEX) {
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
            default: break;
        }
        setResponseText();
    }
}
