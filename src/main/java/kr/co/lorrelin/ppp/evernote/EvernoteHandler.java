/*
 * Exports a list of per-user answers as a styled Evernote note through one shared session.
 * setResultArray and setNoteDescription fill the handler's state, and then exportResult looks up
 * or creates the notebook named "PingPong" and stores its GUID. It then hands off to
 * exportDrawResultData for question type 4, or to exportResultData for any other type. Both
 * exports build an ENML table that starts with header() and tag the note with the saved room code,
 * "PingPong" and questionTitle(). Separately, getUserShardId and then getNoteKey build a
 * shared-note URL and save it to preferences; getUserShardId's callback must succeed before
 * getNoteKey runs.
 */
package kr.co.lorrelin.ppp.evernote;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.AsyncUserStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.R;

public class EvernoteHandler {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String HOST = "https://www.evernote.com/shard/";

	/**
	 * Static, so every caller shares one session. Only the constructor and refreshEvernoteSession
	 * assign it, and all login, client and note calls go through it.
	 */
	private static EvernoteSession mEvernoteSession ;
	
	/**
	 * Both fields are set only on the first getInstance call. A later call with a different
	 * Context still gets the handler bound to the first Context, which is used for dialogs,
	 * strings and preferences.
	 */
	private static EvernoteHandler _handler = null;
	private static Context _context = null;
	
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE =
            EvernoteSession.EvernoteService.PRODUCTION;
	
	/**
	 * Equals the drawing case (4) in questionTitle. exportResult and makePingPongNoteBook compare
	 * questionType against it to choose the image export over the text export.
	 */
	private static int DRAW_RESULT = 4;
	
	/**
	 * Built up across two async callbacks: the shard id in getUserShardId, then "/sh/" plus the
	 * note and the share key in getNoteKey.
	 */
	private String sharedUrl = null;
	/**
	 * Each row is a map. exportResultData reads "username" and "answer", exportDrawResultData
	 * reads "url", and makeNote reads "username" by row position. header() shows the row count.
	 */
	private ArrayList<HashMap<String,Object>> arrayResult = new ArrayList<HashMap<String,Object>>();
	/**
	 * Values 0 to 4 pick the title in questionTitle and how answers are formatted in
	 * exportResultData.
	 */
	private int questionType = 0;
	/**
	 * When non-empty, this text replaces the question title in the note's heading row. Both export
	 * bodies call length() on it, so it has to be set before exporting.
	 */
	private String noteDescription = null;
	
	/**
	 * Assigned by exportResult or makePingPongNoteBook just before either export runs, so the new
	 * note lands in that notebook.
	 */
	private String noteBookGUID = null;
	
	/**
	 * This holds the preferences key, not the code itself. The stored value, or "" if unset, feeds
	 * header() and the first tag.
	 */
	private String ROOM_CODE = "moderator_Room_Code";
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private EvernoteHandler(Context context) {
		super();
		
		mEvernoteSession = EvernoteSession.getInstance(context, CONSUMER_KEY, CONSUMER_SECRET, 
				   			EVERNOTE_SERVICE);
	}	
	
	public void setNoteDescription(String description){
		noteDescription = description;
	}
	
	/**
	 * Clears and refills the handler's own list instead of keeping the caller's list, so later
	 * adds or removes by the caller don't change the export. The row maps themselves are shared.
	 */
	public void setResultArray(ArrayList<HashMap<String,Object>> arrayAnswer, int qType){
		questionType = qType;
		arrayResult.clear();
		arrayResult.addAll(arrayAnswer);
	}
	
	/**
	 * Synchronized lazy singleton: the first call creates the handler, and every call returns that
	 * same one.
	 */
	public static synchronized EvernoteHandler getInstance(Context context){
		if(_handler == null){
			_context = context;
			_handler = new EvernoteHandler(_context);
		}
		
		return _handler;
	}
	
	/**
	 * Fetches the session again with the stored Context, replacing the shared reference that
	 * isLogin and the clients use.
	 */
	public void refreshEvernoteSession(){
		mEvernoteSession = EvernoteSession.getInstance(_context, CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_SERVICE);
	}
	
	public boolean isLogin(){
		Log.d("wb", "se : " + mEvernoteSession);
		return mEvernoteSession.isLoggedIn();
	}
	
	public void requestLogin(){
		mEvernoteSession.authenticate(_context);
	}
	
	public void requestLogout(){
		try {
			mEvernoteSession.logOut(_context);
		}
		catch (InvalidAuthenticationException exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the client factory throws either caught exception.
	 */
	public AsyncUserStoreClient getUserStoreClient(){
		
		AsyncUserStoreClient userStore = null;
		
		try {
				userStore = mEvernoteSession.getClientFactory().createUserStoreClient();
		} catch (IllegalStateException e) {
				e.printStackTrace();
		} catch (TTransportException e) {
				e.printStackTrace();
		}
		
		return userStore;
	}
	
	/**
	 * Same pattern as getUserStoreClient: null if creating the note store client fails.
	 */
	public AsyncNoteStoreClient getNoteStoreClient(){
		
		AsyncNoteStoreClient noteStore = null;
		
		try {
				
				noteStore = mEvernoteSession.getClientFactory().createNoteStoreClient();
				
		} catch (IllegalStateException e) {
				e.printStackTrace();
		} catch (TTransportException e) {
				e.printStackTrace();
		}
		
		return noteStore;
	}
	
	public String getClientAuthToken(){
		
		return mEvernoteSession.getAuthToken();
	}
	
	/**
	 * Asynchronous. sharedUrl becomes HOST plus the shard id only on success, and failures are
	 * ignored.
	 */
	public void getUserShardId(){
		
		AsyncUserStoreClient userStore = getUserStoreClient();
		
		userStore.getUser(new OnClientCallback<User>() {
		    @Override
		    public void onSuccess(User data) {
		    	sharedUrl = HOST + data.getShardId();
		    }

		    @Override
		    public void onException(Exception exception) {
		    	
		    }
		});
	}
	
	/**
	 * Appends to sharedUrl, which is only set once getUserShardId's callback has succeeded. The
	 * saved value has the form HOST + shardId + "/sh/" + noteGuid + "/" + shareKey.
	 */
	public void getNoteKey(String note){
		
		// For example, with shard "s1" and note "abc", sharedUrl is now HOST + "s1/sh/abc".
		sharedUrl += "/sh/" + note;
		
		AsyncNoteStoreClient noteStore = getNoteStoreClient();
		
		noteStore.shareNote(note, new OnClientCallback<String>() {
		    @Override
		    public void onSuccess(String notekey) {
		    	// The share key finishes the URL, as in HOST + "s1/sh/abc/key". Only then is it
		    	// saved under "sharedUrl".
		    	sharedUrl += ("/" + notekey);
		    	SharedPreferenceHelper.saveString(_context, "sharedUrl", sharedUrl);
		    }

		    @Override
		    public void onException(Exception exception) {
		    	
		    }
		});
	}
	
	/**
	 * Does nothing unless logged in. Builds the whole body on the calling thread, then sends the
	 * note asynchronously. The progress dialog is closed in the send callbacks or on a transport
	 * failure.
	 */
	public void exportResultData(){
		
		if(isLogin() == true){
			
			// Not cancelable, so it stays up until a callback or the catch block below dismisses
			// it.
			final ProgressDialog progressDialog = new ProgressDialog(_context);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// The message view exists only after show(), so it is restyled here.
			TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
			tv.setTextColor(Color.BLACK);
			tv.setText(_context.getText(R.string.export_data));
			
			// Created up front so the anonymous callbacks can show it as a final local.
			final Toast toastError = Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT);
						
			String nBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";           //xml
			nBody += "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";    //define
			nBody += "<en-note>";
			// header() opens the <table> that the closing tag near the end of this method ends.
			nBody += (header());
			nBody += "<tr>";
			nBody += "<td colspan=\"2\" style=\"padding-left: 10px; padding-top: 14px; padding-bottom: 10px; background-color:#F2F2F2; border: 0px; font-size: 18px;\"><font color=\"#00834D\" face=\"Verdana\" style=\"font-size: 19px;\"><b>";
			// Heading row: the escaped description if one is set, else the question type's title.
			if(noteDescription.length() > 0){
				nBody += escapeXml(noteDescription);
			}
			else{
				nBody += questionTitle();
			}
				
			nBody += "</b></font></td>";
			nBody += "</tr>";
			
			// One two-cell row per answer: the escaped username, then the formatted answer.
			if(arrayResult.size() > 0){
				
				for(int i =0; i < arrayResult.size(); i++){
					
					String username = (String) arrayResult.get(i).get("username");
					String answer = (String) arrayResult.get(i).get("answer");
					
					nBody += "<tr>";
					nBody += "<td style=\"padding-left: 10px; border-width: 0px 0px 1px; border-style: solid; border-color: rgb(255, 255, 255) rgb(255, 255, 255) rgb(156, 156, 156); font-size: 16px;\"><font color=\"#797979\" face=\"Verdana\" style=\"font-size: 16px;\">";
					nBody += escapeXml(username);
					nBody += "</font></td>";
					nBody += "<td style=\"padding-left: 10px; border-width: 0px 0px 1px; border-style: solid; border-color: rgb(255, 255, 255) rgb(255, 255, 255) rgb(156, 156, 156); word-break:break-all;\"><font face=\"Verdana\">";
					
					// True/false answers are compared to "TRUE" ignoring case. For example "true"
					// shows input_true, and "yes" or "" shows input_false.
					if(questionType == 2){
						if(answer.toUpperCase().equalsIgnoreCase("TRUE")){
							nBody += _context.getString(R.string.input_true);
						}
						else{
							nBody += _context.getString(R.string.input_false);
						}
					}
					else if(questionType == 3){
						nBody += escapeXml(answer);
					}
					else{
						nBody += escapeXml(answer.toUpperCase());
					}
					
					nBody += "</font></td></tr>";
				}
			}
			
			nBody += "</table>";
			
			nBody += "</en-note>";
			
			// The note title is the report name plus " - " plus the current local time to the
			// minute.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        String currentDateandTime = sdf.format(new Date());
			
			String noteTitle = _context.getString(R.string.export_activity_report);
			noteTitle += " - ";
			noteTitle += currentDateandTime;
			
			Note note = new Note();
		    
			// Set the note properties
			note.setTitle(noteTitle); 
			
			NoteAttributes attributes = new NoteAttributes();
			// Tags the note's content class so notes made by this code can be told apart from
			// other notes.
			attributes.setContentClass("PingPong");
			note.setAttributes(attributes);
			
			// Tag order is room code (empty when unset), "PingPong", then the question type title.
			String roomCode = SharedPreferenceHelper.loadString(_context, ROOM_CODE, "");
			List<String> tags = new ArrayList<String>();
			tags.add(roomCode);
			tags.add("PingPong");
			tags.add(questionTitle());
			note.setTagNames(tags);
		    
		    note.setNotebookGuid(noteBookGUID);
		    note.setContent(nBody); 
			
		    AsyncNoteStoreClient noteStore = null;
			try {
				// Creating the client can throw TTransportException, which the catch below turns
				// into the error toast.
				noteStore = mEvernoteSession.getClientFactory().createNoteStoreClient();
				noteStore.createNote(note, new OnClientCallback<Note>() {

					@Override
					public void onSuccess(Note data) {
						Log.d("wb", "Note Created Success!!");
						
						progressDialog.dismiss();
					}

					@Override
					public void onException(Exception exception) {
						Log.d("wb", "Note Created Fail!!" + exception);
						
						progressDialog.dismiss();
						toastError.show();
					}
				});
			}
			catch (TTransportException exception) {
				Log.d("wb", "Note Created exception!!" + exception);
				
				progressDialog.dismiss();
				toastError.show();
			}
		}
	}
	
	/**
	 * Doesn't check login itself; makeNote checks it before sending. Each image URL is downloaded
	 * on a worker thread and turned into a PNG resource, and the note is made only if every row
	 * produced one.
	 */
	public void exportDrawResultData(){
		
		final ProgressDialog progressDialog = new ProgressDialog(_context);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
		tv.setTextColor(Color.BLACK);
		tv.setText(_context.getText(R.string.export_data));
		
		final Toast toastError = Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT);
		
		// Network downloads run off the calling thread on this new thread.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					if(arrayResult.size() > 0){
						
					    ArrayList<Resource> resources = new ArrayList<Resource>();
					    
					    for(int i = 0; i < arrayResult.size(); i++){
					    	final String url = (String) arrayResult.get(i).get("url");
					    	
					    	InputStream is = null;
					    	try {
					    		URLConnection con = new URL(url).openConnection();
					            // Only the connect phase is limited to 15 seconds. A timeout there
					            // lands in the SocketTimeoutException catch below.
					            con.setConnectTimeout(15000);
					            
					            is = (InputStream)con.getContent();
					            
						    	Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(is));
						    	// Always scaled to 160 by 160 pixels, whatever the source aspect
						    	// ratio, which keeps every resource small.
						    	Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, 160, 160, true);
						    	
						    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
						    	resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						    	byte[] byteArray = stream.toByteArray();
						    	
						    	Data data = new Data();
						    	data.setSize(byteArray.length);
						    	// MD5 of the PNG bytes. makeNote hex-encodes this same hash to
						    	// point each en-media tag at its resource.
						    	data.setBodyHash(MessageDigest.getInstance("MD5").digest(byteArray));
						    	data.setBody(byteArray);
						    	
						    	Resource resource = new Resource();
						    	resource.setData(data);
						    	resource.setMime("image/png");
						    	
						    	ResourceAttributes attributes = new ResourceAttributes();
						    	resource.setAttributes(attributes);
						    	
						    	resources.add(resource);
					    	}
					    	catch( SocketTimeoutException e){
					    		Log.d("wb", "TIME OUT");
					    		
					    		progressDialog.dismiss();
								toastError.show();
					    	}
					    	finally {
					    		// Closes the stream whether decoding succeeded or not. An
					    		// IOException here goes to the outer catch.
					    		if(is != null) is.close();
					    	}
					    }
					    
					    // Only create the note when every image could be loaded
					    if(arrayResult.size() == resources.size()){
					    
						    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					        String currentDateandTime = sdf.format(new Date());
							
							String noteTitle = _context.getString(R.string.export_activity_report);
							noteTitle += " - ";
							noteTitle += currentDateandTime;
							
							// makeNote runs on this worker thread and only queues the async send,
							// so the dialog closes before the server answers.
							makeNote(noteTitle, resources);
							
							progressDialog.dismiss();
					    }
					}
					else{
						// An empty result list makes no note and shows the error toast.
						progressDialog.dismiss();
						toastError.show();
					}
					
				}
				catch(Exception e){
					// Any other failure, including a decode failure or makeNote's
					// RuntimeException, dismisses the dialog and shows the toast.
					progressDialog.dismiss();
					toastError.show();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Builds and sends the note for drawing results. A client that cannot be created is thrown to
	 * the caller, and a send that fails shows the error toast.
	 */
	public void makeNote(String noteTitle, List<Resource> resources){
		
		// Builds the same heading layout as exportResultData, but each row holds an embedded image
		// instead of a text answer.
		Note note = new Note();
	    
		// Set the note properties
		note.setTitle(noteTitle); 
		
		String nBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";           //xml
		nBody += "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";    //define
		nBody += "<en-note>";
		
		nBody += (header());
		 
		nBody += "<tr>";
		nBody += "<td colspan=\"2\" style=\"padding-left: 10px; padding-top: 14px; padding-bottom: 10px; background-color:#F2F2F2; border: 0px; font-size: 17px;\"><font color=\"#00834D\" face=\"Verdana\" style=\"font-size: 17px;\"><b>";
		if(noteDescription.length() > 0){
			nBody += escapeXml(noteDescription);
		}
		else{
			nBody += questionTitle();
		}
		nBody += "</b></font></td>";
		nBody += "</tr>";
		
		// With null or empty resources, the body has only the header and heading, and no images
		// are attached.
		if(resources != null){
			 
			if(resources.size() > 0){
				note.setResources(resources);
				 
				// idx pairs each resource with the arrayResult row at the same position. This
				// matches because exportDrawResultData adds one resource per row in order and
				// calls this only when the counts are equal.
				int idx = 0;
				for(Resource resource : resources){
					StringBuffer sb = new StringBuffer();
	
					// Hex-encode the MD5 body hash for the en-media reference
					for (byte hashByte : resource.getData().getBodyHash()) {
						// Masking makes the byte unsigned and the zero pad keeps two digits per
						// byte. For example, byte -3 becomes "fd" and byte 5 becomes "05", so a
						// 16-byte MD5 gives 32 hex characters.
						int intVal = 0xff & hashByte;
						if (intVal < 0x10) {
							sb.append('0');
						}
						sb.append(Integer.toHexString(intVal));
					}
					String hexhash = sb.toString();
					
					String username =  (String) arrayResult.get(idx++).get("username");
					
					nBody += "<tr><td style=\"padding-left: 10px; border-width: 0px 0px 1px; border-style: solid; border-color: rgb(255, 255, 255) rgb(255, 255, 255) rgb(156, 156, 156); font-size: 18px;\"><font color=\"#797979\" face=\"Verdana\" style=\"font-size: 19px;\">";
					nBody += escapeXml(username);
					nBody += "</font></td>";
					nBody += "<td style=\"padding-left: 10px; border-width: 0px 0px 1px; border-style: solid; border-color: rgb(255, 255, 255) rgb(255, 255, 255) rgb(156, 156, 156);\"><font face=\"Verdana\">";
					// The hash attribute must match the attached resource's body hash for the
					// image to show in this row.
					nBody += "<en-media type=\"" + resource.getMime() + "\" hash=\"" + hexhash + "\" />";
					nBody += "</font></td></tr>";
				}
			}
		}
		
		nBody += "</table>";
		
		nBody += "</en-note>"; 
		
		String roomCode = SharedPreferenceHelper.loadString(_context, ROOM_CODE, "");
		List<String> tags = new ArrayList<String>();
		tags.add(roomCode);
		tags.add("PingPong");
		tags.add(questionTitle());
		note.setTagNames(tags);
	    
	    note.setNotebookGuid(noteBookGUID);
	    note.setContent(nBody); 
		
		NoteAttributes attributes = new NoteAttributes();
		attributes.setContentClass("PingPong");
		note.setAttributes(attributes);
	    
		// When not logged in, the note is silently not sent and no toast is shown.
		if(mEvernoteSession.isLoggedIn() == true){
	        try {
	            AsyncNoteStoreClient noteStore = mEvernoteSession.getClientFactory().createNoteStoreClient();
				noteStore.createNote(note, new OnClientCallback<Note>() {

					@Override
					public void onSuccess(Note data) {
						Log.d("wb", "Note Created Success!!");
					}

					@Override
					public void onException(Exception exception) {
						Log.d("wb", "Note Created Fail!!");
						Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT).show();
					}
				});

	        	
	        } catch (Exception e) {
	            // Any failure creating the client or starting the call reaches the caller as a
	            // RuntimeException.
	            throw new RuntimeException(e);
	        }
		}
	}
	
	/**
	 * Returns an unclosed <table> with a title row and a row showing the room code and the
	 * response count, such as 3 for three rows. Callers append their own rows and "</table>".
	 */
	public String header(){
		
		String roomCode = SharedPreferenceHelper.loadString(_context, ROOM_CODE, "");

		String header = "<table  align=\"center\" style=\"background-color:#FFFFFF;font-size:12px;border-width:2px;border-collapse:collapse; width:100%%\">";
		header += "<tr>";
		header += "<td colspan=\"2\" style=\"padding-left: 10px; padding-top: 20px; padding-bottom: 10px; background-color:#3d994c; border: 0px; font-size: 23px;\"><font color=\"white\" face=\"Verdana\" style=\"font-size: 24px;\">";
		header += _context.getString(R.string.export_activity_report);
		header += "</font></td></tr>";
		header += "<tr>";
		header += "<td style=\"padding-left: 10px; padding-top: 10px; padding-bottom: 10px; background-color:#404040; font-size: 20px; border: 0px;\">";
		header += "<font face=\"Verdana\">";
		header += "<font color=\"#41AD1C\">";
		header += _context.getString(R.string.room_code);
		header += "</font>";
		header += "<font color=\"white\"> " + roomCode;
		header += "</font></font></td>";
		header += "<td style=\"padding-left: 10px; padding-top: 10px; padding-bottom: 10px; background-color: #247734; border: 0px; font-size: 18px;\">";
		header += "<font face=\"Verdana\" style=\"font-size: 19px;\">";
		header += "<font color=\"#41AD1C\">";
		header += _context.getString(R.string.response);
		header += "</font>";
		header += "<font color=\"white\"> ";
		header += arrayResult.size();
		header += "</font></font></td>";
		header += "</tr>"; 
		
		return header;
	}
	
	/**
	 * Maps question types 0 to 4 to their string resources. Any other value gives "".
	 */
	public String questionTitle(){
		String title = "";
		
		switch(questionType){
			case 0:
				title += _context.getString(R.string.multiple_choice);
				break;
			case 1:
				title += _context.getString(R.string.multiple_choice5);
				break;
			case 2:
				title += _context.getString(R.string.true_false);
				break;
			case 3:
				title += _context.getString(R.string.short_answer);
				break;
			case 4:
				title += _context.getString(R.string.drawing);
				break;
		}
		
		return title;
	}
	
	// Escapes user-supplied text before it is placed into the ENML body
	private static String escapeXml(String text){
		// String.valueOf turns null into the text "null" instead of throwing.
		String value = String.valueOf(text);
		// "&" must be replaced first. Otherwise the "&" in the entities added afterwards would be
		// escaped again, for example "<" would become "&amp;lt;".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
	
	/**
	 * Only logs the current result list.
	 */
	public void export(){
		
		Log.d("wb", "arrayResult : " + arrayResult);
	}
	
	/**
	 * Entry point for exporting. Lists the notebooks and uses the first one named exactly
	 * "PingPong"; compareTo is case-sensitive, so "pingpong" doesn't match.
	 */
	public void exportResult(){
		
		AsyncNoteStoreClient noteStore = getNoteStoreClient();
		
		noteStore.listNotebooks(new OnClientCallback<List<Notebook>>() {
	        @Override
	        public void onSuccess(List<Notebook> data) {
	        	
	        	boolean find = false;
	        	
	            for (Notebook noteBook : data) {
	            	
	            	if(noteBook.getName().compareTo("PingPong") == 0){
	            		
	            		noteBookGUID = noteBook.getGuid();

	            		if(questionType == DRAW_RESULT){
	            			exportDrawResultData();
	            		}
	            		else{
	            			exportResultData();
	            		}
	            		
	            		find = true;
	            		break;
	            	}
	            }
	            
	            // With no match, the notebook is created and the export continues from its
	            // callback.
	            if(find == false){
	            	makePingPongNoteBook();
	            }
	        }

	        @Override
	        public void onException(Exception exception) {
	        	// If listing notebooks fails, only the toast is shown and nothing is exported.
	        	Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT).show();
	        }

	    });
	}
	
	/**
	 * The export runs only from the success callback, so the new notebook's GUID is known first.
	 * If creation fails, nothing is exported and the error toast is shown.
	 */
	private void makePingPongNoteBook(){
		Notebook notebook = new Notebook();
		notebook.setName("PingPong");
		
		try {
			// Uses a new note store client directly instead of getNoteStoreClient, so a transport
			// failure reaches the catch below.
			mEvernoteSession.getClientFactory().createNoteStoreClient().createNotebook(notebook, new OnClientCallback<Notebook>() {
			    @Override
			    public void onSuccess(Notebook data) {
			        //Notebook Create success
			    	noteBookGUID = data.getGuid();
			    	
	        		if(questionType == DRAW_RESULT){
	        			exportDrawResultData();
	        		}
	        		else{
	        			exportResultData();
	        		}
			    }

			    @Override
			    public void onException(Exception exception) {
			    	Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT).show();
			    }
			});
		} catch (TTransportException e) {
			// The notebook was never requested, so the user sees the same error toast as for other
			// export failures.
			e.printStackTrace();
			Toast.makeText(_context, R.string.error_saving_note, Toast.LENGTH_SHORT).show();
		}
		
	}
}
