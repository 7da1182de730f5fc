package kr.co.lorrelin.ppp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.net.helper.Logger;
import kr.co.lorrelin.net.helper.SimpleHttpResponse;
import kr.co.lorrelin.pingpong.ClientActivity;
import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.subviews.BrushSetView;
import kr.co.lorrelin.ppp.subviews.DrawView;

import org.json.JSONObject;

/**
 * Drawing answer screen. A submit saves the drawing as a PNG for the waiting screen, uploads it,
 * sends the returned image URL as the answer and switches the host activity to the waiting screen.
 */
public class ClientDrawFragment extends Fragment implements View.OnClickListener {

    private Context _context = null;
    private View _view = null;
    private DrawView drawView;
    private BrushSetView brushSetView;
    private Button btnSubmit;
    /**
     * Static, so every instance shares the last sequence passed to setQuestion.
     */
    private static int questionSeq;
    /**
     * The drawing is kept in this one file, so each submit replaces the previous drawing.
     */
    private static final String DRAWING_FILE_NAME = "last_drawing.png";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._context = getActivity();
        this._view = inflater.inflate(R.layout.fragment_client_draw, container, false);

        btnSubmit = (Button) this._view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        // The pen starts as the brush set stands before any click: black at width index 1 (10),
        // fully opaque.
        drawView = (DrawView) this._view.findViewById(R.id.drawView);
        drawView.init(255);
        drawView.setPaintWidth(10);
        drawView.setPaintColor(Color.parseColor(this._context.getString(R.color.draw_black)));

        brushSetView = (BrushSetView) this._view.findViewById(R.id.brushSetView);
        brushSetView.setBrushListener(new BrushSetView.BrushSetListener() {

            @Override
            public void setWidth(int width) {
                drawView.setPaintWidth(width);
            }

            @Override
            public void setColor(int color) {
                drawView.setPaintColor(color);
            }

            @Override
            public void erase() {
                drawView.setEraser();
            }

            @Override
            public void eraseAll() {
                // Same confirmation as the board's erase-all.
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setMessage(R.string.paint_clear_a);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawView.clear();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        return this._view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "drawing");
        FlurryAgent.logEvent("client_in_activity", param, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("activity", "drawing");
        FlurryAgent.endTimedEvent("client_in_activity", param);
    }

    /**
     * The JSON is only logged; only the sequence number is kept.
     */
    public void setQuestion(int seq, JSONObject json) {
        questionSeq = seq;

        Log.d("wb", "setQuestion : " + json);
    }

    /**
     * Called by the activity after a tablet's configuration changed. The drawing layer is resized
     * once the new layout has given it its size.
     */
    public void resizeDrawView() {
        if (drawView == null) {
            return;
        }

        drawView.post(new Runnable() {
            @Override
            public void run() {
                drawView.setResizeView();
            }
        });
    }

    /**
     * The drawing's Uri is stored on the activity before the fragment is swapped, so the waiting
     * screen can show it.
     */
    public void showWaitingFragment(Uri lastDrawingUri) {
        ClientActivity activity = (ClientActivity) getActivity();
        activity.setLastDrawingImage(lastDrawingUri);
        activity.setAnswerState(ClientActivity.LAST_ANSWER_TYPE_DRAWING);
        activity.replaceFragment(ClientActivity.WAITING_FRAGMENT_INDEX);
    }

    @Override
    public void onClick(View v) {
        Bitmap bitmap = drawView.getBitmap();
        // The drawing layer has no bitmap until it has been laid out; there is nothing to send yet.
        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();

        // The waiting screen reads the drawing back from this file.
        Uri drawingUri = null;
        File file = new File(this._context.getCacheDir(), DRAWING_FILE_NAME);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(png);
            drawingUri = Uri.fromFile(file);
        } catch (IOException e) {
            Logger.e(e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.e(e.toString());
                }
            }
        }

        // Locked while the upload runs, so the same drawing is not sent twice.
        btnSubmit.setEnabled(false);
        drawView.setEnabled(false);

        NetworkHandler.getInstance(this._context).requestUploadImage(new UploadResponseHandler(drawingUri), png);
    }

    /**
     * Sends the uploaded image's URL as the answer. A failed upload gives a toast and unlocks the
     * screen so the student can submit again.
     */
    private class UploadResponseHandler extends Handler {
        private Uri drawingUri;

        UploadResponseHandler(Uri drawingUri) {
            this.drawingUri = drawingUri;
        }

        @Override
        public void handleMessage(Message msg) {
            // The round ended or another question arrived while uploading: this screen is gone,
            // so nothing is sent.
            if (!isAdded()) {
                return;
            }

            String url = null;
            try {
                Bundle bundle = msg.getData();
                SimpleHttpResponse response = bundle.getParcelable("httputil.async.result");
                JSONObject jsonObject = new JSONObject(response.getHttpResponseBodyAsString());
                Log.d("wb", "upload image : " + jsonObject);

                if (jsonObject.getString("result").equals("ok")) {
                    url = jsonObject.getString("url");
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }

            if (url == null) {
                Toast.makeText(_context, _context.getString(R.string.draw_upload_failed), Toast.LENGTH_SHORT).show();
                btnSubmit.setEnabled(true);
                drawView.setEnabled(true);
                return;
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("seq", questionSeq);
            data.put("username", SharedPreferenceHelper.loadString(_context, ClientJoinFragment.USER_NAME_KEY, null));
            data.put("a_type", "image");
            data.put("a", url);
            DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_CLIENT_SUBMIT_ANSWER, DWProtocol.FLAG_BROADCAST_MODERATORS, data);

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("username", SharedPreferenceHelper.loadString(_context, ClientJoinFragment.USER_NAME_KEY, null));
            param.put("seq", String.valueOf(questionSeq));
            param.put("a_type", "image");
            param.put("a", url);
            FlurryAgent.endTimedEvent("client_answer_submitted", param);

            showWaitingFragment(drawingUri);
        }
    }
}
