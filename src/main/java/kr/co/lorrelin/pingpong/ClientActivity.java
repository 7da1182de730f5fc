/*
 * Runs the student side of a live quiz session: it keeps one socket connection through DWHandler
 * and swaps a single fragment container between a join screen, a waiting screen, one screen per
 * question kind and a shared-note board. It also keeps the action bar title and menu in step with
 * that screen. Server events arrive through the inner DWClientEventListener, which handshakes,
 * filters each question by its seq, picks a screen from q_type and a_type through replaceFragment,
 * and then hands the question to the fragment just created. Static fields carry the handler, wake
 * lock, handshake flag and current screen index across instances. onPause and onResume drop and
 * reopen the socket unless isCallActivity marks the pause as expected.
 */
package kr.co.lorrelin.pingpong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWClientListener;
import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.helper.HttpUtility;
import kr.co.lorrelin.ppp.fragments.ClientBoardFragment;
import kr.co.lorrelin.ppp.fragments.ClientDrawFragment;
import kr.co.lorrelin.ppp.fragments.ClientJoinFragment;
import kr.co.lorrelin.ppp.fragments.ClientMultiChoiceFiveFragment;
import kr.co.lorrelin.ppp.fragments.ClientMultiChoiceFragment;
import kr.co.lorrelin.ppp.fragments.ClientShortAnswerFragment;
import kr.co.lorrelin.ppp.fragments.ClientTrueFalseFragment;
import kr.co.lorrelin.ppp.fragments.ClientWaitingFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientActivity extends ActionBarActivity
{
	/**
	 * Static, so it is shared by every instance of this activity; assigned in onCreate from
	 * DWHandler.getInstance and used by the listener and the lifecycle methods.
	 */
	private static DWHandler dwHandler;
	/**
	 * Screen indices that serve as the switch keys of replaceFragment and are compared in
	 * onBackPressed and onOptionsItemSelected; only their distinctness matters in this class.
	 */
	public final static int JOIN_FRAGMENT_INDEX = 1;
	public final static int WAITING_FRAGMENT_INDEX = 2;
	public final static int MULTICHOICE_FRAGMENT_INDEX = 3;
	public final static int MULTICHOICE_FIVE_FRAGMENT_INDEX = 4;
	public final static int SHORTANSWER_FRAGMENT_INDEX = 5;
	public final static int TORF_FRAGMENT_INDEX = 6;
	public final static int DRAW_FRAGMENT_INDEX = 7;
	public final static int NOTE_FRAGMENT_INDEX = 8;
	public final static int CLIENT_BOARD_INDEX = 9;
	public final static int LAST_ANSWER_TYPE_DEFAULT = 0;
	public final static int LAST_ANSWER_TYPE_SELECTION = 1;
	public final static int LAST_ANSWER_TYPE_SHORTANSWER = 2;
	public final static int LAST_ANSWER_TYPE_DRAWING = 3;
	/**
	 * These match the answersType values that receiveQuestion writes into the choice fragments: 1
	 * when the answer set has a key "a", 2 otherwise.
	 */
	public final static int ANSWER_TYPE_ABC = 1;
	public final static int ANSWER_TYPE_123 = 2;
	/**
	 * Set in onCreateOptionsMenu; until then it is null and every screen switch skips its menu
	 * updates.
	 */
	private Menu actionMenu = null;
	/**
	 * The name item, whose action view holds the txtName text that handShaked fills with the user
	 * name.
	 */
	private MenuItem actionName = null;

	/**
	 * Read from shared preferences on a reconnect in connected(), and reported to analytics in
	 * handShaked.
	 */
	private static String userName = null;
	private static String roomNo = null;
    /**
     * Points at the most recently created instance; the runnables and dialogs use it for
     * preferences and runOnUiThread.
     */
    private static Context _context;
    /**
     * Resolved once per instance on the first successful handshake and passed to each new waiting
     * fragment.
     */
    private String roomImageUrl = null;
    private ActionBar actionBar;
    /**
     * Starts at JOIN_FRAGMENT_INDEX, the join screen. Being static, it outlives this instance.
     */
    private static int currentFragmentIndex = JOIN_FRAGMENT_INDEX;
    /**
     * Highest question seq handled so far; receiveQuestion ignores any question whose seq is not
     * above it. handShaked and roomEnter reset it to 0, so after either one a question with seq 1
     * is accepted again.
     */
    private int questionSeq = 0;
    
    /**
     * Static like the handler, so it outlives a single instance; acquired in onCreate.
     */
    private static PowerManager.WakeLock fullWakeLock;
    /**
     * False until a handshake succeeds; it decides whether a new connection shows the join screen
     * or repeats the handshake with saved credentials.
     */
    private static boolean isHandshaked;
    /**
     * True only while onPause has dropped the socket; onResume reconnects when it is set, and
     * replaceFragment skips its commit.
     */
    private boolean isPaused = false;
    
    /**
     * Each field gets a fresh instance on every switch to its screen, so the listener can call
     * setQuestion on the fragment that was just put in the container.
     */
    private ClientJoinFragment joinFragment = null;
    private ClientWaitingFragment waitingFragment = null;
    private ClientMultiChoiceFragment multiChoiceFragment = null;
    private ClientMultiChoiceFiveFragment multiChoiceFiveFragment = null;
    private ClientShortAnswerFragment shortAnswerFragment = null;
    private ClientTrueFalseFragment trueFalseFragment = null;
    private ClientDrawFragment drawFragment = null;
    private ClientBoardFragment boardFragment = null;
    
    /**
     * Preference key for the shared note URL. A stored empty string means there is no note, which
     * hides the note menu item.
     */
    private final String SHARED_NOTE_URL = "SharedNoteUrlForClient";
    /**
     * When true, onPause keeps the socket open. It is set before leaving for the board activity
     * and on a drawing question, and cleared in each onResume.
     */
    private boolean isCallActivity = false;
    
    /**
     * Last answers recorded through the setters below and handed to the next waiting fragment, so
     * the waiting screen can show what was answered.
     */
    private String lastSelectedAnswer = "";
    private String lastSelectedColor = "";
    private String lastShortAnswer = "";
    private Uri lastDrawingUri;
    /**
     * Passed to the waiting fragment through setWaitingViewType; set through setAnswerState and 0
     * until then.
     */
    private int waitingViewType = 0;

    public boolean getIsCallActivity()
    {
    	return isCallActivity;
    }
    
    public void setIsCallActivity(boolean isCall)
    {
    	isCallActivity = isCall;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client);
		
		actionBar = getSupportActionBar();
		// ActionBar.setIcon is called by reflection. If the lookup or the call fails, the stack
		// trace is logged and onCreate goes on without the icon.
		Method m;
		try
		{
			m = ActionBar.class.getDeclaredMethod("setIcon", int.class);
			m.invoke(actionBar,R.drawable.student_action_pingpong);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		actionBar.setDisplayHomeAsUpEnabled(true);
        _context = this;
        
        // Phones are locked to portrait and tablets may rotate, which is why
        // onConfigurationChanged resizes the drawing view only on tablets.
        if (!DeviceUtil.isTabletDevice(_context))
        {
            setRequestedOrientation(
            		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
		// Held for the whole session. Every exit path and onDestroy release it and null the field,
		// so it is never released twice.
		fullWakeLock = ((PowerManager) _context
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "default_tag");
		// FULL_WAKE_LOCK keeps the screen on, and ACQUIRE_CAUSES_WAKEUP turns it on at the moment
		// of acquiring.
		fullWakeLock.acquire();
		
        // Reset on every creation, so the first connection of a new instance shows the join screen
        // instead of repeating an old handshake.
        isHandshaked = false;

        dwHandler = DWHandler.getInstance(this);
        // The listener's connected callback then picks the first screen.
        connectClientSocket();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only tablets rotate. resizeDrawView runs on the kept drawFragment, which stays non-null
		// after the first drawing question because the field is only ever reassigned.
		if(DeviceUtil.isTabletDevice(_context))
        {
			if(drawFragment != null)
			{
				drawFragment.resizeDrawView();
			}
        }
	}
	
	private void connectClientSocket()
	{
		// setClientListener and connectSocket run again on every resume after a pause, so a
		// reconnect gets a fresh listener, in place before the welcome can arrive.
        dwHandler.setClientListener(new DWClientEventListener());

		dwHandler.connectSocket("em.quizserver.example", 49153);
	}
	
    /**
     * Sets currentFragmentIndex, creates a new fragment for the index, and posts that screen's
     * title, up button and menu visibility to the UI thread. It then replaces the R.id.fragment
     * container. Join and board hide both menu items, question screens hide the name item and the
     * waiting screen shows it. On the waiting and question screens the note item shows only when a
     * note URL is stored. The up button is on for join, waiting and board and off during a
     * question.
     */
    public void replaceFragment(int index)
    {
    	Fragment newFragment = null;
    	currentFragmentIndex = index;
    	switch (index)
    	{
		case JOIN_FRAGMENT_INDEX:
			if(joinFragment != null)
			{
				joinFragment = null;
			}
			
			joinFragment = new ClientJoinFragment();
			newFragment = joinFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	// runOnUiThread runs this at once when called on the UI thread and posts it
	            	// otherwise, because listener callbacks also switch screens.
	            	actionBar.setTitle(R.string.student_access);
	            	actionBar.setDisplayHomeAsUpEnabled(true);
	            	
	        		if(actionMenu != null)
	        		{
	                	actionMenu.findItem(R.id.action_name).setVisible(false);
	                	actionMenu.findItem(R.id.action_note).setVisible(false);
	        		}
	            }
	        });
			break;
			
		case WAITING_FRAGMENT_INDEX:
			if(waitingFragment != null)
			{
				waitingFragment = null;
			}
			
            // Re-applies the portrait lock from onCreate on phones.
            if (!DeviceUtil.isTabletDevice(_context))
            {
                setRequestedOrientation(
                		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

			waitingFragment = new ClientWaitingFragment();
			// Carries the room image and the last answer state into the new waiting fragment
			// before it is shown.
			waitingFragment.setProfileImageUrl(roomImageUrl);
			waitingFragment.setLastAnswer(lastSelectedAnswer, lastSelectedColor);
			waitingFragment.setLastShortAnswer(lastShortAnswer);
			waitingFragment.setLastDrawing(lastDrawingUri);
			waitingFragment.setWaitingViewType(waitingViewType);

			newFragment = waitingFragment;

			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.app_name);
	            	actionBar.setDisplayHomeAsUpEnabled(true);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(true);
	                	
	                	// The note item follows the stored URL: with "" saved, it is hidden.
	                	String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });
			break;
			
		case MULTICHOICE_FRAGMENT_INDEX:
			if(multiChoiceFragment != null)
			{
				multiChoiceFragment = null;
			}
			multiChoiceFragment = new ClientMultiChoiceFragment();
			newFragment = multiChoiceFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.multiple_choice);
	            	// The up button is off during a question, and onBackPressed ignores this
	            	// screen index as well.
	            	actionBar.setDisplayHomeAsUpEnabled(false);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);
	        			
	        			String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });
			break;
			
		case MULTICHOICE_FIVE_FRAGMENT_INDEX:
			if(multiChoiceFiveFragment != null)
			{
				multiChoiceFiveFragment = null;
			}
			multiChoiceFiveFragment = new ClientMultiChoiceFiveFragment();
			newFragment = multiChoiceFiveFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.multiple_choice5);
	            	actionBar.setDisplayHomeAsUpEnabled(false);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);
	        			
	        			String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });
			break;
			
		case SHORTANSWER_FRAGMENT_INDEX:
			if(shortAnswerFragment != null)
			{
				shortAnswerFragment = null;
			}
			shortAnswerFragment = new ClientShortAnswerFragment();
			newFragment = shortAnswerFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.short_answer);
	            	actionBar.setDisplayHomeAsUpEnabled(false);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);
	        			
	        			String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });
			break;
			
		case TORF_FRAGMENT_INDEX:
			if(trueFalseFragment != null)
			{
				trueFalseFragment = null;
			}
			trueFalseFragment = new ClientTrueFalseFragment();
			newFragment = trueFalseFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.true_false);
	            	actionBar.setDisplayHomeAsUpEnabled(false);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);
	        			
	        			String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });
			break;
			
		case DRAW_FRAGMENT_INDEX:
			if(drawFragment != null)
			{
				drawFragment = null;
			}
			drawFragment = new ClientDrawFragment();
			newFragment = drawFragment;
			
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.drawing);
	            	actionBar.setDisplayHomeAsUpEnabled(false);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);

	        			String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
	                	
	                	if(url.length() > 0)
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(true);
	                	}
	                	else
	                	{
	                		actionMenu.findItem(R.id.action_note).setVisible(false);
	                	}
	        		}
	            }
	        });

			break;
			
		case NOTE_FRAGMENT_INDEX:
			//아직 미사용
			break;
			
		case CLIENT_BOARD_INDEX: //부재중일때 쉐어드노트.
			if(boardFragment != null)
			{
				boardFragment = null;
			}
			boardFragment = new ClientBoardFragment();
			newFragment = boardFragment;
			
			// Opening the board from the waiting screen is logged as an analytics event before the
			// switch.
			HashMap<String, String> param = new HashMap<String, String>();
	    	param.put("activity_in_waiting_view", "open_shared_note");
	        FlurryAgent.logEvent("client_in_activity", param);
	        
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
	            	actionBar.setTitle(R.string.shared_note);
	            	actionBar.setDisplayHomeAsUpEnabled(true);
	            	
	        		if(actionMenu != null)
	        		{
	        			actionMenu.findItem(R.id.action_name).setVisible(false);
	        			actionMenu.findItem(R.id.action_note).setVisible(false);
	        		}
	            }
	        });
			break;
		}
		
        // Unlike the action bar changes above, the transaction runs on the caller's thread.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.replace(R.id.fragment, newFragment);
        
        // While paused, the transaction is dropped rather than deferred. The new fragment and
        // currentFragmentIndex are still updated, but the screen is not. A stop that kept the
        // socket (note board, drawing screen) has already saved the state, so the commit allows
        // state loss there.
        if(!isPaused)
        {
        	fragmentTransaction.commitAllowingStateLoss(); 
        }
    }

    /**
     * Only stored here; replaceFragment reads these values when it builds the next waiting
     * fragment.
     */
    public void setLastSelectedAnswer(String lastAnswer, String bgColor)
    {
    	lastSelectedAnswer = lastAnswer;
    	lastSelectedColor = bgColor;
    }
    
	public void setLastDrawingImage(Uri lastDrawingImage)
	{
		lastDrawingUri = lastDrawingImage;
	}
	
	public void setLastShortAnswer(String lastAnswer)
	{
		lastShortAnswer = lastAnswer;
	}
	
	public void setAnswerState(int viewType)
	{
		waitingViewType = viewType;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is kept so replaceFragment can toggle items, and it is inflated before super is
		// called.
		actionMenu = menu;
		getMenuInflater().inflate(R.menu.student_menu,
				actionMenu);
		
		actionName = actionMenu.findItem(R.id.action_name);
		return super.onCreateOptionsMenu(actionMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
        {

            // isCallActivity is set first so that the pause caused by starting ClientBoardActivity
            // keeps the socket.
            case R.id.action_note :
            	isCallActivity = true;
            	
            	HashMap<String, String> param1 = new HashMap<String, String>();
            	param1.put("activity_in_select_view", "open_shared_note");
                FlurryAgent.logEvent("client_in_activity", param1);
                
            	if(currentFragmentIndex == WAITING_FRAGMENT_INDEX) //대기화면에서만 부재중 쉐어드 노트로 처리
            	{
            		replaceFragment(CLIENT_BOARD_INDEX);
            	}
            	else // 그 이외 다른화면에선 새로운 액티비티로.
            	{
            		Intent intent = new Intent(this, ClientBoardActivity.class);
            		startActivity(intent);
            	}
            	break;
            	
            // The up arrow follows the same rules as the back key. Every item returns true, so
            // none falls through to the default handling.
            case android.R.id.home:
            	onBackPressed();
                break;
        }
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back acts only on the join, waiting and board screens; on a question screen it does
		// nothing.
		Log.d("wb","OnBackPressed()" + "  " + currentFragmentIndex);
		if ((currentFragmentIndex == JOIN_FRAGMENT_INDEX)
				|| (currentFragmentIndex == WAITING_FRAGMENT_INDEX))
		{
			if(currentFragmentIndex == JOIN_FRAGMENT_INDEX)
			{
				// From the join screen the session ends without a prompt: the wake lock is
				// released, the activity finishes and the socket drops.
				if(fullWakeLock != null)
				{
					fullWakeLock.release();
					fullWakeLock = null;
				}
				
				//휴대폰 뒤로키가 눌렸을때, 액티비티 종료...
				finish();
				
				dwHandler.disconnectSocket();
			}
			else if(currentFragmentIndex == WAITING_FRAGMENT_INDEX)
			{
				// From the waiting screen, leaving asks for confirmation, and No leaves everything
				// as it is.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.out_client);
				builder.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(fullWakeLock != null)
						{
							fullWakeLock.release();
							fullWakeLock = null;
						}
						
						// Clearing the stored note URL means the next session starts with the note
						// item hidden.
						SharedPreferenceHelper.saveString(_context,
								SHARED_NOTE_URL, "");
						
						finish();
						
						dwHandler.disconnectSocket();
					}
				});
				
				builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				builder.create().show();
			}
		}
		else if(currentFragmentIndex == CLIENT_BOARD_INDEX) // 부재중 쉐어드 노트일 경우 - 어떤 액티비티에서 넘어왔건 대기화면으로 보냄.
		{
			// The board lives in this activity, so back returns to the waiting screen instead of
			// finishing.
			replaceFragment(WAITING_FRAGMENT_INDEX);
		}
	}

	@Override
	public void onResume()
	{
		// Any return to the foreground ends the expected-pause window, so a later pause drops the
		// socket again.
		isCallActivity = false;
		if(isPaused)
		{
			isPaused = false;
			// Reconnects after a dropped socket; connected() then repeats the handshake if one had
			// succeeded.
			connectClientSocket();
		}
		super.onResume();
	}

    @Override
    protected void onPause()
    {
    	// An expected pause (board activity or drawing question) keeps the connection; any other
    	// pause drops it and sets isPaused.
    	if(!isCallActivity)
    	{
            isPaused = true;
    		dwHandler.disconnectSocket();
    	}
        super.onPause();
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        // The analytics session spans onStart to onStop and is keyed by a string resource.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }
 
 
    @Override
    protected void onStop() 
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy()
    {
        // A destroy that took none of the exit paths (the system's, a recreation) still releases it.
        if(fullWakeLock != null)
        {
            fullWakeLock.release();
            fullWakeLock = null;
        }
        super.onDestroy();
    }

    
	/**
	 * Receives socket and protocol events from DWHandler; each connectClientSocket call sets a
	 * fresh instance.
	 */
	private class DWClientEventListener implements DWClientListener
	{
		@Override
		public void connected()
		{
            Log.d("wb","connected");
            // On a reconnect, the handshake is sent again using the name and room saved in
            // preferences, together with this device's id, platform and app version.
            if(isHandshaked)
            {
            	userName = SharedPreferenceHelper.loadString(_context, "user_name_key", null);
    			roomNo = SharedPreferenceHelper.loadString(_context, "user_room_key", null);
    			
    			Log.d("wb","name : " + userName + ", no : " + roomNo);

    			Map<String, Object> data = new HashMap<String, Object>();

    			data.put("username", userName);
    			data.put("room_no", roomNo);
    			data.put("client_type", "client");
    			data.put("udid", DeviceUtil.getUniqueID(_context));
    			data.put("platform", "android");
    			data.put("version", DeviceUtil.getAppVersion(_context));

    			dwHandler.sendMessage(DWProtocol.CMD_HANDSHAKE, DWProtocol.FLAG_NONE, data);
            }
            else
            {
            	// A first connection goes to the join screen.
            	replaceFragment(JOIN_FRAGMENT_INDEX);
            }
		}

		@Override
		public void disConnected()
		{
            // 현재 서버와 연결이 끊어졌습니다.
			AlertDialog.Builder builder = new AlertDialog.Builder(ClientActivity.this);
			// A dropped connection ends the session: OK releases the wake lock and finishes.
			builder.setMessage(R.string.network_error);
			builder.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if(fullWakeLock != null)
					{
						fullWakeLock.release();
						fullWakeLock = null;
					}
					
					finish();
				}
			});
			builder.create().show();
		}

		@Override
		public void handShaked(JSONObject data)
		{
			Log.d("wb","handShaked : " + data);

    		// From now on a reconnect re-handshakes by itself, and questionSeq restarts so the
    		// room's first question passes the seq check.
    		isHandshaked = true;
    		questionSeq = 0;
    		
	    	HashMap<String, String> param = new HashMap<String, String>();
	    	param.put("room_no", roomNo);
	    	param.put("room_code", roomNo);
	    	param.put("username", userName);
	        FlurryAgent.logEvent("client_handshake_success", param);	        
    		
    		// The moderator image is fetched only while roomImageUrl is null. A missing field
    		// throws, is logged and leaves it null, so the next handshake tries again.
    		if(roomImageUrl == null)
    		{
				try
				{
					roomImageUrl = data.getString("moderator_image");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
    			
				if (roomImageUrl != null)
				{
					// Passed through HttpUtility.getRedirectUrl before it is kept.
					roomImageUrl = HttpUtility.getRedirectUrl(roomImageUrl);
				}
    		}

    		((Activity) _context).runOnUiThread(new Runnable() 
            {
                public void run() 
                {
    				// The name is reloaded from preferences and written into the action view of
    				// the name item.
    				userName = SharedPreferenceHelper.loadString(_context, "user_name_key", null);
                	((TextView)MenuItemCompat.getActionView(actionName)
                			.findViewById(R.id.txtName)).setText(userName);
                }
            });
			
    		// After a handshake the student always lands on the waiting screen.
    		replaceFragment(WAITING_FRAGMENT_INDEX);
		}

		@Override
		public void handshakeFailed()
		{
			// Only logged; the screen does not change.
			Log.d("wb","handShakeFailed");
		}

		@Override
		public void receiveQuestion(JSONObject question)
		{
			Log.d("wb","receive question : " + question);

			try {
				// Duplicate and older questions fail this check and are dropped: with questionSeq
				// 3, seq 3 is ignored and seq 4 is handled. Any JSONException, such as a missing
				// seq or q_type, is logged by the catch below and the question is skipped.
				if (questionSeq < question.getInt("seq")) 
				{
					// For q_type text, seq is recorded before a_type is checked, so an unknown
					// a_type still marks the question as seen without changing the screen.
					if (question.get("q_type").equals("text")) 
					{
						questionSeq = question.getInt("seq");
	
						if (question.get("a_type").equals("objective")) {
							// Defaults to 2; the loop sets 1 as soon as it finds a key named "a".
							int answersType = 2;
							
							String value = question.get("a_set").toString();
							// A null a_set turns into the string "null"; in that case the
							// four-choice screen is used with answersType 1.
							if(!value.equals("null"))
							{
				            	JSONObject jObject = new JSONObject(value);

				            	JSONArray jarray = jObject.names();
				            	
				                for(int i = 0; i < jarray.length(); i++)
				            	{
				            		String temp = jarray.getString(i);
				            		if(temp.equals("a"))
				            		{
				                		answersType = 1;
				                		break;
				            		}
				            	}
	
				                // Five or more keys pick the five-choice screen. Keys a, b, c, d
				                // give four keys including "a", so the four-choice screen with
				                // answersType 1. Keys 1 through 5 give the five-choice screen with
				                // answersType 2.
				                if((jarray.length() >= 5) && (jarray.length() != 0))
								{
									// replaceFragment must come first, because it creates the
									// instance that setQuestion and answersType then go to.
									replaceFragment(MULTICHOICE_FIVE_FRAGMENT_INDEX);
									multiChoiceFiveFragment.setQuestion(questionSeq, question);
									multiChoiceFiveFragment.answersType = answersType;
								}
								else
								{
									replaceFragment(MULTICHOICE_FRAGMENT_INDEX);
									multiChoiceFragment.setQuestion(questionSeq, question);
									multiChoiceFragment.answersType = answersType;
								}
							}
							else
							{
								replaceFragment(MULTICHOICE_FRAGMENT_INDEX);
								multiChoiceFragment.setQuestion(questionSeq, question);
								multiChoiceFragment.answersType = 1;
							}
						} 

						else if (question.get("a_type").equals("subjective"))
						{
							replaceFragment(SHORTANSWER_FRAGMENT_INDEX);
							shortAnswerFragment.setQuestion(questionSeq, question);
						}
						
						else if (question.get("a_type").equals("torf"))
						{
							replaceFragment(TORF_FRAGMENT_INDEX);
							trueFalseFragment.setQuestion(questionSeq, question);
						}
						
						else if (question.get("a_type").equals("image"))
						{
							// Set before the switch so that a pause on the drawing screen keeps
							// the socket.
							isCallActivity = true;
							replaceFragment(DRAW_FRAGMENT_INDEX);
							drawFragment.setQuestion(questionSeq, question);
						}
						
					} 
					else if (question.get("q_type").equals("note"))
					{
						// 대기화면이 아니면 노트 URL만 저장하고 메뉴를 갱신
						if (currentFragmentIndex != WAITING_FRAGMENT_INDEX)
						{
							// The title returns to the app name and the name item is shown, as on
							// the waiting screen, while the current question stays in place.
							String value = question.get("a_set").toString();
							questionSeq = question.getInt("seq");
	
			            	JSONObject jObject = new JSONObject(value);
			            	String url = jObject.getString("url");
	
			            	SharedPreferenceHelper.saveString(_context, SHARED_NOTE_URL,url);
			            	
	
							((Activity) _context).runOnUiThread(new Runnable() 
					        {
					            public void run() 
					            {
					            	actionBar.setTitle(R.string.app_name);
					            	actionBar.setDisplayHomeAsUpEnabled(true);
					            	
					        		if(actionMenu != null)
					        		{
					        			actionMenu.findItem(R.id.action_name).setVisible(true);
					                	
					                	String url = SharedPreferenceHelper.loadString(_context, SHARED_NOTE_URL,"");
					                	
					                	if(url.length() > 0)
					                	{
					                		actionMenu.findItem(R.id.action_note).setVisible(true);
					                	}
					                	else
					                	{
					                		actionMenu.findItem(R.id.action_note).setVisible(false);
					                	}
					        		}
					            }
					        });
						}
						else
						{
							// On the waiting screen the note opens at once in the board. seq is
							// recorded before the URL is parsed, so a note whose a_set lacks url
							// is still marked as seen.
							questionSeq = question.getInt("seq");
							
							String value = question.get("a_set").toString();
			            	JSONObject jObject = new JSONObject(value);
			            	String url = jObject.getString("url");
			            	SharedPreferenceHelper.saveString(_context, SHARED_NOTE_URL,url);
			            	
			            	replaceFragment(CLIENT_BOARD_INDEX);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void errorMessage(String errorString, final String errorType)
		{
			// Dialogs and toasts need the UI thread, so all the handling is posted there.
			Log.d("wb","error : " + errorString);
			((Activity) _context).runOnUiThread(new Runnable() 
	        {
	            public void run() 
	            {
					if(errorType.equals("version_not_allowed"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ClientActivity.this);
						builder.setMessage(R.string.please_update);
						// The dialog cannot be cancelled, so the user must pick a button; both
						// buttons release the wake lock and finish.
						builder.setCancelable(false);
						
						builder.setPositiveButton(R.string.yes, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Opens the app's store page before finishing.
								Uri uri = Uri.parse("market://details?id=kr.co.lorrelin.pingpong");
								Intent intent = new Intent(Intent.ACTION_VIEW,uri);
								
								startActivity(intent);
								
								if(fullWakeLock != null)
								{
									fullWakeLock.release();
									fullWakeLock = null;
								}
								
								finish();
							}
						});
						
						builder.setNeutralButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								if(fullWakeLock != null)
								{
									fullWakeLock.release();
									fullWakeLock = null;
								}
								
								finish();
							}
						});
						builder.create().show();
					}
					else if (errorType.equals("no_matching_alias"))
					{
						// A no_matching_alias error shows the invalid mail address message.
						Toast.makeText(_context, R.string.invalid_mail_adress,
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Any other error type is shown as its raw text.
						Toast.makeText(_context, errorType, Toast.LENGTH_SHORT)
								.show();
					}
	            }
	        });
		}

		@Override
		public void roomEnter(JSONObject data)
		{
			// Entering a room restarts seq numbering, so the room's first question passes the
			// check in receiveQuestion.
			questionSeq = 0;
		}
		
		@Override
		public void cancelActivity(JSONObject data)
		{
			Log.d("wb","cancel data : " + data);
			// A cancelled activity returns the student to the waiting screen.
			replaceFragment(WAITING_FRAGMENT_INDEX);
		}
	}
}
