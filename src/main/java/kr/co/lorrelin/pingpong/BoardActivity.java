/*
 * Runs a drawing board over a web view that shows a chosen note, with a pen palette,
 * quick-question shortcuts that hand control to ModeratorActivity, and a presentation mode.
 * onCreate wires every button, and initPalette, initQuickMenu and selectedPenState reset the
 * selection flags and lastSelectedColor that the click handlers toggle. After a chosen note loads,
 * a script calls back through JSInterface with the page height, and reSizeDrawView stretches the
 * drawing layer to match, up to 4096 pixels. isCallModerator and isPaused work together across
 * onPause and onResume so that moving to ModeratorActivity keeps the shared socket, while any
 * other pause drops it and the next resume reconnects it.
 */
package kr.co.lorrelin.pingpong;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;
import kr.co.lorrelin.ppp.subviews.BoardBrushSetView;
import kr.co.lorrelin.ppp.subviews.DrawView;
import kr.co.lorrelin.ppp.subviews.EvernoteListDialog;
import kr.co.lorrelin.ppp.subviews.RandomNameDialog;
import kr.co.lorrelin.ppp.subviews.TimerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate turns on JavaScript for the note web view, which this annotation keeps lint from
 * flagging.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BoardActivity extends ActionBarActivity {
	/**
	 * Set to the newest instance in onCreate and returned by getContext(); dialogs and preference
	 * calls in the callbacks read it.
	 */
	private static Context _context = null;
	private DrawView drawView;
	private WebView evernoteView;
	private ActionBar actionBar;
	private RelativeLayout layoutGuide;
	private EvernoteHandler evernote = null;
	/**
	 * Set only by a pause that was not a move to ModeratorActivity; onResume reconnects the socket
	 * once and clears it.
	 */
	private boolean isPaused = false;
	/**
	 * Set just before ModeratorActivity is started so the pause that follows keeps the socket;
	 * onResume clears it.
	 */
	private boolean isCallModerator = false;

	//색상,선 굵기 조절 관련 변수
	private boolean isSelectedPen = false;
	/**
	 * Mirrors both quickLayout's visibility and btnQuickMenu's selected state.
	 */
	private boolean isQuickMenu = false;
	private boolean isSelectedEraser = false;
	private BoardBrushSetView settingView;
	private final String SHOWED_GUIDE_VIEW = "showed_guide_view";
	private final String PRESENTATION_GUIDE_TOAST = "showed_presentation_guide";
	/**
	 * Color index read by selectedPenState: 0 green, 1 yellow, 2 the purple resource on the pink
	 * button; any other value leaves the paint color unchanged.
	 */
	private int lastSelectedColor;

	//빠른 질문업무 메뉴, 프레젠테이션 모드 관련 버튼
	private RelativeLayout quickLayout = null;
	private Button btnQuickMenu1;
	private Button btnQuickMenu2;
	private Button btnQuickMenu3;
	private Button btnQuickMenu4;
	private Button btnQuickMenu5;
	private Button btnHideGuide;
	private Button btnQuickMenu;
	private Button btnEraser;
	private Button btnDeleteAll;
	private Button btnColorGreen;
	private Button btnColorYellow;
	private Button btnColorPink;
	private Button btnPen;
	private Button btnClosePresentation;

	/**
	 * Upper bound, in screen pixels, for the combined height checked in reSizeDrawView.
	 */
	private final int DRAW_HEIGHT_MAX = 4096;
	/**
	 * Preference key for the chosen note URL; noteShare reads it and the clear action resets it to
	 * an empty string.
	 */
	private final String SHARED_NOTE_URL = "SharedNoteUrl";
	private View backgroundView = null;

	/**
	 * Captured in onCreateOptionsMenu and null until then, so every caller checks it before
	 * toggling the share item.
	 */
	private static Menu actionMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board);
		_context = this;
		
		actionBar = getSupportActionBar();
		try {
            // The icon is set by looking up setIcon(int) through reflection; any failure is only
            // printed and the bar keeps its default icon.
            final Method setIconMethod =
                    ActionBar.class.getDeclaredMethod("setIcon", new Class[] { int.class });
            setIconMethod.invoke(actionBar,
                    R.drawable.teacher_action_pingpong);
        } catch(final Exception e) {
            e.printStackTrace();
        }
		actionBar.setDisplayHomeAsUpEnabled(true);

		ColorDrawable c = new ColorDrawable(
				Color.parseColor("#FF3F9943"));
		// Alpha 200 out of 255 keeps the green bar slightly see-through.
		c.setAlpha(200);
		actionBar.setBackgroundDrawable(c);
		
		evernote = EvernoteHandler.getInstance(this);

		drawView = (DrawView) findViewById(R.id.drawView);
		drawView.init(150);
		drawView.clear();
		// Drawing starts disabled, so touches leave no marks until the pen button enables the
		// layer.
		drawView.setEnabled(false);
		// Green matches lastSelectedColor's default of 0.
		drawView.setPaintColor(Color.parseColor(_context.getString(R.color.board_draw_green)));

		layoutGuide = (RelativeLayout) findViewById(R.id.layoutGuide);
		layoutGuide.setVisibility(View.INVISIBLE);

		// The flag is saved as soon as the guide is shown, so it appears on the first launch only,
		// even if the user never dismisses it.
		if (!SharedPreferenceHelper.loadBoolean(_context, SHOWED_GUIDE_VIEW, false)) {
			layoutGuide.setVisibility(View.VISIBLE);
			SharedPreferenceHelper.saveBoolean(_context, SHOWED_GUIDE_VIEW, true);
		}

		quickLayout = (RelativeLayout)findViewById(R.id.quickMenu);
		quickLayout.setVisibility(View.INVISIBLE);

		//빠른 질문 업무 버튼 관련
		btnQuickMenu1 = (Button)findViewById(R.id.btnQuickMenu1);
		// The five quick buttons pass tags 0 to 4, which onQuickMenuPressed maps to question
		// kinds.
		btnQuickMenu1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQuickMenuPressed(0);
			}
		});

		btnQuickMenu2 = (Button)findViewById(R.id.btnQuickMenu2);
		btnQuickMenu2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQuickMenuPressed(1);
			}
		});

		btnQuickMenu3 = (Button)findViewById(R.id.btnQuickMenu3);
		btnQuickMenu3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQuickMenuPressed(2);
			}
		});

		btnQuickMenu4 = (Button)findViewById(R.id.btnQuickMenu4);
		btnQuickMenu4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQuickMenuPressed(3);
			}
		});

		btnQuickMenu5 = (Button)findViewById(R.id.btnQuickMenu5);
		btnQuickMenu5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQuickMenuPressed(4);
			}
		});

		btnHideGuide = (Button)findViewById(R.id.btnHideGuide);
		btnHideGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutGuide.setVisibility(View.INVISIBLE);
			}
		});

		btnQuickMenu = (Button)findViewById(R.id.btnQuickMenu);
		btnQuickMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isQuickMenu = !isQuickMenu;
				if (isQuickMenu) {
					quickLayout.setVisibility(View.VISIBLE);
					// Opening the quick menu also closes the palette through initPalette, and the
					// pen button closes the quick menu, so the two panels are never open together.
					initPalette();
				}
				else {
					quickLayout.setVisibility(View.INVISIBLE);
				}
				btnQuickMenu.setSelected(isQuickMenu);
			}
		});
		
		//그림판 버튼 관련
		btnEraser = (Button)findViewById(R.id.btnEraser);
		btnEraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the eraser on clears the color selection and widens the brush to 50;
				// turning it off goes back through selectedPenState, which restores width 30 and
				// the last color.
				isSelectedEraser = !isSelectedEraser;
				if (isSelectedEraser) {
					btnColorGreen.setSelected(false);
					btnColorYellow.setSelected(false);
					btnColorPink.setSelected(false);
					drawView.setPaintWidth(50);
					drawView.setEraser();
				}
				else {
					selectedPenState();
				}
				btnEraser.setSelected(isSelectedEraser);
			}
		});

		btnDeleteAll = (Button)findViewById(R.id.btnDeleteAll);
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BoardActivity.this);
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
				// Only the positive button clears; the negative listener does nothing.
				builder.create().show();	
			}
		});

		btnColorGreen = (Button)findViewById(R.id.btnGreen);
		btnColorGreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each color button records its index and then reapplies the pen state, which also
				// switches the eraser off.
				lastSelectedColor = 0;
				selectedPenState();
			}
		});

		btnColorYellow = (Button)findViewById(R.id.btnYellow);
		btnColorYellow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lastSelectedColor = 1;
				selectedPenState();
			}
		});

		btnColorPink = (Button)findViewById(R.id.btnPink);
		btnColorPink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lastSelectedColor = 2;
				selectedPenState();
			}
		});

		btnPen = (Button)findViewById(R.id.btnPen);
		btnPen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the pen on closes the quick menu, shows the palette and enables drawing;
				// turning it off goes through initPalette, which hides the palette, disables
				// drawing and resets the flags.
				isSelectedPen = !isSelectedPen;
				if (isSelectedPen) {
					initQuickMenu();
					btnEraser.setVisibility(View.VISIBLE);
					btnDeleteAll.setVisibility(View.VISIBLE);
					btnColorGreen.setVisibility(View.VISIBLE);
					btnColorYellow.setVisibility(View.VISIBLE);
					btnColorPink.setVisibility(View.VISIBLE);
					drawView.setEnabled(true);
				}
				else {
					initPalette();
				}
				btnPen.setSelected(isSelectedPen);
			}
		});

		btnClosePresentation = (Button)findViewById(R.id.btnClosePresentation);
		// Stays hidden until the presentation menu item shows it.
		btnClosePresentation.setVisibility(View.INVISIBLE);
		btnClosePresentation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restores what the presentation item hid; the palette stays in the reset state it
				// was put in when presentation mode began.
				actionBar.show();
				btnClosePresentation.setVisibility(View.INVISIBLE);
				btnPen.setVisibility(View.VISIBLE);
				btnQuickMenu.setVisibility(View.VISIBLE);
				drawView.setVisibility(View.VISIBLE);
			}
		});

		// Every button and layout used by these two methods must be assigned above, because they
		// touch them directly.
		initPalette();
		initQuickMenu();

		settingView = (BoardBrushSetView) findViewById(R.id.brushSetView);
		settingView.setVisibility(View.INVISIBLE);
		// Choices made in the brush panel go straight to drawView and do not change the palette
		// buttons' selected state.
		settingView.setBrushListener(new BoardBrushSetView.BoardBrushSetListener() {

			@Override
			public void setColor(int color) {
				drawView.setPaintColor(color);
			}

			@Override
			public void erase() {
				// Uses the same eraser width of 50 as the eraser button.
				setWidth(50);
				drawView.setEraser();
			}

			@Override
			public void setWidth(int width) {
				drawView.setPaintWidth(width);
			}

			@Override
			public void eraseAll() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BoardActivity.this);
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

		evernoteView = (WebView) findViewById(R.id.webview);

		WebSettings set = evernoteView.getSettings();
		set.setBuiltInZoomControls(true);
		// JavaScript is needed for the script injected in onPageFinished that reports the page
		// height.
		set.setJavaScriptEnabled(true);
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		set.setSupportZoom(true);
		set.setDisplayZoomControls(false);

		set.setAllowContentAccess(true);
		// Exposed as window.JSInterface, the name that script calls.
		evernoteView.addJavascriptInterface(new JSInterface(), "JSInterface");
		// In presentation mode the action bar is hidden, so a long press toggles the close button;
		// returning true consumes the press in every case.
		evernoteView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!actionBar.isShowing()) {
					if (btnClosePresentation.isShown()) {
						btnClosePresentation.setVisibility(View.INVISIBLE);
					}
					else {
						btnClosePresentation.setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Hides the palette, disables drawing and clears the pen and eraser flags, then calls
	 * selectedPenState so the next pen session starts with the last color instead of the eraser.
	 */
	public void initPalette () {
		btnEraser.setVisibility(View.INVISIBLE);
		btnDeleteAll.setVisibility(View.INVISIBLE);
		btnColorGreen.setVisibility(View.INVISIBLE);
		btnColorYellow.setVisibility(View.INVISIBLE);
		btnColorPink.setVisibility(View.INVISIBLE);
		drawView.setEnabled(false);

		btnPen.setSelected(false);
		btnEraser.setSelected(false);
		isSelectedPen = false;
		isSelectedEraser = false;
		selectedPenState();
	}

	/**
	 * Closes the quick menu and keeps its flag and button state in step.
	 */
	public void initQuickMenu () {
		isQuickMenu = false;
		btnQuickMenu.setSelected(false);
		quickLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears every selection and then selects only the button for lastSelectedColor. Example: with
	 * lastSelectedColor 1 the paint becomes the yellow resource at width 30 and only the yellow
	 * button is selected.
	 */
	public void selectedPenState () {
		btnColorGreen.setSelected(false);
		btnColorYellow.setSelected(false);
		btnColorPink.setSelected(false);
		btnEraser.setSelected(false);
		isSelectedEraser = false;
		drawView.setPaintWidth(30);

		switch (lastSelectedColor) {
		case 0:
			drawView.setPaintColor(Color.parseColor(_context.getString(R.color.board_draw_green)));
			btnColorGreen.setSelected(true);
			break;
		case 1:
			drawView.setPaintColor(Color.parseColor(_context.getString(R.color.board_draw_yellow)));
			btnColorYellow.setSelected(true);
			break;
		case 2:
			drawView.setPaintColor(Color.parseColor(_context.getString(R.color.board_draw_purple)));
			btnColorPink.setSelected(true);
			break;
		}
	}

	/**
	 * Returns the instance last set in onCreate, or null if onCreate has not run.
	 */
	public static Context getContext() {
		return _context;
	}

	/**
	 * JSInterface calls this from the web view's script thread, so the layout change is posted to
	 * the UI thread. Example of the normal path: measured height 1000 and 1200 at density 2 gives
	 * 1000 + 2400 = 3400, which is within 4096, so the layer gets height 3400.
	 */
	public void reSizeDrawView (final float height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The page reports CSS pixels (dp), and they are converted to screen pixels before
				// being added to the web view's measured height. Example: measured 1000 plus
				// 3200 pixels gives 4200, which is over 4096.
				float pxHeight = height * getResources().getDisplayMetrics().density;
				if(evernoteView.getMeasuredHeight() + pxHeight > DRAW_HEIGHT_MAX){
					// When over the limit the layer is collapsed to zero height at the origin,
					// keeping its width, and the user is warned instead.
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(drawView.getMeasuredWidth(), 0, 0, 0);
					drawView.setLayoutParams(lp);
					drawView.setResizeView();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(BoardActivity.this);
					builder.setMessage(R.string.evernote_size_over);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.create().show();
					return;
				}
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(drawView.getMeasuredWidth(), (int) (evernoteView.getMeasuredHeight() + pxHeight), 0, 0);
				drawView.setLayoutParams(lp);
				drawView.setResizeView();

			}
		});
	} 

	public class JSInterface {
		/**
		 * Only this annotated method can be called from page script; it passes the reported height
		 * on unchanged.
		 */
		@JavascriptInterface
		public void getHeight (float height) {
			reSizeDrawView (height);
		} 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("wb", "onCreateOptionMenu");
		// Kept so the note callbacks can show or hide the share item later.
		actionMenu = menu;
		this.getMenuInflater().inflate(R.menu.board_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press is routed to onBackPressed and consumed; repeats from a held key fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu choice dismisses the first-run guide.
		if (layoutGuide.getVisibility() == View.VISIBLE) {
			layoutGuide.setVisibility(View.INVISIBLE);
		}
		
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_sharenote:
			noteShare();
			break;
		case R.id.action_evernote:
			// With a linked account the note list opens; otherwise the user is offered the link
			// screen.
			if( evernote.isLogin()) {
				EvernoteListDialog dialog = new EvernoteListDialog(this);
				dialog.setListener(new EvernoteListDialog.CustomDialogListener() {

					@Override
					public void choiceNote(String url) {
						// A chosen note is saved for sharing, the share item is shown and the note
						// is loaded.
						SharedPreferenceHelper.saveString(_context, SHARED_NOTE_URL, url);
						if( actionMenu != null )
							actionMenu.findItem(R.id.action_sharenote).setVisible(true);
						evernoteView.loadUrl(url);
						evernoteView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url){
								super.onPageFinished(view, url);
								// After each finished page a script reports
								// document.body.scrollHeight, which leads to reSizeDrawView.
								view.loadUrl("javascript:window.JSInterface.getHeight(document.body.scrollHeight);");
							}
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								Log.d("wb","click url : "+url);
								// Links ending in these extensions are opened through an online
								// document viewer with the target URL escaped by Uri.encode; other
								// links load in the same view. The match is case-sensitive, and
								// returning true tells the web view that the load has been handled
								// here.
								if( url.endsWith("pdf") ||
										url.endsWith("pptx") || 
										url.endsWith("ppt") ||
										url.endsWith("xls") ||
										url.endsWith("xlsx")){
									String viewerUrl = String.format("%s%s", "https://docs.google.com/viewer?url=", Uri.encode(url));
									evernoteView.loadUrl(viewerUrl);
								}
								else{
									evernoteView.loadUrl(url);
								}
								return true;
					        }
						});						
					}

				});
				dialog.show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.evernote_must_link);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BoardActivity.this, EvernoteAuthActivity.class);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}

			break;
		case R.id.action_clear:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.board_clear_a);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming clears the saved URL, resets the palette and quick menu, wipes
					// the drawing, blanks the page and hides the share item.
					SharedPreferenceHelper.saveString(_context, SHARED_NOTE_URL, "");
					initPalette();
					initQuickMenu();
					drawView.clear();
					evernoteView.loadUrl("about:blank");
					if( actionMenu != null )
						actionMenu.findItem(R.id.action_sharenote).setVisible(false);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
			break;
		case R.id.timer:
			TimerDialog timerDialog = new TimerDialog(_context);
			timerDialog.show();
			// Opening the timer also resets the palette and closes the quick menu.
			initPalette();
			initQuickMenu();
			quickLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.random_name:
			RandomNameDialog randomDialog = new RandomNameDialog(_context);
			randomDialog.show();
			initPalette();
			initQuickMenu();
			break;
		case R.id.presentation:
			// Presentation mode hides the action bar, pen, quick button and drawing layer and
			// shows the close button; the long-press handler treats a hidden action bar as
			// presentation mode.
			actionBar.hide();
			btnClosePresentation.setVisibility(View.VISIBLE);
			btnPen.setVisibility(View.INVISIBLE);
			btnQuickMenu.setVisibility(View.INVISIBLE);
			drawView.setVisibility(View.INVISIBLE); 
			initPalette();
			initQuickMenu();
			
			// The presentation hint is toasted only the first time.
			if (!SharedPreferenceHelper.loadBoolean(_context, PRESENTATION_GUIDE_TOAST, false)) {
				Toast.makeText(_context, R.string.alert_presentation, Toast.LENGTH_SHORT).show();
				SharedPreferenceHelper.saveBoolean(_context, PRESENTATION_GUIDE_TOAST, true);
			}
			
			
			break;
			
		}
		// Returns true for every item, including unmatched ones, so the default handling is never
		// consulted.
		return true;
	}

	@Override
	public void onBackPressed (){
		// Back does not finish this screen. It brings ModeratorActivity forward, reusing an
		// existing instance through REORDER_TO_FRONT, and passes "close" as the quick-menu extra.
		isCallModerator = true;

		Intent intent = new Intent(this, ModeratorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("quick.menu" , "close");
		startActivity(intent);
	}

	/**
	 * Maps tags 0 to 4 to a quick-menu extra; any other tag starts ModeratorActivity with no
	 * extra. It also ends the "moderator_in_activity" timed event with a Board parameter.
	 */
	public void onQuickMenuPressed (int tag){
		isCallModerator = true;
		initQuickMenu();
		Intent intent = new Intent(this, ModeratorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		switch (tag) {
		case 0:
			intent.putExtra("quick.menu" , "multipleChoice4");
			break;
		case 1:
			intent.putExtra("quick.menu" , "multipleChoice5");
			break;
		case 2:
			intent.putExtra("quick.menu" , "tf");
			break;
		case 3:
			intent.putExtra("quick.menu" , "shortAnswer");
			break;
		case 4:
			intent.putExtra("quick.menu" , "draw");
			break;
		}
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("Board", "QuickMenu");
		FlurryAgent.endTimedEvent("moderator_in_activity", param);
		startActivity(intent);			
	}
	
	/**
	 * On confirmation, broadcasts the saved note URL as a question of type "note". An empty string
	 * is sent when no note has been chosen, and a JSON error is only printed.
	 */
	public void noteShare () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_share_note);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL, "");
				JSONObject aset = new JSONObject();
				try {
					aset.put("url", url);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// The sequence is advanced before it is read, so the message carries the new
				// number.
				DWHandler.getInstance(_context).addQuestionSeq();
				int questionSeq = DWHandler.getInstance(_context).getQuestionSeq();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("seq", questionSeq);
				data.put("q_type", "note");
				data.put("a_type",  null);
				data.put("q", null);
				data.put("a_set", aset);
				data.put("desired_a", null);
				DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION, DWProtocol.FLAG_BROADCAST, data);

				FlurryAgent.logEvent("sharing_evernote");
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();	
	}

	@Override
	public void onResume() {
		// Reconnects only after a pause that dropped the socket, casting ModeratorActivity's
		// stored context to call its connect method.
		if (isPaused) {
			isPaused = false;
			ModeratorActivity activity = (ModeratorActivity) ModeratorActivity.getContext();
			activity.connectModeratorSocket();
		}
		
		// Cleared here so the next pause disconnects unless another move to the moderator screen
		// sets it again.
		isCallModerator = false;
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		// A pause not caused by moving to ModeratorActivity drops the shared socket and marks the
		// screen as paused. Moves to ModeratorActivity set isCallModerator first, so the socket
		// stays connected.
		if (!isCallModerator) {
			isPaused = true;
			DWHandler.getInstance(ModeratorActivity.getContext()).disconnectSocket();			
		}

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The analytics session is tied to onStart and onStop and uses the key from string
		// resources.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
}
