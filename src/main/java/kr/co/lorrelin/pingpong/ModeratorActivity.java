/*
 * Runs the moderator side of a live classroom quiz. It opens a socket through DWHandler, sends a
 * handshake, and swaps between a menu screen and one result screen per question type while
 * students' answers and head counts stream in. DWModeratorEventListener receives socket events and
 * routes them to whichever fragment currentFragmentIndex names. replaceFragment is the one place
 * that changes that index, sends the question with the current sequence number and reshapes the
 * drawer and action bar. A static wake lock keeps the screen on from onCreate until an exit path
 * or onDestroy releases it, and pausing drops the socket unless isCallActivity marks a planned
 * start of BoardActivity.
 */
package kr.co.lorrelin.pingpong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.dw.DWModeratorListener;
import kr.co.lorrelin.helper.AsyncImageDownloadTask;
import kr.co.lorrelin.helper.BitmapHelper;
import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.net.helper.HttpUtility;
import kr.co.lorrelin.net.helper.Logger;
import kr.co.lorrelin.net.helper.SimpleHttpResponse;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;
import kr.co.lorrelin.ppp.fragments.ModeratorDrawFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorMenuFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorMultiChoiceFiveFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorMultiChoiceFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorShortAnswerFragment;
import kr.co.lorrelin.ppp.fragments.ModeratorTrueFalseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorActivity extends ActionBarActivity implements AdapterView.OnItemClickListener
{
	private ActionBar actionBar;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerLeftLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageView imgProfile;
	private TextView txtProfile;
	/**
	 * Set false in onCreate and true once the server confirms the handshake. connected() shows the
	 * menu screen only while it is false, so a reconnect after a pause keeps the screen already
	 * shown.
	 */
	private boolean isHandshaked = false;
	/**
	 * True from an onPause that dropped the socket until the next onResume reconnects.
	 * replaceFragment skips committing its transaction while it is set.
	 */
	private boolean isPaused = false;
	/**
	 * Set just before BoardActivity is started so the following onPause keeps the socket open.
	 * onResume clears it on every return.
	 */
	private boolean isCallActivity = false;
	private boolean isSelectedHide = false;		// 결과화면 중 hide 버튼 1번 클릭하면 true. 2번 클릭하면 false.
	
	/**
	 * Static so other screens can reach this activity through getContext. Like every static field
	 * here, it is shared by all instances and outlives any one of them.
	 */
	private static Context _context;
	private static DWHandler dwHandler;
	/**
	 * Updated from num_clients by both clientEnterOrLeave and receiveClientCount, and read back
	 * through getStudentCount.
	 */
	private static int clientCount; // 접속해 있는 학생 명수
	/**
	 * Null until the first count reply carries client_names. Enter and leave events change only
	 * the count, so this list can lag behind clientCount.
	 */
	private static JSONArray clientNames = null;

	private ListAdapter adapter;
	/**
	 * Rows of the drawer menu. Each row is a map with an Integer under menu_index and a String
	 * under menu_text. ListAdapter and onItemClick both read it by position, so its order is the
	 * on-screen order.
	 */
	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();

	/**
	 * Acquired once in onCreate. Each exit path and onDestroy release it and set it to null. The
	 * null check before release keeps a second exit path from releasing it again, because
	 * releasing more often than acquiring throws a RuntimeException.
	 */
	private static PowerManager.WakeLock fullWakeLock;
	
	// slide menu list
	private static final int SLIDE_MENU_EVERNOTE = 1;
	private static final int SLIDE_MENU_ACCOUNT = 2;
	private static final int SLIDE_MENU_GUIDE = 3;
	private static final int SLIDE_MENU_CONTACT = 4;
	private static final int SLIDE_MENU_REVIEW = 5;
	private static final int SLIDE_MENU_LOGOUT = 6;

	/**
	 * Preference key checked in onCreate. While it reads false, which is also the default when it
	 * is unset, the guide opens on each launch.
	 */
	public static final String SHOWED_GUIDE_ACTIVITY = "showed_guide_activity";
	/**
	 * Preference keys holding ANSWERS_TYPE_ABC or ANSWERS_TYPE_123, one for the four-choice screen
	 * and one for the five-choice screen.
	 */
	public static final String MULTIPLE_CHOICE_TYPE = "multiple_choice_type";
	public static final String MULTIPLE_CHOICE_FIVE_TYPE = "multiple_choice_five_type";
	private static final int ANSWERS_TYPE_ABC = 1;
	private static final int ANSWERS_TYPE_123 = 2;

	public static final int q_type_objective = 1; // 4지선다형 (문제 객관식 응답 범위 1~4개)
	public static final int q_type_objective5 = 2; // 5지선다형 (문제 객관식 응답 범위 1~5개)
	public static final int q_type_torf = 3; // OX
	public static final int q_type_subjective = 4; // 단답형
	public static final int q_type_draw = 5; // 그리기

	// fragment array index
	private static final int MENU_FRAGMENT_INDEX = 0;
	private static final int MULTICHOICE_FRAGMENT_INDEX = 1;
	private static final int MULTICHOICE_FIVE_FRAGMENT_INDEX = 2;
	private static final int TORF_FRAGMENT_INDEX = 3;
	private static final int SHORTANSWER_FRAGMENT_INDEX = 4;
	private static final int DRAW_FRAGMENT_INDEX = 5;
	/**
	 * Holds one of the *_FRAGMENT_INDEX values. It decides which fragment gets hide toggles, count
	 * updates and objective answers, and whether Back or Up leaves the activity.
	 */
	private static int currentFragmentIndex;
	
	/**
	 * Each field keeps only the latest fragment of its kind; replaceFragment assigns a new
	 * instance every time that screen is entered. A field is not cleared when another screen takes
	 * over, so being non-null does not mean the fragment is on screen.
	 */
	private ModeratorMenuFragment menuFragment = null;
	private ModeratorMultiChoiceFragment multiChoiceFragment = null;
	private ModeratorMultiChoiceFiveFragment multiChoiceFiveFragment = null;
	private ModeratorShortAnswerFragment shortAnswerFragment = null;
	private ModeratorTrueFalseFragment trueFalseFragment = null;
	private ModeratorDrawFragment drawFragment = null;

	/**
	 * Set in onCreateOptionsMenu and null before that runs, which is why every use checks it
	 * first.
	 */
	private static Menu actionMenu = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_moderator);

		actionBar = getSupportActionBar();
		// Both ActionBar calls go through reflection. If the lookup or the call throws, the stack
		// trace is printed and setup carries on without that setting.
		try {
	        // Use reflection to call setIcon
	        Method setIcon = ActionBar.class.getDeclaredMethod("setIcon", new Class[] { int.class });
	        setIcon.invoke(actionBar, R.drawable.teacher_action_pingpong);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		actionBar.setDisplayHomeAsUpEnabled(true);
		try {
	        Method setHomeButtonEnabled = ActionBar.class.getDeclaredMethod("setHomeButtonEnabled", new Class[] { boolean.class });
	        setHomeButtonEnabled.invoke(actionBar, true);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		// Must come before initMenuList and the ListAdapter, which both read strings and system
		// services through _context.
		_context = this;
		
		PowerManager mPm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and keyboard lit. ON_AFTER_RELEASE resets the
		// user-activity timer on release, so the screen stays on a little longer instead of
		// turning off at once. The lock is held with no timeout.
		fullWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "default_tag");
		fullWakeLock.acquire();

		// Reset here so the first connected() callback for this instance shows the menu screen.
		isHandshaked = false;
		initMenuList();

		// Phones are locked to portrait; tablets keep their free orientation.
		if (!DeviceUtil.isTabletDevice(_context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLeftLayout = (LinearLayout) findViewById(R.id.left_drawer);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		
		adapter = new ListAdapter(_context);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(this);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
                ) {
            // Both drawer callbacks reset the title and rebuild the options menu. Opening starts a
            // timed analytics event with logEvent(..., true) and closing ends it, so the event
            // measures how long the drawer stayed open.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                FlurryAgent.endTimedEvent("moderator_settings_opened");
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                FlurryAgent.logEvent("moderator_settings_opened", true);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        // The picture is fetched only when a user image URL exists. The redirect lookup runs on a
        // new thread because it does network I/O. The downloaded bitmap is cropped to a circle and
        // set on the main thread through runOnUiThread.
        if (NetworkHandler.getInstance(_context).getUserImage() != null) {
        	final AsyncImageDownloadTask imageDownloadTask = new AsyncImageDownloadTask(imgProfile, new AsyncImageDownloadTask.ImageDownloadListener() {
				@Override
				public void imageDownloaded(String imageUrl, final Bitmap downloadedImage) {
					Log.d("wb", "(moderator) image downloaded: "+imageUrl);
					((Activity)_context).runOnUiThread(new Runnable() {
						public void run() {
			        		imgProfile.setBackgroundDrawable(BitmapHelper.getBitmapToDrawable(BitmapHelper.getCircularBitmap(downloadedImage), _context));
						}
					});
				}
				@Override
				public void imageDownloadFailed(String imageUrl) {
					Log.d("wb", "(moderator) image download failed: "+imageUrl);
				}
				@Override
				public void beforeDownload() {}
			});
        	new Thread() {
				public void run() {
					String url = HttpUtility.getRedirectUrl(NetworkHandler.getInstance(_context).getUserImage());
	        		// When getRedirectUrl yields null, no download starts and the view keeps the
	        		// image from the layout.
	        		if (url != null) {
		        		imageDownloadTask.download(url, imgProfile);
	        		}
				}
        	}.start();
        }

        txtProfile = (TextView) findViewById(R.id.txtProfile);
        txtProfile.setText(NetworkHandler.getInstance(_context).getUserName());
        
		dwHandler = DWHandler.getInstance(this);
		// Starts a new question numbering for this session before any question can be sent.
		dwHandler.resetQuestionSeq();
		
		if (!SharedPreferenceHelper.loadBoolean(_context, SHOWED_GUIDE_ACTIVITY, false))
		{
			Intent i = new Intent(this, GuideActivity.class);
			startActivity(i);
		}

		// Called after the drawer, adapter and views exist, because connected() can reach
		// replaceFragment, which uses them.
		connectModeratorSocket();
		
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Location is requested only when the GPS provider is enabled. Otherwise a toast tells the
		// user and no location is reported.
		boolean statusOfGPS = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if (statusOfGPS) {
			LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
				@Override
				public void getLocation(Location location) {
					double geoLatitude = location.getLatitude();
				    double geoLongitude = location.getLongitude();

				    Log.d("wb", "position" + geoLatitude + geoLongitude);
					// requestLocationReport takes longitude first, then latitude.
					NetworkHandler.getInstance(_context).requestLocationReport(geoLongitude, geoLatitude);
				}
			};
			LocationHelper hLocation = new LocationHelper();
			hLocation.getLocation(_context, locationResult);
		}
		else {
			Toast.makeText(_context, R.string.gps_status, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from onCreate and again from onResume after a pause-triggered disconnect. Each call
	 * installs a fresh listener instance, in place before the welcome can arrive.
	 */
	public void connectModeratorSocket() {
		dwHandler.setModeratorListener(new DWModeratorEventListener());
		// Host and port are fixed here. The outcome arrives later through the listener's connected
		// or disConnected callback.
		dwHandler.connectSocket("em.service.example", 49153);
	}

	private void initMenuList() {
		// Clearing first keeps a repeated call from duplicating rows. Six entries are added in
		// drawer order, each tagged with its SLIDE_MENU_* value, so clicks dispatch by that value
		// rather than by position.
		arrayList.clear();

		HashMap<String, Object> map;
		
		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_EVERNOTE);
		map.put("menu_text", _context.getString(R.string.evernote));
		arrayList.add(map);

		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_ACCOUNT);
		map.put("menu_text", _context.getString(R.string.account));
		arrayList.add(map);

		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_GUIDE);
		map.put("menu_text", _context.getString(R.string.guide));
		arrayList.add(map);

		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_CONTACT);
		map.put("menu_text", _context.getString(R.string.contact_us));
		arrayList.add(map);

		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_REVIEW);
		map.put("menu_text", _context.getString(R.string.review));
		arrayList.add(map);

		map = new HashMap<String, Object>();
		map.put("menu_index", SLIDE_MENU_LOGOUT);
		map.put("menu_text", _context.getString(R.string.log_out));
		arrayList.add(map);
	}

	/**
	 * Lets other code mark a planned activity start so the next onPause keeps the socket
	 * connected.
	 */
	public boolean getIsCallActivity() {
		return isCallActivity;
	}

	public void setIsCallActivity(boolean isCall) {
		isCallActivity = isCall;
	}

	/**
	 * Built with no layout resource and no items of its own. getCount and getView are overridden
	 * to read arrayList, so notifyDataSetChanged is enough to refresh the list after arrayList
	 * changes.
	 */
	private class ListAdapter extends ArrayAdapter<String>
	{
		public ListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses convertView when one is given; otherwise a new row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.slide_menu_row, null);
			}
			
			TextView txtMenu = (TextView) v.findViewById(R.id.txtMenu);
			ImageView imgMenu = (ImageView) v.findViewById(R.id.imgMenu);

			int menuIndex = (Integer) arrayList.get(position).get("menu_index");
			String menuString = (String) arrayList.get(position).get("menu_text");
			
			txtMenu.setText(menuString);
			
			// A menu_index outside the six cases leaves whatever background a reused row already
			// had.
			switch (menuIndex) {
				case SLIDE_MENU_EVERNOTE:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_evernote);
					break;
				case SLIDE_MENU_ACCOUNT:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_account);
					break;
				case SLIDE_MENU_GUIDE:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_help);
					break;
				case SLIDE_MENU_CONTACT:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_contactus);
					break;
				case SLIDE_MENU_REVIEW:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_review);
					break;
				case SLIDE_MENU_LOGOUT:
					imgMenu.setBackgroundResource(R.drawable.teacher_icon_logout);
					break;
			}

			return v;
		}
	}
	
	/**
	 * 슬라이딩 메뉴 클릭리스너
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The drawer is closed before acting, so it is not left open behind the started activity
		// or the dialog.
		mDrawerLayout.closeDrawer(mDrawerLeftLayout);
		adapter.notifyDataSetChanged();

		// Example: tapping the fourth row reads menu_index 4 (SLIDE_MENU_CONTACT) and opens a mail
		// composer.
		int menuIndex = (Integer) arrayList.get(position).get("menu_index");
		Map<String, String> param = new HashMap<String, String>();

		switch (menuIndex)
		{
			case SLIDE_MENU_EVERNOTE:
				param.put("menu", "evernote");
				FlurryAgent.logEvent("moderator_menu_selected");

				startActivity(new Intent(this, EvernoteAuthActivity.class));
				break;
			case SLIDE_MENU_ACCOUNT:
				param.put("menu", "roomcode");
				FlurryAgent.logEvent("moderator_menu_selected");

				startActivity(new Intent(this, AccountSettingActivity.class));
				break;
			case SLIDE_MENU_GUIDE:
				param.put("menu", "guide");
				FlurryAgent.logEvent("moderator_menu_selected");

				startActivity(new Intent(this, GuideActivity .class));
				break;
			case SLIDE_MENU_CONTACT:
				param.put("menu", "support");
				FlurryAgent.logEvent("moderator_menu_selected");

				Uri uri = Uri.parse("mailto:help@support.example");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// The body starts with blank lines for the user's message, followed by the device
				// model, SDK level and app version.
				it.putExtra(Intent.EXTRA_TEXT, "\n\n\n--------------\nDevice : " + Build.MODEL + "\nOS : Android " 
												+ Build.VERSION.SDK_INT + "\nApp ver : " + DeviceUtil.getAppVersion(_context));
				startActivity(it);
				break;
			case SLIDE_MENU_REVIEW:
				param.put("menu", "rating");
				FlurryAgent.logEvent("moderator_menu_selected");

				// The market: URI opens the store listing for this package.
				Uri uri2 = Uri.parse("market://details?id=kr.co.lorrelin.pingpong");
				Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
				startActivity(it2);
				break;
			case SLIDE_MENU_LOGOUT:
				param.put("menu", "logout");
				FlurryAgent.logEvent("moderator_menu_selected");

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
     
                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.logout_a)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            	// Confirming logout releases the wake lock and signs out of
                            	// Evernote only if signed in. It then resets the login cookie and
                            	// finishes any registered BoardActivity, then this activity. The
                            	// No button only closes the dialog.
                            	FlurryAgent.logEvent("moderator_logged_out");
                            	
                    			if (fullWakeLock != null) {
                    				fullWakeLock.release();
                    				fullWakeLock = null;
                    			}

                    			if (EvernoteHandler.getInstance(_context).isLogin()) {
                    				EvernoteHandler.getInstance(_context).requestLogout();
                    			}
                    			
                    			LoginActivity.resetCookie();
                    			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
                    			if (boardActivity != null) {
                    				boardActivity.finish();
                    			}
                    			ModeratorActivity.this.finish();
                            }
                          })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
     
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();  
                // show it
                alertDialog.show();
				break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

	@Override
	public void onBackPressed() {
		// On the menu screen, Back ends the session: it releases the wake lock and finishes
		// BoardActivity as well. On any question screen it returns to the menu, which broadcasts a
		// cancel to the students.
		if (currentFragmentIndex == MENU_FRAGMENT_INDEX) {
			if (ModeratorActivity.fullWakeLock != null) {
				ModeratorActivity.fullWakeLock.release();
				ModeratorActivity.fullWakeLock = null;
			}

			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
			if (boardActivity != null) {
				boardActivity.finish();
			}
			
			finish();
		}
		else {
			replaceFragment(MENU_FRAGMENT_INDEX);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d("wb","onCreateOptionMenu");

		// Kept so replaceFragment and the hide toggle can change item state and icons later.
		actionMenu = menu;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.teacher_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// quick.menu picks the question screen. The sequence is advanced first, so replaceFragment
		// sends the question under a fresh number. "close" matches but changes nothing beyond that
		// advance.
		dwHandler.addQuestionSeq();

		if (intent.getStringExtra("quick.menu").equals("multipleChoice4")) {
			replaceFragment(MULTICHOICE_FRAGMENT_INDEX);
		}
		else if (intent.getStringExtra("quick.menu").equals("multipleChoice5")) {
			replaceFragment(MULTICHOICE_FIVE_FRAGMENT_INDEX);
		}
		else if (intent.getStringExtra("quick.menu").equals("tf")) {
			replaceFragment(TORF_FRAGMENT_INDEX);
		}
		else if (intent.getStringExtra("quick.menu").equals("shortAnswer")) {
			replaceFragment(SHORTANSWER_FRAGMENT_INDEX);
		}
		else if (intent.getStringExtra("quick.menu").equals("draw")) {
			replaceFragment(DRAW_FRAGMENT_INDEX);
		}
		else if (intent.getStringExtra("quick.menu").equals("close")) {
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Returning false keeps the panel menu from opening; action bar items go through
		// onOptionsItemSelected instead.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:	// up button
				// Up opens the drawer only on the menu screen. On a question screen the drawer is
				// locked and Up acts like Back.
				if (currentFragmentIndex == MENU_FRAGMENT_INDEX) {
					// go to slide menu
					mDrawerToggle.onOptionsItemSelected(item);
				}
				else {
					// back to beginning page
					replaceFragment(MENU_FRAGMENT_INDEX);
				}
				break;
			case R.id.action_hide:	// hide button
				// The toggle goes only to the fragment currently shown; a null field is skipped.
				switch (currentFragmentIndex)
				{
					case MULTICHOICE_FRAGMENT_INDEX:
						if (multiChoiceFragment != null) multiChoiceFragment.toggleHideView();
						break;
					case MULTICHOICE_FIVE_FRAGMENT_INDEX:
						if (multiChoiceFiveFragment != null) multiChoiceFiveFragment.toggleHideView();
						break;
					case TORF_FRAGMENT_INDEX:
						if (trueFalseFragment != null) trueFalseFragment.toggleHideView();
						break;
					case SHORTANSWER_FRAGMENT_INDEX:
						if (shortAnswerFragment != null) shortAnswerFragment.toggleHideView();
						break;
					case DRAW_FRAGMENT_INDEX:
						if (drawFragment != null) drawFragment.toggleHideView();
						break;
				}
				
				// hide 버튼이 클릭될 때마다 icon 이미지 변경.
				if (actionMenu != null) {
					if (isSelectedHide) {
						isSelectedHide = false;
						
						actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
					}
					else {
						isSelectedHide = true;
						
						actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide_focus);
					}
				}
				break;
			case R.id.action_board:	// board button
				// Advances the question number and asks for a fresh count. isCallActivity is set
				// so the coming onPause keeps the socket. REORDER_TO_FRONT brings an existing
				// BoardActivity forward instead of stacking a new one.
				dwHandler.addQuestionSeq();
				dwHandler.sendMessage(DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS, DWProtocol.FLAG_NONE, new HashMap<String, Object>());

				isCallActivity = true;
				Intent intent = new Intent(this, BoardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				
				FlurryAgent.logEvent("moderator_board_opened");
				break;
		}
		// Returns true for every item, so none reach the superclass handler.
		return true;
	}

	private void replaceFragment(int fragmentIndex) {
		Fragment fragment = null;

		// The index is set first so events arriving during the switch reach the new screen. The
		// hide state is reset because each new screen starts unhidden.
		currentFragmentIndex = fragmentIndex;
		isSelectedHide = false;
		
		switch (fragmentIndex) {
			case MENU_FRAGMENT_INDEX:
				// Returning to the menu broadcasts a cancel to all clients. The old menu fragment
				// loses its listener, so it can no longer start questions.
				DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY, DWProtocol.FLAG_BROADCAST, new HashMap<String, Object>());

				if (menuFragment != null) {
					menuFragment.setMenuListener(null);
					menuFragment = null;
				}
				
				menuFragment = new ModeratorMenuFragment();
				menuFragment.setMenuListener(new ModeratorMenuEventListener());
				fragment = menuFragment;
				
				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				        mDrawerToggle.setDrawerIndicatorEnabled(true);
				        
						actionBar.setTitle(_context.getString(R.string.app_name));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);

							actionMenu.findItem(R.id.action_hide).setEnabled(false);
							actionMenu.findItem(R.id.action_hide).setIcon(null);
							actionMenu.findItem(R.id.action_hide).setTitle(null);
						}
					}
				});
				break;
			case MULTICHOICE_FRAGMENT_INDEX:
				if (multiChoiceFragment != null) multiChoiceFragment = null;

				multiChoiceFragment = new ModeratorMultiChoiceFragment();
				// An unset preference defaults to ANSWERS_TYPE_ABC.
				if (SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_TYPE, ANSWERS_TYPE_ABC) == ANSWERS_TYPE_ABC) multiChoiceFragment.answersType = ANSWERS_TYPE_ABC;
				else multiChoiceFragment.answersType = ANSWERS_TYPE_123;
				// The question goes out with the number the caller already advanced. It is sent
				// before the transaction shows the fragment.
				multiChoiceFragment.sendQuestion(dwHandler.getQuestionSeq());
				fragment = multiChoiceFragment;
				
				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Question screens lock the drawer closed and hide its indicator, matching
						// the Up handling that returns to the menu.
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				        mDrawerToggle.setDrawerIndicatorEnabled(false);				        
						
						actionBar.setTitle(_context.getString(R.string.result));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);
							
							actionMenu.findItem(R.id.action_hide).setEnabled(true);
							actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
							actionMenu.findItem(R.id.action_hide).setTitle(_context.getString(R.string.action_menu_hide));
						}
					}
				});
				break;
			case MULTICHOICE_FIVE_FRAGMENT_INDEX:
				if (multiChoiceFiveFragment != null) multiChoiceFiveFragment = null;

				multiChoiceFiveFragment = new ModeratorMultiChoiceFiveFragment();
				// Same rule with its own key: any stored value other than ANSWERS_TYPE_ABC, for
				// example 2, selects ANSWERS_TYPE_123.
				if (SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_FIVE_TYPE, ANSWERS_TYPE_ABC) == ANSWERS_TYPE_ABC) multiChoiceFiveFragment.answersType = ANSWERS_TYPE_ABC;
				else multiChoiceFiveFragment.answersType = ANSWERS_TYPE_123;
				multiChoiceFiveFragment.sendQuestion(dwHandler.getQuestionSeq());
				fragment = multiChoiceFiveFragment;

				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				        mDrawerToggle.setDrawerIndicatorEnabled(false);			
						
						actionBar.setTitle(_context.getString(R.string.result));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);
							
							actionMenu.findItem(R.id.action_hide).setEnabled(true);
							actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
							actionMenu.findItem(R.id.action_hide).setTitle(_context.getString(R.string.action_menu_hide));
						}
					}
				});
				break;
			case DRAW_FRAGMENT_INDEX:
				if (drawFragment != null) drawFragment = null;

				drawFragment = new ModeratorDrawFragment();
				drawFragment.sendQuestion(dwHandler.getQuestionSeq());
				fragment = drawFragment;

				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				        mDrawerToggle.setDrawerIndicatorEnabled(false);

						actionBar.setTitle(_context.getString(R.string.result));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);
							
							actionMenu.findItem(R.id.action_hide).setEnabled(true);
							actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
							actionMenu.findItem(R.id.action_hide).setTitle(_context.getString(R.string.action_menu_hide));
						}
					}
				});
				break;
			case TORF_FRAGMENT_INDEX:
				if (trueFalseFragment != null) trueFalseFragment = null;

				trueFalseFragment = new ModeratorTrueFalseFragment();
				trueFalseFragment.sendQuestion(dwHandler.getQuestionSeq());
				fragment = trueFalseFragment;

				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				        mDrawerToggle.setDrawerIndicatorEnabled(false);

						actionBar.setTitle(_context.getString(R.string.result));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);

							actionMenu.findItem(R.id.action_hide).setEnabled(true);
							actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
							actionMenu.findItem(R.id.action_hide).setTitle(_context.getString(R.string.action_menu_hide));
						}
					}
				});
				break;
			case SHORTANSWER_FRAGMENT_INDEX:
				if (shortAnswerFragment != null) shortAnswerFragment = null;

				shortAnswerFragment = new ModeratorShortAnswerFragment();
				shortAnswerFragment.sendQuestion(dwHandler.getQuestionSeq());
				fragment = shortAnswerFragment;

				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				        mDrawerToggle.setDrawerIndicatorEnabled(false);

						actionBar.setTitle(_context.getString(R.string.result));
						if (actionMenu != null) {
							actionMenu.findItem(R.id.action_board).setEnabled(true);
							
							actionMenu.findItem(R.id.action_hide).setEnabled(true);
							actionMenu.findItem(R.id.action_hide).setIcon(R.drawable.teacher_action_hide);
							actionMenu.findItem(R.id.action_hide).setTitle(_context.getString(R.string.action_menu_hide));
						}
					}
				});
				break;
		}

		// While paused, the transaction is built but not committed. The fields and index change,
		// but the displayed fragment stays the same.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment, fragment);
		if (!isPaused) {
			transaction.commit();
		}
		
		// Each switch ends by asking the server for the client count. The reply reaches
		// receiveClientCount, which refreshes the new screen.
		dwHandler.sendMessage(DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS, DWProtocol.FLAG_NONE, new HashMap<String, Object>());
	}
	
	private void updateStudentCount() {
		// Pushes the stored count only to the screen named by currentFragmentIndex. The draw
		// screen uses refreshNumResponses and the others use setResponseText; a null field is
		// skipped.
		switch (currentFragmentIndex)
		{
			case MENU_FRAGMENT_INDEX:
				if (menuFragment != null) menuFragment.setResponseText();
				break;
			case MULTICHOICE_FRAGMENT_INDEX:
				if (multiChoiceFragment != null) multiChoiceFragment.setResponseText();
				break;
			case MULTICHOICE_FIVE_FRAGMENT_INDEX:
				if (multiChoiceFiveFragment != null) multiChoiceFiveFragment.setResponseText();
				break;
			case TORF_FRAGMENT_INDEX:
				if (trueFalseFragment != null) trueFalseFragment.setResponseText();
				break;
			case SHORTANSWER_FRAGMENT_INDEX:
				if (shortAnswerFragment != null) shortAnswerFragment.setResponseText();
				break;
			case DRAW_FRAGMENT_INDEX:
				if (drawFragment != null) drawFragment.refreshNumResponses();
				break;
		}
	}

	public static Context getContext() {
		return _context;
	}
	
	/**
	 * An instance getter over the static count, so it returns the latest value written by any
	 * instance's listener.
	 */
	public int getStudentCount() {
		return clientCount;
	}
	
	public static JSONArray getStudentNames() {
		return clientNames;
	}
	
	/**
	 * clickMenu advances the question number first, then opens the screen for q_type. A value
	 * outside 1 to 5 still advances the number but leaves the screen unchanged.
	 */
	private class ModeratorMenuEventListener implements ModeratorMenuFragment.ModeratorMenuListener {
		@Override
		public void clickMenu(int q_type) {
			dwHandler.addQuestionSeq();

			switch (q_type) {
				case q_type_objective: // multi-choice 4
					replaceFragment(MULTICHOICE_FRAGMENT_INDEX);
					break;
				case q_type_objective5: // multi-choice 5
					replaceFragment(MULTICHOICE_FIVE_FRAGMENT_INDEX);
					break;
				case q_type_torf: // true / false
					replaceFragment(TORF_FRAGMENT_INDEX);
					break;
				case q_type_subjective: // short answer
					replaceFragment(SHORTANSWER_FRAGMENT_INDEX);
					break;
				case q_type_draw: // draw
					replaceFragment(DRAW_FRAGMENT_INDEX);
					break;
			}
		}
	}

	/**
	 * Socket callbacks for this activity. They read and write the activity's fields directly,
	 * including the static count data that other screens read.
	 */
	private class DWModeratorEventListener implements DWModeratorListener
	{
		@Override
		public void connected()
		{
			Log.d("wb","request handshake with ID : " + NetworkHandler.getInstance(_context).getUserId());

			// send handshake
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("username", NetworkHandler.getInstance(_context).getUserName());
			data.put("room_no", NetworkHandler.getInstance(_context).getUserAlias());
			data.put("client_type", "moderator");
			data.put("udid", DeviceUtil.getUniqueID(_context));
			data.put("hash", NetworkHandler.getInstance(_context).getHash());
			data.put("timestamp", NetworkHandler.getInstance(_context).getTimeStamp());
			data.put("platform", "android");
			data.put("version", DeviceUtil.getAppVersion(_context));
			
			dwHandler.sendMessage(DWProtocol.CMD_HANDSHAKE, DWProtocol.FLAG_NONE, data);

			if (!isHandshaked) {
				replaceFragment(MENU_FRAGMENT_INDEX);
			}

		}

		@Override
		public void disConnected()
		{
			// The dialog offers only OK, which releases the wake lock and ends this activity along
			// with any BoardActivity.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ModeratorActivity.this);
	 
			// set dialog message
			alertDialogBuilder
	                .setMessage(R.string.network_error)
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
		        			if (fullWakeLock != null) {
		        				fullWakeLock.release();
		        				fullWakeLock = null;
		        			}
	            			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
	            			if (boardActivity != null) {
	            				boardActivity.finish();
	            			}
	            			ModeratorActivity.this.finish();
	                    }
	                  });
	 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();  
			// show it
			alertDialog.show();
		}

		// listening events
		@Override
		public void handShaked(JSONObject data)
		{
			Log.d("wb", "handShaked : " + data);
			
			Map<String, String> param = new HashMap<String, String>();
			// Unlike the handshake map, room_no here is the numeric user id and room_code is the
			// alias.
			param.put("room_no", String.valueOf(NetworkHandler.getInstance(_context).getUserId()));
			param.put("room_code", NetworkHandler.getInstance(_context).getUserAlias());
			param.put("username", NetworkHandler.getInstance(_context).getUserName());
			FlurryAgent.logEvent("moderator_handshake_success", param);
			
			// Marks the session as established, then asks for the count so the screen shows
			// students who are already present.
			isHandshaked = true;
			dwHandler.sendMessage(DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS, DWProtocol.FLAG_NONE, new HashMap<String, Object>());
		}

		@Override
		public void handshakeFailed()
		{
			// Only logs; the activity stays open on whatever screen it is showing.
			Log.d("wb","handShakeFailed");
		}

		@Override
		public void receivedModeratorQuestion(JSONObject data)
		{
			Log.d("wb","received queston: " + data);

			try {
				// Keeps the larger sequence. Local 3 with incoming 5 becomes 5, while incoming 2
				// leaves 3. A missing seq is logged and ignored.
				if (data.getInt("seq") > dwHandler.getQuestionSeq()) {
					dwHandler.setQuestionSeq(data.getInt("seq"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void receiveAnswer(JSONObject data)
		{
			Log.d("wb", "receive answer : " + data);

			try {
				// Only answers to the current question are used: with sequence 7, an answer tagged
				// 6 is dropped. Subjective, torf and image answers reach their fragment whenever
				// its field is set, not only when that screen is visible.
				if (data.getInt("seq") == dwHandler.getQuestionSeq()) {

					// Both choice screens take "objective" answers; only the one shown gets them.
					if (data.getString("a_type").equals("objective")) {
						if (multiChoiceFragment != null && currentFragmentIndex == MULTICHOICE_FRAGMENT_INDEX) multiChoiceFragment.receivedAnswer(data);
					}

					if (data.getString("a_type").equals("objective")) {
						if (multiChoiceFiveFragment != null && currentFragmentIndex == MULTICHOICE_FIVE_FRAGMENT_INDEX) multiChoiceFiveFragment.receivedAnswer(data);
					}
					else if (data.getString("a_type").equals("subjective")) {
						if (shortAnswerFragment != null) shortAnswerFragment.refreshView(data);
					}
					else if (data.getString("a_type").equals("torf")) {
						if (trueFalseFragment != null) trueFalseFragment.receivedAnswer(data);
					}
					else if (data.getString("a_type").equals("image")) {
						if (drawFragment != null) drawFragment.refreshView(data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}

		@Override
		public void clientEnterOrLeave(JSONObject data)
		{
			Log.d("wb","client Enter or Leave data : " + data);
			
			try {
				// Only the count changes here; clientNames keeps the list from the last count
				// reply.
				clientCount = data.getInt("num_clients");
				updateStudentCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void receiveClientCount(JSONObject data)
		{
			Log.d("wb","client Count data : " + data);
			
			try {
				// The count is stored before client_names is read. If that key is missing, the
				// count is already updated but the names and the screen are not.
				clientCount = data.getInt("num_clients");
				clientNames = data.getJSONArray("client_names");
				updateStudentCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void errorMessage(final String data, final String errortype)
		{
			Log.d("wb","error : " + data);
			
			((Activity)_context).runOnUiThread(new Runnable() {
				public void run() {
					Log.d("wb","error : " + errortype);
					
					// version_not_allowed shows a dialog that cannot be cancelled, and both its
					// buttons end the session; Yes opens the store listing first. Any other error
					// type ends the session at once, releasing the wake lock and finishing
					// BoardActivity too.
					if (errortype.equals("version_not_allowed")) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ModeratorActivity.this);
			     
						// set dialog message
						alertDialogBuilder
			                    .setMessage(R.string.please_update)
				                .setCancelable(false)
			                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog,int id) {
			        					Uri uri = Uri.parse("market://details?id=kr.co.lorrelin.pingpong");
			        					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        					startActivity(intent);

			        					if (ModeratorActivity.fullWakeLock != null) {
				            				ModeratorActivity.fullWakeLock.release();
				            				ModeratorActivity.fullWakeLock = null;
				            			}
				            			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
				            			if (boardActivity != null) {
				            				boardActivity.finish();
				            			}
				            			ModeratorActivity.this.finish();
			                        }
			                    })
			                    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			    	        			if (fullWakeLock != null) {
			    	        				fullWakeLock.release();
			    	        				fullWakeLock = null;
			    	        			}

			                			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
			                			if (boardActivity != null) {
			                				boardActivity.finish();
			                			}
			                			ModeratorActivity.this.finish();
			                        }
			                    });
			     
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();  
						// show it
						alertDialog.show();
					}
					else {
	        			if (fullWakeLock != null) {
	        				fullWakeLock.release();
	        				fullWakeLock = null;
	        			}
	        			BoardActivity boardActivity = (BoardActivity)BoardActivity.getContext();
	        			if (boardActivity != null) {
	        				boardActivity.finish();
	        			}
	        			ModeratorActivity.this.finish();
					}
				}
			});
			

		}
	}
	
	@Override
	public void onResume()
	{
		// After an onPause that dropped the socket, the socket reconnects. The menu is not forced
		// back, because isHandshaked is still true. Otherwise, including the first resume after
		// onCreate, the moderator_board_opened timed event is ended.
		if (isPaused) {
			isPaused = false;
			connectModeratorSocket();
		}
		else {
			FlurryAgent.endTimedEvent("moderator_board_opened");
		}
		// Cleared on every resume, so the flag covers only one trip away.
		isCallActivity = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// A planned start of BoardActivity keeps the connection. Any other pause disconnects and
		// sets isPaused for onResume.
		if (isCallActivity == false) {
			isPaused = true;
			dwHandler.disconnectSocket();
		}
		super.onPause();
	}

	/**
	 * Handles an HTTP result delivered in the message bundle under httputil.async.result. It
	 * parses the body as JSON, logs every field to analytics as a string, and reads new_alias when
	 * result is "ok". Any failure, from a missing result key to an unparsable body or an absent
	 * new_alias, is caught and passed to Logger.
	 */
	public static class AliasResponseHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{

			try {

				Bundle b = msg.getData();                    
				SimpleHttpResponse response = b.getParcelable("httputil.async.result");		
				JSONObject json = new JSONObject(response.getHttpResponseBodyAsString());
				String result = json.getString("result");
	
				Log.d("wb", "data : " + result);
				
				Map<String, String> param = new HashMap<String, String>();
				Iterator<String> keys = json.keys();
				 
				// Each value is turned into text with String.valueOf, so nested objects become
				// their JSON text. A failure on one key skips only that key.
				while( keys.hasNext() ){
				    String key = keys.next();
				    try {
						param.put(key, String.valueOf(json.get(key)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				FlurryAgent.logEvent("moderator_roomcode_changed",param);

				if (result.equals("ok"))
				{
					json.getString("new_alias");
				}
			}catch(Exception e){
				Logger.e(e.toString());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session covers the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// A destroy that took none of the exit paths (the system's, a recreation) still releases it.
		if (fullWakeLock != null) {
			fullWakeLock.release();
			fullWakeLock = null;
		}
		super.onDestroy();
	}
}
