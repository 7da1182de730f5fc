/*
 * Lets a client type a free-text answer to the current question and send it. onCreateView wires
 * the submit button and a live character counter. onActivityCreated resets the counter and starts
 * a timed Flurry event that onDestroy ends, and setQuestion records the question number. On
 * submit, onClick checks the length, sends the answer to moderators through DWHandler, locks the
 * inputs and asks ClientActivity to switch to the waiting screen with the typed text.
 */
package kr.co.lorrelin.ppp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.ClientActivity;
import kr.co.lorrelin.pingpong.R;

import org.json.JSONObject;

public class ClientShortAnswerFragment extends Fragment implements View.OnClickListener {

    private Context _context = null;
    private View _view = null;
    private EditText edtInput;
    private TextView txtInputCount;
    /**
     * Static, so every instance of this class shares it; it holds the number from the last
     * setQuestion call and is sent as seq with the answer.
     */
    private static int questionSeq;
    /**
     * Upper length shown in the counter and checked in onClick before sending.
     */
    private static final int INPUT_TEXT_COUNT = 40;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._context = getActivity();
        this._view = inflater.inflate(R.layout.client_shortanswer_fragment, container, false);

        Button btnSubmit = (Button) this._view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        edtInput = (EditText) this._view.findViewById(R.id.edtxtInput);
        txtInputCount = (TextView) this._view.findViewById(R.id.txtTextCount);
        edtInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit and shows the current length against the limit, so typing
                // "hello" shows (5/40).
                txtInputCount.setText("(" + s.length() + "/" + INPUT_TEXT_COUNT + ")");
            }
        });

        return this._view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the zero count up front, since afterTextChanged only fires once the text is
        // edited.
        txtInputCount.setText("(0/" + INPUT_TEXT_COUNT + ")");

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "short_answer");
        // The true flag makes this a timed event; onDestroy ends it with the same name and
        // parameter.
        FlurryAgent.logEvent("client_in_activity", param, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "short_answer");
        FlurryAgent.endTimedEvent("client_in_activity", param);
    }

    /**
     * Only the sequence number is kept; the JSON question is logged and otherwise unused.
     */
    public void setQuestion(int seq, JSONObject json) {
        questionSeq = seq;

        Log.d("wb", "setQuestion : " + json);
    }

    /**
     * Gives ClientActivity the typed text, marks the last answer as a short answer, then replaces
     * this fragment with the waiting one.
     */
    public void showWaitingFragment(String lastShortAnswer) {
        ClientActivity activity = (ClientActivity)getActivity();
        activity.setLastShortAnswer(lastShortAnswer);
        activity.setAnswerState(ClientActivity.LAST_ANSWER_TYPE_SHORTANSWER);
        activity.replaceFragment(ClientActivity.WAITING_FRAGMENT_INDEX);
    }

    @Override
    public void onClick(View v) {
        String answer = edtInput.getText().toString();
        // Empty input does nothing. Text over 40 characters, for example 41, shows a toast and
        // returns with the inputs still enabled so it can be edited.
        if (answer.length() > 0){
            if (answer.length() > INPUT_TEXT_COUNT)
            {
                Toast.makeText(this._context, this._context.getString(R.string.input_error), Toast.LENGTH_SHORT).show();
                return;
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("seq", questionSeq);
            data.put("username", SharedPreferenceHelper.loadString(_context, "user_name_key", null));
            data.put("a_type", "subjective");
            data.put("a", answer);
            // Sent with answer type subjective and broadcast to moderators; the username is read
            // from preferences with null given as the default.
            DWHandler.getInstance(this._context).sendMessage(DWProtocol.CMD_CLIENT_SUBMIT_ANSWER, DWProtocol.FLAG_BROADCAST_MODERATORS, data);

            Button btnSubmit = (Button) this._view.findViewById(R.id.btnSubmit);
            // Locks the button and field so the same answer cannot be submitted a second time
            // before the screen changes.
            btnSubmit.setEnabled(false);
            edtInput.setEnabled(false);

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("username", SharedPreferenceHelper.loadString(_context, "user_name_key", null));
            param.put("seq", String.valueOf(questionSeq));
            param.put("a_type", "subjective");
            param.put("a", answer);
            // Ends the timed event client_answer_submitted, attaching the user, question number,
            // answer type and text.
            FlurryAgent.endTimedEvent("client_answer_submitted", param);

            showWaitingFragment(answer);
        }
    }
}
