package kr.co.lorrelin.ppp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.R;

/**
 * The shared note inside ClientActivity, shown from the waiting screen. It loads the URL stored
 * under SHARED_NOTE_URL the same way ClientBoardActivity does; back is handled by the activity.
 */
public class ClientBoardFragment extends Fragment {

	private Context _context = null;
	private View _view = null;
	private WebView noteView;
	final private String SHARED_NOTE_URL =
			"SharedNoteUrlForClient";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this._context = getActivity();
		this._view = inflater.inflate(R.layout.activity_client_board, container, false);

		noteView = (WebView) this._view.findViewById(R.id.webview);
		refreshWebView();

		return this._view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void refreshWebView() {
		String url = SharedPreferenceHelper.loadString(_context,
				SHARED_NOTE_URL, "");

		// The settings are applied before loadUrl, so the first page already uses them.
		WebSettings set = noteView.getSettings();
		set.setBuiltInZoomControls(true);
		set.setJavaScriptEnabled(true);
		set.setSupportZoom(true);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		set.setDisplayZoomControls(false);
		set.setAllowContentAccess(true);

		noteView.loadUrl(url);
		noteView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("wb", "click url : " + url);
				String viewerUrl;
				// Office and PDF documents are opened through the Google Docs viewer
				if (url.endsWith("pdf") || url.endsWith("pptx")
						|| url.endsWith("ppt") || url.endsWith("xls")
						|| url.endsWith("xlsx")) {
					viewerUrl = String.format("%s%s",
							"https://docs.google.com/viewer?url=", Uri.encode(url));
					noteView.loadUrl(viewerUrl);
				} else {
					noteView.loadUrl(url);
				}

				// Every link loads inside this same WebView.
				return true;
			}
		});
	}
}
