/*
 * Lets a client answer a true-or-false question with one of two buttons. onCreateView wires both
 * buttons and loads their localized labels. onActivityCreated starts a timed Flurry event that
 * onDestroy ends, and setQuestion stores the question number. A tap in onClick maps the button to
 * a wire value, a display label and a colour string, sends the value to moderators through
 * DWHandler, disables both buttons and passes the label and colour to ClientActivity for the
 * waiting screen.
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

public class ClientTrueFalseFragment extends Fragment implements View.OnClickListener {

    private Context _context = null;
    private View _view = null;
    /**
     * Static, so it is shared by every instance of this class; the value from the last setQuestion
     * call is what onClick sends as seq.
     */
    private static int questionSeq;
    private String sTrue;
    private String sFalse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._context = getActivity();
        this._view = inflater.inflate(R.layout.client_torf_fragment, container, false);

        Button btnTrue = (Button) this._view.findViewById(R.id.btnTrue);
        btnTrue.setOnClickListener(this);
        Button btnFalse = (Button) this._view.findViewById(R.id.btnFalse);
        btnFalse.setOnClickListener(this);

        ArrayList<Button> arrayBtn = new ArrayList<Button>();
        arrayBtn.add((Button) this._view.findViewById(R.id.btnTrue));
        arrayBtn.add((Button) this._view.findViewById(R.id.btnFalse));
        ButtonHelper.buttonExclusiveTouch((Button)this._view.findViewById(R.id.btnTrue), arrayBtn);
        ButtonHelper.buttonExclusiveTouch((Button) this._view.findViewById(R.id.btnFalse), arrayBtn);

        // Localized labels for display on the waiting screen, kept apart from the fixed "true" and
        // "false" values sent to moderators.
        sTrue = (String)this._context.getText(R.string.input_true);
        sFalse = (String)this._context.getText(R.string.input_false);

        return this._view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "true_or_false");
        // Timed event, closed in onDestroy with the same name and parameter.
        FlurryAgent.logEvent("client_in_activity", param, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "true_or_false");
        FlurryAgent.endTimedEvent("client_in_activity", param);
    }

    /**
     * Keeps only the sequence number; the JSON is logged and otherwise unused.
     */
    public void setQuestion(int seq, JSONObject json) {
        questionSeq = seq;

        Log.d("wb", "setQuestion : " + json);
    }

    /**
     * Hands the display label and colour string to ClientActivity, marks the last answer as a
     * selection, then swaps in the waiting fragment.
     */
    public void showWaitingFragment(String lastAnswer, String bgColor) {
        ClientActivity activity = (ClientActivity)getActivity();
        activity.setLastSelectedAnswer(lastAnswer, bgColor);
        activity.setAnswerState(ClientActivity.LAST_ANSWER_TYPE_SELECTION);
        activity.replaceFragment(ClientActivity.WAITING_FRAGMENT_INDEX);
    }

    @Override
    public void onClick(View v) {
        String answer = null;
        String bgColor = null;
        String lastAnswer = null;

        // Only the two buttons wired in onCreateView use this listener in this class, so one case
        // sets all three values; btnFalse, for example, gives "false", "#d9626b" and the false
        // label.
        switch (v.getId()) {
            case R.id.btnTrue:
                answer = "true";
                bgColor = "#ffcc33";
                lastAnswer = sTrue;
                break;

            case R.id.btnFalse:
                answer = "false";
                bgColor = "#d9626b";
                lastAnswer = sFalse;
                break;
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("seq", questionSeq);
        data.put("username", SharedPreferenceHelper.loadString(_context, "user_name_key", null));
        data.put("a_type", "torf");
        data.put("a", answer);
        // The wire value goes out with answer type torf, broadcast to moderators.
        DWHandler.getInstance(this._context).sendMessage(DWProtocol.CMD_CLIENT_SUBMIT_ANSWER, DWProtocol.FLAG_BROADCAST_MODERATORS, data);

        Button btnTrue = (Button) this._view.findViewById(R.id.btnTrue);
        // Both buttons are disabled so a second tap cannot send another answer before the screen
        // changes.
        btnTrue.setEnabled(false);
        Button btnFalse = (Button) this._view.findViewById(R.id.btnFalse);
        btnFalse.setEnabled(false);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("username", SharedPreferenceHelper.loadString(_context, "user_name_key", null));
        param.put("seq", String.valueOf(questionSeq));
        param.put("a_type", "torf");
        param.put("a", answer);
        // Ends the timed event client_answer_submitted with the user, question number, answer type
        // and chosen value.
        FlurryAgent.endTimedEvent("client_answer_submitted", param);

        showWaitingFragment(lastAnswer, bgColor);
    }
}
