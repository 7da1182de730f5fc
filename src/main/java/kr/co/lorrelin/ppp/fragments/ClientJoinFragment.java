/*
 * Lets a participant join a room by typing a room code and a name, or by picking a nearby room
 * from a list filled by a location-based server request. onCreateView restores the last saved name
 * and code. If GPS is on, it asks LocationHelper for a fix and passes the coordinates to
 * NetworkHandler.requestNearbyRooms with the static GeoResponseHandler. That handler stores the
 * returned rooms array in the static roomList and attaches the adapter, which reads roomList for
 * its count and its rows. The location button toggles a nearby mode that shows the list, disables
 * the code field and fills it with a placeholder; the join button checks the fields, sends a
 * handshake through DWHandler and saves both values.
 */
package kr.co.lorrelin.ppp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import kr.co.lorrelin.dw.DWHandler;
import kr.co.lorrelin.dw.DWProtocol;
import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.NetworkHandler;
import kr.co.lorrelin.net.helper.Logger;
import kr.co.lorrelin.net.helper.SimpleHttpResponse;
import kr.co.lorrelin.pingpong.LocationHelper;
import kr.co.lorrelin.pingpong.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientJoinFragment extends Fragment implements View.OnClickListener {
	private EditText edtxtNo, edtxtName;
	private Button btnLocation;

	/**
	 * _context, listRooms, adapter, roomList and _gHandler are static so that the static handler
	 * and refreshList can reach them; each onCreateView call overwrites them with the newest
	 * instance's objects.
	 */
	private static Context _context = null;
	private View _view = null;
	public static final String USER_NAME_KEY = "user_name_key";
	public static final String USER_ROOM_KEY = "user_room_key";
	/**
	 * Inclusive upper bound on the name length checked on join: a 12-character name is accepted,
	 * and a 13-character name gets the input_name_over toast.
	 */
	private static final int USER_NAME_COUNT = 12;

    private static GeoResponseHandler _gHandler;
    private static ListView listRooms = null;
    private static ListRoomAdapter adapter = null;
    /**
     * Holds the rooms array from the last nearby response. ListRoomAdapter and the row click
     * handler both index into it by list position, so it must be set before the adapter is
     * attached.
     */
    private static JSONArray roomList = null;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_context = getActivity();
		View v = inflater.inflate(R.layout.client_join_fragment, container,
				false);
		_view = v;
        _gHandler = new GeoResponseHandler();
        
		/* edit number and name */
		edtxtNo = (EditText) _view
				.findViewById(R.id.edtxtNo);
		edtxtName = (EditText) _view
				.findViewById(R.id.edtxtName);
		// Prefills the fields with the values saved under the same keys by a successful join or a
		// row pick; null is passed as the default.
		edtxtName.setText(SharedPreferenceHelper.loadString(_context, USER_NAME_KEY, null));
		edtxtNo.setText(SharedPreferenceHelper.loadString(_context, USER_ROOM_KEY, null));
		listRooms = (ListView)_view.findViewById(R.id.listViewRoomCode);
		// Stays hidden until the location button switches on nearby mode.
		listRooms.setVisibility(View.INVISIBLE);
		listRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					// Reads the alias of the clicked row from roomList, the same array the adapter
					// draws from, so the positions line up; the alias becomes the room code.
					String roomCode = ((JSONObject)roomList.get(position)).opt("alias").toString();
					edtxtNo.setText(roomCode);
					
					// Leaves nearby mode with the same steps as a background touch or a second
					// location press: the field turns gray again, is re-enabled, and the button
					// loses its selected state.
					listRooms.setVisibility(View.INVISIBLE);
					edtxtNo.setBackgroundColor(Color.parseColor(
								_context.getString(R.color.gray)));
					edtxtNo.setEnabled(true);
					btnLocation.setSelected(false);
					// Saving here means that if nearby mode is entered and left again, the
					// placeholder is replaced by this picked alias rather than the earlier code.
					SharedPreferenceHelper.saveString(_context, USER_ROOM_KEY, edtxtNo.getText().toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		adapter = new ListRoomAdapter(_context);

		// Any press on the fragment's background leaves nearby mode and hides the keyboard;
		// returning true consumes the touch.
		_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide Keyboard

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					listRooms.setVisibility(View.INVISIBLE);
					edtxtNo.setBackgroundColor(Color
							.parseColor(_context.getString(R.color.gray)));
					edtxtNo.setEnabled(true);
					btnLocation.setSelected(false);
					
					InputMethodManager in = (InputMethodManager) _context.getSystemService (Activity.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow (edtxtNo.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					// If the field still shows the near-by placeholder, the last saved code is put
					// back so the placeholder does not stay in the field.
					if(edtxtNo.getText().toString().equalsIgnoreCase(
							_context.getString(R.string.near_by))){
						edtxtNo.setText(SharedPreferenceHelper.loadString(_context, USER_ROOM_KEY, null));
					}
				}
				return true;
			}
		});
        LocationManager locationManager = null;
        boolean isGPSEnabled = false;
        // 현재 GPS 사용유무

		locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        
        // Without GPS no nearby request is sent, so the list gets no adapter from this path and
        // only a toast is shown.
        if (isGPSEnabled) {
		LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult(){
		    @Override
		    public void getLocation(Location location) {
		        //Got the location!
		    	if(location != null){
		    		double lat = location.getLatitude();
		    		double lon = location.getLongitude();
		    		Log.d("wb", "POSITION" + lat + " " + lon);
                    NetworkHandler.getInstance(_context).requestNearbyRooms(_gHandler, lon, lat);
		    	}
		    }
		};
		
		LocationHelper hLocation = new LocationHelper();
		hLocation.getLocation(_context, locationResult);
        }else
        	Toast.makeText(_context, R.string.gps_status,
					Toast.LENGTH_SHORT).show();
		
		/* join */
		Button btnJoin = (Button) _view
				.findViewById(R.id.btnJoin);
		// onClick handles both buttons. btnLocation is assigned after the touch and row listeners
		// that use it are set, which works because those listeners only run later, on user input.
		btnJoin.setOnClickListener(this);
		/* join */
		/* locaion */
		btnLocation = (Button) _view
				.findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
		/* locaion */

		return _view;
	}
	
	/**
	 * Attaches the adapter so that its getCount reads the current roomList; listRooms and adapter
	 * are only set once onCreateView has run.
	 */
	public static void refreshList(){
		listRooms.setAdapter(adapter);
	}

	/**
	 * Re-enables the join button in the inflated view; it needs _view, which onCreateView sets.
	 */
	public void setRequestEnable() {
		((Button) _view.findViewById(R.id.btnJoin))
				.setEnabled(true);
	}

	/**
	 * Parses the nearby-rooms HTTP response, found in the message data under
	 * httputil.async.result. It expects a JSON body with a result string and a rooms array whose
	 * objects carry alias and distance. A parse or missing-field error is caught and logged; if
	 * that happens before the rooms array is read, roomList and the list stay as they were.
	 */
	public static class GeoResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                SimpleHttpResponse httpResponse = msg.getData().getParcelable("httputil.async.result");
                JSONObject json = new JSONObject(httpResponse.getHttpResponseBodyAsString());

                String result = json.getString("result");
                Log.d("wb", "NearByRooms Result: " + result);
                
                // roomList is replaced and the list refreshed before the first entry is read, so
                // an empty array also reaches the list; get(0) then throws and skips the log line.
                roomList = json.getJSONArray("rooms");
                refreshList();
				JSONObject c = (JSONObject)roomList.get(0);
				String roomCode = c.opt("alias").toString();
				double distance = c.optDouble("distance");				
				
				Log.d("wb", "NearByRooms CODE: " + roomCode + " " + distance);

            } catch (Exception e) {
                Logger.e(e.toString());
            }


        }
    }
	
	/**
	 * The count and rows come from the static roomList rather than from the ArrayAdapter's own
	 * storage, which stays empty. A resource of 0 is passed because getView inflates its own row
	 * layout.
	 */
	private class ListRoomAdapter extends ArrayAdapter<String> {
		
		public ListRoomAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			// Needs roomList to be non-null, which holds because refreshList only attaches the
			// adapter after a response has set it.
			return roomList.length();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row when one is given, and inflates rooms_row otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)ClientJoinFragment._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rooms_row, null);
			}
			TextView txtMenu = (TextView) v.findViewById(R.id.txtRoom);
			TextView txtDistance = (TextView) v.findViewById(R.id.txtDistance);

			
			try {
				JSONObject c = (JSONObject)roomList.get(position);
				/* ALIAS */
				String roomCode = c.opt("alias").toString();		
				/* DISTANCE */
				double distance_tmp = c.getDouble("distance");
				// Rounds to one decimal place, so 2.345 becomes "2.3 km". If distance is missing,
				// getDouble throws first and neither text view is set, so a recycled row keeps its
				// old texts.
				String distance = String.format("%.1f km", distance_tmp);
				/* SET NOTE & DISTANCE */
				txtMenu.setText(roomCode);
				txtDistance.setText(distance);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return v;
		}
	}
	
	@Override
	public void onClick(View v) {

		/* flurry click check */
		HashMap<String, String> param;

		switch (v.getId()) {
		case R.id.btnJoin:
			// Both flags are fixed true, so the first branch never runs and only the code field's
			// state and the length checks decide.
			boolean checkOnlyNumber = true;
			boolean checkEmail = true;
			if(!checkOnlyNumber&&!checkEmail){
			}else if (edtxtNo.isEnabled() && edtxtNo.getText().toString()
					.length() > 0) {
				// The name must be 1 to USER_NAME_COUNT characters long; an empty name falls
				// through to the please_input_name toast.
				if (edtxtName.getText().toString()
						.length() > 0 && edtxtName.getText().toString()
						.length() <= USER_NAME_COUNT) {
					
					/* client name dw */
					Map<String, Object> data = new HashMap<String, Object>();
					// The handshake payload carries the name, the room code, client_type "client",
					// the device id, the platform and the app version.
					data.put("username", edtxtName.getText().toString());
					data.put("room_no", edtxtNo.getText().toString());
					data.put("client_type", "client");
					data.put("udid", DeviceUtil.getUniqueID(_context));
					data.put("platform", "android");
					data.put("version", DeviceUtil.getAppVersion(_context));
					DWHandler.getInstance(_context).sendMessage(DWProtocol.CMD_HANDSHAKE, DWProtocol.FLAG_NONE, data);

					// getCurrentFocus can be null when no view holds focus. The resulting
					// NullPointerException is caught and logged so the fields are still saved
					// below.
					try {
						InputMethodManager inputMethodManager = (InputMethodManager) _context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								((Activity) _context).getCurrentFocus()
										.getWindowToken(), 0);
					} catch (NullPointerException e) {
						Log.d("wb",
								"NullPointerException : ClientWaitingFragment");
					}

					// Save Shared_Key
					SharedPreferenceHelper.saveString(_context, USER_ROOM_KEY, edtxtNo.getText().toString());
					SharedPreferenceHelper.saveString(_context, USER_NAME_KEY, edtxtName.getText().toString());
				} else if(edtxtName.getText().toString().length() > USER_NAME_COUNT){
					Toast.makeText(
							_context,
							_context.getString(
									R.string.input_name_over), Toast.LENGTH_SHORT)
							.show();
				}else {
					Toast.makeText(
							_context,
							_context.getString(
									R.string.please_input_name), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// This branch runs for an empty code, or for the near-by placeholder (the field is
				// disabled while it shows), which gets the last toast.
				if(edtxtNo.getText().toString().length() == 0){
					Toast.makeText(
							_context,
							_context.getString(
									R.string.please_input_email), Toast.LENGTH_SHORT)
							.show();
				}else if(!checkEmail){
				Toast.makeText(
						_context,
						_context.getString(
								R.string.invalid_mail_adress), Toast.LENGTH_SHORT)
						.show();
				}else{
				Toast.makeText(_context, "Please input Room number / Teacher's ID", Toast.LENGTH_SHORT)
						.show();
				}
			}
			break;
		// Toggles nearby mode, and logs each press to Flurry before the state changes.
		case R.id.btnLocation:
			/* flurry click check */
			param = new HashMap<String, String>();
			param.put("activity_in_client_join", "get_gps_info");
			FlurryAgent.logEvent("client_in_activity", param);
			/* flurry click check */
			
			if(btnLocation.isSelected()){
				listRooms.setVisibility(View.INVISIBLE);
				edtxtNo.setBackgroundColor(Color.parseColor(
						_context.getString(R.color.gray)));
				btnLocation.setSelected(false);
				edtxtNo.setEnabled(true);
				if(edtxtNo.getText().toString().equalsIgnoreCase(
						_context.getString(R.string.near_by))){
					edtxtNo.setText(SharedPreferenceHelper.loadString(_context, USER_ROOM_KEY, null));
				}
			}else{
				// Entering nearby mode shows the list on top, disables the field and replaces its
				// text with the placeholder. The real code is recovered from preferences on the
				// way out. Until a nearby response arrives, the list has no adapter and shows
				// nothing.
				listRooms.setVisibility(View.VISIBLE);
				listRooms.bringToFront();
				edtxtNo.setBackgroundColor(Color.parseColor(
						_context.getString(R.color.location)));
				edtxtNo.setEnabled(false);
				edtxtNo.setText(_context.getString(R.string.near_by));
				btnLocation.setSelected(true);
			}
			break;
		}

	}

}
