/*
 * Shows the students' drawn answers to a drawing question in a WebView page loaded from assets,
 * and gives the moderator buttons to end the round, resend the question, show or hide names, and
 * export the answers. Each incoming answer arrives through refreshView. It is kept in arrayList,
 * and also in arrayExpList if the exporter is logged in at that moment. It is then pushed into the
 * page by addAnswer, and refreshNumResponses updates the count. sendQuestion stores questionSeq so
 * the resend button can repeat the same question. onCreateView must run before onActivityCreated,
 * which loads the page and starts the timed analytics event that export and onDestroy end.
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
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.AsyncImageDownloadTask;
import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorDrawFragment extends Fragment {

	private Context _context = null;
	private View _view = null;

	/**
	 * Result kind passed to setResultArray together with arrayExpList when exporting.
	 */
	private static final int DRAW_ANSWER	= 4;
	
	private TextView txtResponse;
	private Button btnEndResponse;
	private Button btnExport;
	private RelativeLayout layoutHide;
	private RelativeLayout layoutDetail;
	private Button btnResend;
	private ImageView imgDetail;
	private WebView drawResultView;
	
	private EvernoteHandler evernote = null;
	/**
	 * Every received answer, whatever the login state; its size is the response count shown in
	 * txtResponse. Nothing in this class removes entries.
	 */
	private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String,String>>();
	/**
	 * Filled only with answers that arrive while EvernoteHandler reports a login, so answers
	 * received before logging in are not part of the export.
	 */
	private ArrayList<HashMap<String, Object>> arrayExpList = new ArrayList<HashMap<String,Object>>();
	
	AsyncImageDownloadTask downloadTask = null;
	
	// Toggle Button
	private Button btnToggle;
	/**
	 * Set by sendQuestion and reused by the resend button; stays 0 until sendQuestion has been
	 * called.
	 */
	private int questionSeq;
	
	/**
	 * The script calls in addAnswer and toggleNames expect this page to define functions named
	 * addAnswer and toggleNames.
	 */
	public static final String DRAW_RESULT_HTML_FILEPATH = "file:///android_asset/draw_results.html";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_context = getActivity();
		
		View v = inflater.inflate(R.layout.moderator_draw_fragment, container, false);
		_view = v;

		drawResultView = (WebView)_view.findViewById(R.id.drawResultView);
		// Answers and name toggling reach the page only as JavaScript calls, so scripting must be
		// on.
		drawResultView.getSettings().setJavaScriptEnabled(true);
		drawResultView.setWebViewClient(new WebViewClient()
		{
		    // Returning true for every URL keeps the view from navigating away from the results
		    // page.
		    public boolean shouldOverrideUrlLoading (WebView view, String url) {
		        return true;
		    }
		});
		drawResultView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Page console output is logged under the "wb" tag; returning true marks the
				// message as handled.
				Log.d("wb", cm.message() + " -- From line "
			             + cm.lineNumber() + " of "
			             + cm.sourceId());
				
				return true;
			}});
		
		evernote = EvernoteHandler.getInstance(_context);
		
		// Initialize widgets
		txtResponse = (TextView)_view.findViewById(R.id.txtResponse);
		btnEndResponse = (Button)_view.findViewById(R.id.btnEndResponse);
		btnExport = (Button)_view.findViewById(R.id.btnExport);
		btnResend = (Button)_view.findViewById(R.id.btnResend);
		
		layoutHide = (RelativeLayout)_view.findViewById(R.id.layoutHide);
		layoutHide.setVisibility(View.INVISIBLE);
		
		layoutDetail = (RelativeLayout)_view.findViewById(R.id.layoutDetail);
		layoutDetail.setVisibility(View.INVISIBLE);
		// Tapping the detail overlay clears its bitmap before hiding it, so the full image is not
		// kept while hidden.
		layoutDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				imgDetail.setImageBitmap(null);
				layoutDetail.setVisibility(View.INVISIBLE);
			}
		});
		imgDetail = (ImageView)_view.findViewById(R.id.imgDetail);
		
		// Event processing
		btnEndResponse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Broadcasts the cancel command with an empty payload, then disables end and
				// resend so neither can be pressed again. onActivityCreated re-enables only the
				// end button.
				DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());

				btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
				btnEndResponse.setEnabled(false);
				// disable resend button
				btnResend.setEnabled(false);
				
			}
		});
		
		btnExport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// needs to login evernote or not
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
					builder.create().show();
				} else {
					
					exportData();
				}
			}
		});
		
		btnToggle = (Button)_view.findViewById(R.id.btnToggle);
		btnToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((Activity)_context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The button's selected state holds the current name visibility;
						// refreshView reads it too, so answers added later match the toggle.
						btnToggle.setSelected(!btnToggle.isSelected());
						toggleNames(btnToggle.isSelected());
					}
				});
			}
		});
		
		btnResend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// send a question again
				sendQuestion(questionSeq);
				Toast.makeText(_context, R.string.question_resend, Toast.LENGTH_SHORT).show();
			}
		});
		
		return _view;
	}
		
	/**
	 * Asks for a note description, prefilled with the drawing title. The dialog can't be dismissed
	 * by back or an outside tap. Saving ends the round as the end button does and exports
	 * arrayExpList.
	 */
	public void exportData() {
		
		// The dialog view is inflated with a null parent because the dialog itself supplies the
		// container.
		LayoutInflater inflater = LayoutInflater.from(_context);
		View promptView = inflater.inflate(R.layout.dialog_export, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
		alertDialogBuilder.setView(promptView);
		
		final EditText editText = (EditText)promptView.findViewById(R.id.userInput);
		editText.setText(_context.getString(R.string.drawing));
		
		// Not cancelable, so back or an outside tap cannot close it; only Save or Cancel can.
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(_context.getString(R.string.save), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// end the round, the same as the end response button
					DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());
					btnEndResponse.setBackgroundColor(Color.parseColor(_context.getString(R.color.end_response_focus)));
					btnEndResponse.setEnabled(false);
					btnResend.setEnabled(false);
					
					// Description and result array must be set before exportResult, which works
					// from whatever they hold at that point.
					evernote.setNoteDescription(editText.getText().toString());
					evernote.setResultArray(arrayExpList, DRAW_ANSWER);
					evernote.exportResult();
			
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("export", "draw");
					// Ends the timed event that onActivityCreated started, tagged as a drawing
					// export.
					FlurryAgent.endTimedEvent("moderator_in_activity", param);
				}
			})
			.setNegativeButton(_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();					
				}
			});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialize variables
		btnEndResponse.setEnabled(true);
		
		// Color value 0 is fully transparent, so the fragment background shows behind the page.
		drawResultView.setBackgroundColor(0);
		drawResultView.loadUrl(DRAW_RESULT_HTML_FILEPATH);
		
		// Shows the size of arrayList, which is 0 on a fresh fragment.
		refreshNumResponses();
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "draw");
		// The final true makes this a timed event, closed by endTimedEvent on export or in
		// onDestroy.
		FlurryAgent.logEvent("moderator_in_activity", param, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("activity", "draw");
		FlurryAgent.endTimedEvent("moderator_in_activity", param);
	}
	
	public void refreshNumResponses() {
		
		// A null _context makes the cast-and-call throw here, and that is logged instead of
		// crashing. When called off the UI thread, the Runnable runs later, outside this try.
		try {
			((Activity)_context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					txtResponse.setText(String.valueOf(arrayList.size()));				}
			});
		} catch (NullPointerException e) {
			Log.d("wb", "NullPointerException : don't refresh");
		}
	}
	
	public void toggleHideView() {
		
		// Flips layoutHide between visible and invisible; the detail overlay is hidden in either
		// case.
		if (layoutHide.getVisibility() == View.INVISIBLE) {
			layoutHide.setVisibility(View.VISIBLE);
		} else {
			layoutHide.setVisibility(View.INVISIBLE);
		}
		
		layoutDetail.setVisibility(View.INVISIBLE);
	}
		
	public void sendQuestion(int seq)
	{
		// Stored before sending so a later resend repeats this sequence number.
		questionSeq = seq;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("seq", seq);
		// Asks for an image answer to a text question; the question text and expected answer are
		// sent as null.
		data.put("q_type", "text");
		data.put("a_type", "image");
		data.put("q", null);
		data.put("desired_a", null);
		
		DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);
	}
	
	/**
	 * Requires "username" and "a" (the image URL). If either is missing, the JSONException is
	 * printed and the answer is dropped, because both reads happen before anything is recorded.
	 */
	public void refreshView(JSONObject json) {
		
		try {
			// here is a moderator section
			
			HashMap<String, Object> evernoteData = new HashMap<String, Object>();
			
			String userName = json.getString("username");
			String downUrl = json.getString("a");
			
			// check whether to login the evernote or not
			// if evernote service is unavailable, it can't be added data
			if (evernote.isLogin()) {
				evernoteData.put("username", userName);
				evernoteData.put("url", downUrl);
				
				arrayExpList.add(evernoteData);
			}
			
			HashMap<String, String> answer = new HashMap<String, String>();
			answer.put("username", userName);
			answer.put("url", downUrl);
			arrayList.add(answer);
			
			// Passes the current toggle state so the new answer's name shows or hides like the
			// existing ones.
			addAnswer(userName, downUrl, btnToggle.isSelected());
			refreshNumResponses();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies by screen density; at density 2.0, 16 dp gives 32 px.
	 */
	public static float convertDPToPixel(float dp, Context context){
	    return dp * context.getResources().getDisplayMetrics().density;
	}
	
	private void addAnswer(final String name, final String imageUrl, final boolean isNameVisible) {
		
		Log.d("wb", "URL = " + imageUrl);
		
		// ASCII apostrophes become U+2019 before quoting, so O'Neil is shown as O’Neil.
		String escapedName = name.replace("'", "\u2019");
		
		// quote both strings so answer data can't break out of the script
		final String js = String.format("addAnswer(%s, %s, %s);",
				JSONObject.quote(escapedName),
				isNameVisible ? "true" : "false",
				JSONObject.quote(imageUrl));
		
		((Activity)_context).runOnUiThread(new Runnable() {
			
			@SuppressLint("NewApi")
			@Override
			public void run() {
				
				try {
					// evaluateJavascript is looked up by reflection; if the method is not found or
					// the call throws, the javascript: URL fallback runs instead. The null
					// callback discards the result.
					Method method = WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
					method.invoke(drawResultView, js, null);
				} catch (Exception e) {
					drawResultView.loadUrl("javascript: " + js);
				}
			}
		});
	}
	
	private void toggleNames(final boolean showNames) {
		
		// Always sent as a javascript: URL, with no reflective evaluateJavascript attempt.
		final String js = String.format("toggleNames(%s);", showNames ? "true" : "false");
		
		((Activity)_context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				drawResultView.loadUrl("javascript: " + js);
			}
		});
	}
}
