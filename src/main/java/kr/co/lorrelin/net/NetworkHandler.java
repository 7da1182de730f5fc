/*
 * Issues asynchronous HTTP requests to the service through the shared HttpUtility and keeps the
 * logged-in user's state in static fields. getInstance must be called first: it stores the Context
 * and builds the single instance, whose constructor sets both HttpUtility timeouts before taking
 * the HttpUtility instance. Each request hands a Handler to getAsync or postAsync. The nested
 * handlers read the response from the message data, parse it as JSON, log its top-level keys to
 * FlurryAgent, and report back to the listener saved by the most recent request. A successful
 * login fills the user fields and derives a hash, and later requests send the cookie kept in
 * shared preferences.
 */
package kr.co.lorrelin.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.net.helper.HttpUtility;
import kr.co.lorrelin.net.helper.Logger;
import kr.co.lorrelin.net.helper.SimpleHttpResponse;
import kr.co.lorrelin.pingpong.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHandler {
	private static NetworkHandler _handler = null;
	private static Context _context = null;
	private static GeoResponseHandler _gHandler = null;
	private static HttpUtility _http = null;
	/**
	 * Only one listener is held, so a second requestAuth before the first response arrives makes
	 * both responses report to the second listener.
	 */
	private static LoginAuthListener loginAuthListener = null;
	public static final int TIMEOUT_INTERVAL = 10000;
	
	private static int user_id;
	private static String user_alias;
	private static String user_name;
	private static String user_image;
	private static String user_email;
	private static String user_ip_adress;
	
	private static String timeStamp;
	
	/**
	 * These four are filled only by a successful login response and stay null until then.
	 */
	private static String key_before_md5;
	private static String key;
	private static String base_str;
	private static String final_hash;
	
	/**
	 * Shared by requestGetAlias and requestChangeAlias, so the latest caller receives every alias
	 * response.
	 */
	private static UserAliasListener userAliasListener = null;
	
	// Url building
	private static final String authUrl = "http://service.example/app/auth.json";
	private static final String aliasUrl = "http://service.example/app/alias.json";
	private static final String changeAliasUrl = "http://service.example/app/change_alias.json";
	private static final String reportLocation = "http://service.example/app/report_location.json";
	private static final String nearbyRooms = "http://service.example/app/nearby_rooms.json";
	private static final String uploadImageUrl = "http://service.example/app/upload_image.json";
	
	/**
	 * The Context and user_id are set only on the first call, and later calls return the existing
	 * instance whatever context they pass.
	 */
	public static synchronized NetworkHandler getInstance(Context context) {
		if (_handler == null) {
			_context = context;
			_handler = new NetworkHandler();
			
			// A user_id of 0 therefore means no successful login has happened yet.
			user_id = 0;
			
			_gHandler = new GeoResponseHandler();
		}
		
		return _handler;
	}
	
	private NetworkHandler() {
		HttpUtility.setConnectionTimeout(TIMEOUT_INTERVAL);
		HttpUtility.setReadTimeout(TIMEOUT_INTERVAL);
		
		_http = HttpUtility.getInstance();
	}
	
	public void requestAuth(Map<String, String> headers, LoginAuthListener listener) {
		loginAuthListener = listener;
		_http.getAsync(new LoginResponseHandler(), authUrl, headers, null);
	}
	
	public void requestGetAlias(UserAliasListener listener){
		userAliasListener = listener;
		// Unlike the other requests, this one sends neither headers nor a Cookie.
		_http.getAsync(new AliasResponseHandler(), aliasUrl, null, null);
	}
	
	public void requestChangeAlias(UserAliasListener listener, String alias){
		userAliasListener = listener;
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// getLoginUrlCookie returns null until setLoginUrlCookie has stored a value.
		headers.put("Cookie", getLoginUrlCookie());
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("alias", alias);
		
		
		_http.getAsync(new AliasResponseHandler(), changeAliasUrl, headers, params);
	}
	
	public void requestLocationReport(double longitude, double latitude){
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", getLoginUrlCookie());
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("longitude", Double.toString(longitude));
		params.put("latitude", Double.toString(latitude));
		
		// Every location report goes to the one shared GeoResponseHandler, which only logs the
		// result.
		_http.getAsync(_gHandler, reportLocation, headers, params);
	}
	
	public void requestNearbyRooms(Handler handler, double longitude, double latitude){
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", getLoginUrlCookie());
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("longitude", Double.toString(longitude));
		params.put("latitude", Double.toString(latitude));
		// The distance and limit values are fixed and cannot be changed by the caller.
		params.put("distance", "1");
		params.put("limit", "10");

		_http.getAsync(handler, nearbyRooms, headers, params);
	}
	
	public void requestUploadImage(Handler handler, byte[] png){
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", getLoginUrlCookie());
		
		// The PNG bytes are sent as the raw request body with content type image/png, and the
		// caller's handler gets the response.
		_http.postAsync(handler, uploadImageUrl, headers, png, "image/png");
	}
	
	public static class AliasResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				// The bundle key has to match the key under which HttpUtility stores its async
				// result.
				SimpleHttpResponse response = bundle.getParcelable("httputil.async.result");
				
				String httpResponseMsg = response.getHttpResponseBodyAsString();
				JSONObject jsonObject = new JSONObject(httpResponseMsg);
				String result = jsonObject.getString("result");
				Log.d("wb", "data : " + result);
				
				HashMap<String, String> moderator_roomcode_changed = new HashMap<String, String>();
				// Each top-level value is stringified for the analytics event, and a key that
				// fails to read is printed and skipped.
				for (Iterator<?> it = jsonObject.keys(); it.hasNext();) {
					String key = (String) it.next();
				    try {
				    	moderator_roomcode_changed.put(key, String.valueOf(jsonObject.get(key)));
				    }
				    catch (JSONException e) {
				    	e.printStackTrace();
				    }
				}
				FlurryAgent.logEvent("moderator_roomcode_changed", moderator_roomcode_changed);
				
				// If result is "ok", the new alias comes from "new_alias". The two known error
				// codes become localized messages, and any other result string is passed on
				// unchanged.
				if(result.equals("ok")){
					String strAlias = jsonObject.getString("new_alias");
					userAliasListener.changeSuccess(strAlias);
				}
				else if(result.equals("alias_not_changed")){
					String msge = _context.getString( R.string.error_alias_not_changed);
					userAliasListener.changeFailed(msge);
				}
				else if(result.equals("alias_already_taken")){
					String msge = _context.getString( R.string.error_alias_already_taken );
					userAliasListener.changeFailed(msge);
				}
				else{
					userAliasListener.changeFailed(result);
				}
			}
			catch (Exception e) {
				Logger.e(e.toString());
				userAliasListener.errorMessage(_context.getString(R.string.connection_error));
			}
		}	
	}
	
	public static class LoginResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				
				SimpleHttpResponse response = bundle.getParcelable("httputil.async.result");
				
				String httpResponseMsg = response.getHttpResponseBodyAsString();
				JSONObject jsonObject = new JSONObject(httpResponseMsg);
				String result = jsonObject.getString("result");
				Log.d("wb", "data : " + jsonObject);
				
				HashMap<String, String> moderator_authorized_json = new HashMap<String, String>();
				for (Iterator<?> it = jsonObject.keys(); it.hasNext();) {
					String key = (String) it.next();
				    try {
				    	moderator_authorized_json.put(key, String.valueOf(jsonObject.get(key)));
				    }
				    catch (JSONException e) {
				    	e.printStackTrace();
				    }
				}
				FlurryAgent.logEvent("moderator_authorized_json", moderator_authorized_json);
				
				// Only "not_authorized" counts as a rejection. Any other result is treated as
				// success, and the user fields are read.
				if(result.equals("not_authorized")){
					if(loginAuthListener != null){
						loginAuthListener.notAuthorized();
					}
				}
				else{
					// If any of these keys is missing, control jumps to the catch block and ends
					// in errorAuthorized, but fields assigned before the missing key keep their
					// new values.
					user_id = jsonObject.getInt("user_id");
					user_alias = jsonObject.getString("user_alias");
					user_email = jsonObject.getString("user_email");
					
					user_name = jsonObject.getString("user_name");
					user_image = jsonObject.getString("user_image");
					Log.d("wb", "UserImage = " + user_image);
					
					timeStamp = jsonObject.getString("timestamp");
					user_ip_adress = jsonObject.getString("ip");
					
					// For example, a user_id of 42 and an email of a@b give the base string
					// "42|a@b". That string is HMAC-SHA1 hashed with the MD5 of "timestamp/ip" as
					// the key, and the result is returned by getHash.
					key_before_md5 = timeStamp + "/" + user_ip_adress;
					key = EncryptionHelper.getMD5(key_before_md5);
					base_str = user_id+"|"+user_email;
					final_hash = EncryptionHelper.makeHmacSha1Hash(base_str, key);
					
					if(loginAuthListener != null)
						loginAuthListener.authorized();
				}
			} catch (Exception e) {
				if(loginAuthListener != null)
					loginAuthListener.errorAuthorized( _context.getString(R.string.auth_error) );
				Logger.e(e.toString());
			}
		}
	}
	
	public static class GeoResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle data = msg.getData();
				SimpleHttpResponse response = data.getParcelable("httputil.async.result");
				String httpResponseMsg = response.getHttpResponseBodyAsString();
				JSONObject jsonObject = new JSONObject(httpResponseMsg);
				// The result is read only for the log, and a missing key is caught and logged.
				String result = jsonObject.getString("result");
				
				Log.d("wb", "Geo Result: " + result);
				
			} catch (Exception e) {
				Logger.e(e.toString());
			}
		}
	}

	/**
	 * The value is stored under the preference key "Cookie", and getLoginUrlCookie reads it back
	 * as the header for each authenticated request.
	 */
	public void setLoginUrlCookie(String str) {
		SharedPreferenceHelper.saveString(_context, "Cookie", str);
	}
	
	public String getLoginUrlCookie(){
		return SharedPreferenceHelper.loadString(_context, "Cookie", null);
	}
	
	public int getUserId(){
		return user_id;
	}
	
	/**
	 * This changes only the local copy and sends no request to the server.
	 */
	public void setUserAlias(String alias){
		user_alias = alias;
	}
	
	public String getUserAlias(){
		return user_alias;
	}
	
	public String getUserEmail(){
		return user_email;
	}
	
	public String getUserImage(){
		return user_image;
	}
	
	public String getUserName(){
		return user_name;
	}
	
	/**
	 * This returns null until a login response has been handled successfully.
	 */
	public String getHash(){
		return final_hash;
	}
	
	public String getTimeStamp(){
		return timeStamp;
	}
	
	public String getUserIpAdress(){
		return user_ip_adress;
	}
}
