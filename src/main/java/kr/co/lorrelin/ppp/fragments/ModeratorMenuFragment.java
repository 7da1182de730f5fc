/*
 * Builds the moderator's menu of question types. initMenuList fills arrayList with rows of
 * menu_index and menu_text, ListAdapter draws each row's icon, and onItemClick passes the tapped
 * row's menu_index to the listener from setMenuListener. The two multiple-choice rows also carry a
 * button that switches their label style between ABC and 123 and saves the choice in shared
 * preferences. The header shows the student count read from ModeratorActivity and the room code
 * from NetworkHandler, and the code is also saved to preferences. onActivityCreated fills these
 * first and setResponseText refreshes them; setMenuListener must be called before any row is
 * tapped, because onItemClick calls the listener without a null check.
 */
package kr.co.lorrelin.ppp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.pingpong.ModeratorActivity;
import kr.co.lorrelin.pingpong.R;

/**
 * Lists five question types. A click hands that row's menu_index (one of ModeratorActivity's
 * q_type values) to the listener. Also shows the student count and room code.
 */
public class ModeratorMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

	private Context _context = null;
	private View _view = null;
	
	private ListView listMenu1 = null;
	private ListAdapter adapter = null;
	private ModeratorMenuListener _listener;
	private TextView txtStudentCount;
	/**
	 * Static, so it is shared by all instances and holds the last count read.
	 */
	private static int studentCount;
	private TextView txtRoomCode;
	
	// Toggle button for multiple type
	private Button toggleButton = null;
	
	/**
	 * Preference key under which the room code is saved each time the header refreshes.
	 */
	private String ROOM_CODE = "moderator_Room_Code";
	
	/**
	 * Preference keys holding MENU_ABC or MENU_123 for the four- and five-choice types; both
	 * default to MENU_ABC when unset.
	 */
	public static final String MULTIPLE_CHOICE_TYPE = "multiple_choice_type";
	public static final String MULTIPLE_CHOICE_FIVE_TYPE = "multiple_choice_five_type";
	
	protected static final String MEDIA_TYPE_IMAGE = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.moderator_menu_fragment, container, false);
		_view = v;
		_context = getActivity();
		
		listMenu1 = (ListView)_view.findViewById(R.id.listMenu1);
		listMenu1.setOnItemClickListener(this);

		// Needs _context, which is set just above; the rows are built before the adapter that
		// reads them.
		initMenuList();
		
		// The adapter is attached in onActivityCreated, not here, together with removing the list
		// divider.
		adapter = new ListAdapter(_context);
		
		txtStudentCount = (TextView)_view.findViewById(R.id.studentCount);
		txtRoomCode = (TextView)_view.findViewById(R.id.roomCode);
		
		return _view;
	}
	
	public interface ModeratorMenuListener {
		public void clickMenu(int menuIndex);
	}
	
	public void setMenuListener(ModeratorMenuListener listener) {
		_listener = listener;
	}
	
	/**
	 * Values stored under the two choice-type keys; the row buttons flip between them.
	 */
	private static final int MENU_ABC = 1;
	private static final int MENU_123 = 2;
	
	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>(); 
	
	private void initMenuList() {
		
		// Clearing first keeps the list at five rows when the view is created again.
		arrayList.clear();
		
		HashMap<String, Object> menu1 = new HashMap<String, Object>();
		// menu_index is stored as an Integer and unboxed by getView and onItemClick. The row order
		// here is the order shown.
		menu1.put("menu_index", ModeratorActivity.q_type_objective);
		
		menu1.put("menu_text", _context.getString(R.string.multiple_choice));
		arrayList.add(menu1);
		
		HashMap<String, Object> menu2 = new HashMap<String, Object>();
		menu2.put("menu_index", ModeratorActivity.q_type_objective5);
		menu2.put("menu_text", _context.getString(R.string.multiple_choice5));
		
		arrayList.add(menu2);
		
		HashMap<String, Object> menu3 = new HashMap<String, Object>();
		menu3.put("menu_index", ModeratorActivity.q_type_torf);
	
		menu3.put("menu_text", _context.getString(R.string.true_false));
		arrayList.add(menu3);
		
		HashMap<String, Object> menu4 = new HashMap<String, Object>();
		menu4.put("menu_index", ModeratorActivity.q_type_subjective);
	
		menu4.put("menu_text", _context.getString(R.string.short_answer));
		arrayList.add(menu4);
		
		HashMap<String, Object> menu5 = new HashMap<String, Object>();
		menu5.put("menu_index", ModeratorActivity.q_type_draw);
	
		menu5.put("menu_text", _context.getString(R.string.drawing));
		arrayList.add(menu5);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity moderatorMain = getActivity();
		// The host activity must be a ModeratorActivity, or this cast throws a ClassCastException.
		studentCount = ((ModeratorActivity)moderatorMain).getStudentCount();
		txtStudentCount.setText(String.valueOf(studentCount));
		
		String roomCode = NetworkHandler.getInstance(_context).getUserAlias();
		txtRoomCode.setText(roomCode);
		SharedPreferenceHelper.saveString(_context, ROOM_CODE, roomCode);
		
		listMenu1.setDivider(null);
		listMenu1.setAdapter(adapter);
	}
	
	public void setResponseText() {
		try {
			((Activity)_context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// The activity this view was made in: getActivity() is null once detached.
					Activity moderatorMain = (Activity)_context;
					studentCount = ((ModeratorActivity)moderatorMain).getStudentCount();
					txtStudentCount.setText(String.valueOf(studentCount));
					
					String roomCode = NetworkHandler.getInstance(_context).getUserAlias();
					txtRoomCode.setText(roomCode);
					SharedPreferenceHelper.saveString(_context, ROOM_CODE, roomCode);

				}
			});
		
		} catch (NullPointerException e) {
			// A null _context, for example before onCreateView, ends up here and the refresh is
			// skipped.
			Log.d("wb", "NullPointerException : don't refresh");
		}
	}
	
	private class ListAdapter extends ArrayAdapter<String> {

		public ListAdapter(Context context) {
			// No backing list or resource is given; getCount and getView are overridden to draw
			// from arrayList directly.
			super(context, 0);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Reuses a recycled row view when one is passed in, and inflates a new one only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.main_menu1_row, null);
			}

			TextView txtMenu = (TextView)v.findViewById(R.id.txtMenu);
			ImageView imgMenu = (ImageView)v.findViewById(R.id.imgMenu);
			
			// The field is overwritten on each bind, so it refers to the last row drawn; the click
			// handler works on the clicked view v, not on this field.
			toggleButton = (Button)v.findViewById(R.id.btnTypeToggle);
			toggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("Show me tag = "+ v.getTag());
					// The tag is set with setTag(1) or setTag(2) below, so toString yields "1" for
					// the four-choice row and "2" for the five-choice row.
					String tag = v.getTag().toString();
					
					if(tag.equals("1")){
						// A stored MENU_ABC switches to "123" and saves MENU_123, and the reverse;
						// any other stored value leaves both label and preference unchanged.
						int type = SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_TYPE, MENU_ABC);
						switch(type)
						{
						case MENU_ABC:
							((Button) v).setText("123");
							SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_TYPE, MENU_123);
							
							break;
						case MENU_123:
							((Button) v).setText("ABC");
							SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_TYPE, MENU_ABC);
							
							break;				
						}
					}else if(tag.equals("2")){
						int type = SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_FIVE_TYPE, MENU_ABC);
						switch(type)
						{
						case MENU_ABC:
							((Button) v).setText("123");
							SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_FIVE_TYPE, MENU_123);
							
							break;
						case MENU_123:
							((Button) v).setText("ABC");
							SharedPreferenceHelper.saveInt(_context, MULTIPLE_CHOICE_FIVE_TYPE, MENU_ABC);
							
							break;				
						}
						
					}
				}
			});
			
			
			// Position indexes arrayList directly, so row 0 is the four-choice type.
			int menuIndex = (Integer) arrayList.get(position).get("menu_index");
			String menuString = (String) arrayList.get(position).get("menu_text");
			
			txtMenu.setText(menuString);

			switch (menuIndex) {
			case ModeratorActivity.q_type_objective:
				imgMenu.setBackgroundResource(R.drawable.menu_icon_multiplechoice);
				toggleButton.setVisibility(View.VISIBLE);
				// Not focusable, so the button does not take the row's focus and the row itself
				// still gets list item clicks.
				toggleButton.setFocusable(false);
				toggleButton.setTag(1);
				// The label shows the saved style; with no saved value it falls back to MENU_ABC
				// and reads "ABC".
				if(SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_TYPE, MENU_ABC) == MENU_123)
					toggleButton.setText("123");
				else
					toggleButton.setText("ABC");
				
				break;
			case ModeratorActivity.q_type_objective5:
				imgMenu.setBackgroundResource(R.drawable.menu_icon_multiplechoice5);
				toggleButton.setVisibility(View.VISIBLE);
				toggleButton.setFocusable(false);
				toggleButton.setTag(2);
				if(SharedPreferenceHelper.loadInt(_context, MULTIPLE_CHOICE_FIVE_TYPE, MENU_ABC) == MENU_123)
					toggleButton.setText("123");
				else
					toggleButton.setText("ABC");
				break;
			case ModeratorActivity.q_type_torf:
				imgMenu.setBackgroundResource(R.drawable.menu_icon_truefalse);
				// INVISIBLE rather than GONE, so the button's space stays and rows keep the same
				// layout.
				toggleButton.setVisibility(View.INVISIBLE);
				break;
			case ModeratorActivity.q_type_subjective:
				imgMenu.setBackgroundResource(R.drawable.menu_icon_shortanswer);
				toggleButton.setVisibility(View.INVISIBLE);
				break;
			case ModeratorActivity.q_type_draw:
				imgMenu.setBackgroundResource(R.drawable.menu_icon_drawing);
				toggleButton.setVisibility(View.INVISIBLE);
				break;
			
			}

			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The same position-to-row mapping getView uses, so the index passed on matches the row
		// that was drawn.
		int menuIndex = (Integer) arrayList.get(position).get("menu_index");

		_listener.clickMenu(menuIndex);
	}
}
