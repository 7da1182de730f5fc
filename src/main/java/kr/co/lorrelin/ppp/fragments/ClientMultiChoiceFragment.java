/*
 * Shows four answer buttons for a multiple-choice question and submits the tapped one to the
 * moderators. When answersType is MENU_123, onCreateView relabels the buttons 1 to 4, and
 * setQuestion records the sequence number sent with each answer. On a tap, the lowercased label
 * and the sequence go out through DWHandler, the four buttons are disabled, a Flurry timed event
 * ends, and ClientActivity receives the answer and its color before switching to the waiting
 * fragment. A timed Flurry event spans from onActivityCreated to onDestroy.
 */
package kr.co.lorrelin.ppp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.ButtonHelper;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.ClientActivity;
import kr.co.lorrelin.pingpong.R;

import org.json.JSONObject;

public class ClientMultiChoiceFragment extends Fragment implements View.OnClickListener{

	private Context _context = null;
	private View _view = null;
    /**
     * Read only in onCreateView, so it has to be set before the view is created; values other than
     * MENU_123 leave the layout's labels unchanged.
     */
    public int answersType;
	/**
	 * Static and shared by all instances; it stays 0 until setQuestion runs.
	 */
	private static int questionSeq;
    private static final int MENU_123 = 2;
    private Button aButton, bButton, cButton, dButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_context = getActivity();

		View v = inflater.inflate(R.layout.client_multichoice_fragment,
				container, false);
		_view = v;

		/* a answer */
		((Button) _view.findViewById(R.id.btnA))
				.setOnClickListener(this);
		/* b answer */
		((Button) _view.findViewById(R.id.btnB))
				.setOnClickListener(this);
		/* c answer */
		((Button) _view.findViewById(R.id.btnC))
				.setOnClickListener(this);
		/* d answer */
		((Button) _view.findViewById(R.id.btnD))
				.setOnClickListener(this);

		/* Touch Exclusive*/
		ArrayList<Button> arrayBtn = new ArrayList<Button>();
		arrayBtn.add((Button)_view.findViewById(R.id.btnA));
		arrayBtn.add((Button)_view.findViewById(R.id.btnB));
		arrayBtn.add((Button)_view.findViewById(R.id.btnC));
		arrayBtn.add((Button)_view.findViewById(R.id.btnD));

		// Every button is given the full list, so ButtonHelper can keep a touch on one of them
		// exclusive of the other three.
		ButtonHelper.buttonExclusiveTouch((Button)_view.findViewById(R.id.btnA), arrayBtn);
		ButtonHelper.buttonExclusiveTouch((Button)_view.findViewById(R.id.btnB), arrayBtn);
		ButtonHelper.buttonExclusiveTouch((Button)_view.findViewById(R.id.btnC), arrayBtn);
		ButtonHelper.buttonExclusiveTouch((Button)_view.findViewById(R.id.btnD), arrayBtn);

		aButton = (Button)_view.findViewById(R.id.btnA);
		bButton = (Button)_view.findViewById(R.id.btnB);
		cButton = (Button)_view.findViewById(R.id.btnC);
		dButton = (Button)_view.findViewById(R.id.btnD);
        if(answersType == MENU_123 ) {
            aButton.setText("1");
            bButton.setText("2");
            cButton.setText("3");
            dButton.setText("4");
        }

		return _view;
	}
	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "multiple_choice");
        // The third argument, true, makes this a timed event, closed under the same name in
        // onDestroy.
        FlurryAgent.logEvent("client_in_activity", param, true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "multiple_choice");
        FlurryAgent.endTimedEvent("client_in_activity", param);
    }

	/*
	 * New question arrived
	 */
	public void setQuestion(int seq, JSONObject question) {
		questionSeq = seq;
		Log.d("wb", "setQuestion : " + question);
	}

	/**
	 * Needs the host activity to be a ClientActivity; it stores the answer and color, sets the
	 * selection answer type, and only then replaces the fragment.
	 */
	public void showWaitingFragment(String lastAnswer, String bgColor ) {
		ClientActivity activity = (ClientActivity) getActivity();
		activity.setLastSelectedAnswer(lastAnswer, bgColor);
		activity.setAnswerState(ClientActivity.LAST_ANSWER_TYPE_SELECTION);
		activity.replaceFragment(ClientActivity.WAITING_FRAGMENT_INDEX);
	}

	@Override
	public void onClick(View v) {

		/* flurry click check */
		HashMap<String, String> param;

		String answer = null;
        String bgColor = null;

		switch (v.getId()) {
		case R.id.btnA:
			// The label is the submitted value, so "A" becomes "a" on the wire, and "1" is sent as
			// is in MENU_123 mode.
			answer = (String)aButton.getText();
            bgColor = "#d9626b";
			break;
		case R.id.btnB:
			answer = (String)bButton.getText();
            bgColor = "#ff9659";
			break;
		case R.id.btnC:
			answer = (String)cButton.getText();
            bgColor = "#ffcc33";
			break;
		case R.id.btnD:
			answer = (String)dButton.getText();
            bgColor = "#47ccab";
			break;
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", questionSeq);
		data.put("username",
				SharedPreferenceHelper.loadString(_context,
                        ClientJoinFragment.USER_NAME_KEY, null));
		data.put("a_type", "objective");
		// Only the four buttons above are registered to this listener, so answer is never null
		// here.
		data.put("a", answer.toLowerCase());
        DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_CLIENT_SUBMIT_ANSWER, DWProtocol.FLAG_BROADCAST_MODERATORS, data);

		((Button) _view.findViewById(R.id.btnA))
				.setEnabled(false);
		((Button) _view.findViewById(R.id.btnB))
				.setEnabled(false);
		((Button) _view.findViewById(R.id.btnC))
				.setEnabled(false);
		((Button) _view.findViewById(R.id.btnD))
				.setEnabled(false);

		/* flurry time check */
		param = new HashMap<String, String>();
		param.put("username",
				SharedPreferenceHelper.loadString(_context,
                        ClientJoinFragment.USER_NAME_KEY, null));
		param.put("seq", String.valueOf(questionSeq));
		param.put("a_type", "objective");
		// The analytics parameters carry the unlowercased label.
		param.put("a", answer);
		FlurryAgent.endTimedEvent("client_answer_submitted",
				param);
		/* flurry time check */

		/*
		 * Show Waiting fragment
		 */
		showWaitingFragment(answer, bgColor);
	}
}
