/*
 * A full-window dialog that lets the user browse their Evernote notebooks, open one to see its
 * notes, and pick a note to get a public share URL. The constructor starts an async notebook
 * fetch. Tapping a notebook fetches its notes and switches to note mode; tapping a note calls
 * shareNote, then getUser to learn the shard id, builds the URL, saves it in preferences, passes
 * it to the listener and dismisses. The field currentListType is the shared state that tells the
 * adapter which list to count and bind, and tells the click handlers what a tap means.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.R;
import kr.co.lorrelin.ppp.evernote.EvernoteHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EvernoteListDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Context _context = null;
	private ListView listview = null;
	private ListAdapter adapter = null;
	private CustomDialogListener _listener = null;
	private EvernoteHandler evernote = null;
	/**
	 * Filled once by setNotebookList from the constructor and never cleared; arrayNote is emptied
	 * and refilled each time a notebook is opened.
	 */
	private ArrayList<Notebook> arrayNotebook = new ArrayList<Notebook>();
	private ArrayList<Note> arrayNote = new ArrayList<Note>();

	/**
	 * Every branch in the adapter, onItemClick and onClick reads this, so each change to it must
	 * be followed by adapter.notifyDataSetChanged().
	 */
	private int currentListType = NOTEBOOK_LIST_TYPE;
	private static final int NOTEBOOK_LIST_TYPE = 1; // 노트북 리스트 타입.
	private static final int NOTE_LIST_TYPE = 2; // 노트 리스트 타입.

	private TextView txtNavi;
	private Button btnPrev;
	/**
	 * Built across two nested callbacks: "/sh/" plus the note guid first, then "/" plus the share
	 * key, and only then prefixed with the shard part of the URL.
	 */
	private String shareUrl;
	private RelativeLayout layoutPrev;

	/**
	 * Holds no items of its own; getCount and getView read the outer lists directly, so the list
	 * only refreshes when notifyDataSetChanged is called after the arrays or the mode change.
	 */
	private class ListAdapter extends ArrayAdapter<String> {

		public ListAdapter(Context context) {
			// The resource id 0 is never used for inflation, because getView inflates dialog_row
			// itself.
			super(context, 0);
		}

		@Override
		public int getCount() {
			return currentListType == NOTEBOOK_LIST_TYPE ? arrayNotebook.size() : arrayNote.size();
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when the ListView passes one; otherwise inflates a new row.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.dialog_row, null);
            }
            
            TextView txtNote = (TextView) v.findViewById(R.id.txtNote);
            
            if(currentListType == NOTEBOOK_LIST_TYPE) {
            	txtNote.setText(arrayNotebook.get(position).getName());
            	// Binding a row also updates the header. In notebook mode the back layout is
            	// hidden and the notebook title is shown; in note mode the back layout is visible
            	// and the note title is shown. With zero rows getView is not called, so opening a
            	// notebook sets the note header itself.
            	layoutPrev.setVisibility(View.INVISIBLE);
            	txtNavi.setText(_context.getString(R.string.evernote_notebook));
            } else {
            	txtNote.setText(arrayNote.get(position).getTitle());
            	layoutPrev.setVisibility(View.VISIBLE);
            	txtNavi.setText(_context.getString(R.string.evernote_note));
            }
              
            return v;
        }
	}

	public EvernoteListDialog(Context context) {
		super(context);

		_context = context;

		// Must run before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notebook_list);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		evernote = EvernoteHandler.getInstance(_context);

		txtNavi = (TextView) findViewById(R.id.txtNavi);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		layoutPrev = (RelativeLayout) findViewById(R.id.layoutPrev);
		btnPrev.setOnClickListener(this);
		// Starts in notebook mode, where there is nothing to go back to.
		layoutPrev.setVisibility(View.INVISIBLE);

		Button ok = (Button) findViewById(R.id.btnClose);
		ok.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		adapter = new ListAdapter(_context);
		listview.setDivider(null);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		// Called last, so the adapter is already attached when the async result calls
		// notifyDataSetChanged.
		setNotebookList();
	}

	public void setListener(CustomDialogListener listener) {
		_listener = listener;
	}

	// notebook 리스트를 화면에 뿌려줌.
	private void setNotebookList() {

		AsyncNoteStoreClient client = evernote.getNoteStoreClient();
		client.listNotebooks(new OnClientCallback<List<Notebook>>() {
			@Override
			public void onSuccess(List<Notebook> data) {
				// Results are appended, not replaced; since this runs only from the constructor,
				// the list is filled once per dialog.
				for (Notebook noteBook : data) {
					arrayNotebook.add(noteBook);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onException(Exception exception) {
				// On failure the notebook list stays empty and nothing retries; the user can only
				// close the dialog.
				Toast.makeText(_context, R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void closeDialog() { 
		dismiss();
	}

	/**
	 * Example: guid G, share key K and shard S give the path ".../shard/S/sh/G/K". The listener is
	 * called without a null check, so setListener must be called before a note can be chosen.
	 */
	public void getNoteSharedUrl(String noteGUID) {
		shareUrl = "/sh/" + noteGUID;
		evernote.getNoteStoreClient().shareNote(noteGUID, new OnClientCallback<String>() {
			@Override
			public void onSuccess(String notekey) {
				shareUrl += "/";
				shareUrl += notekey;
				evernote.getUserStoreClient().getUser(new OnClientCallback<User>() {
					@Override
					public void onSuccess(User data) {
						String url = "https://www.evernote.com/shard/" + data.getShardId() + shareUrl;
						// Saved under "sharedUrl" before the listener is told.
						SharedPreferenceHelper.saveString(_context, "sharedUrl", url);
						_listener.choiceNote(url);

						// The dialog closes only after both calls succeed; if either fails, a
						// toast is shown and the dialog stays open on the note list.
						closeDialog();
					}

					@Override
					public void onException(Exception exception) {
						Toast.makeText(_context, R.string.connection_error, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onException(Exception exception) {
				Toast.makeText(_context, R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (currentListType == NOTEBOOK_LIST_TYPE) {
			// 노트북 목록
			AsyncNoteStoreClient client = evernote.getNoteStoreClient();
			// Limits the search to the tapped notebook and orders the notes by last update.
			NoteFilter filter = new NoteFilter();
			filter.setOrder(NoteSortOrder.UPDATED.getValue());
			filter.setNotebookGuid(arrayNotebook.get(position).getGuid());

			// Offset 0 with a maximum of 100000, so all the notebook's notes are requested in one
			// page.
			client.findNotes(filter, 0, 100000, new OnClientCallback<NoteList>() {
				@Override
				public void onSuccess(NoteList data) {
					// The old notes are cleared and the mode switches only once the fetch
					// succeeds. If the fetch fails, the notebook list stays on screen with an error.
					arrayNote.removeAll(arrayNote);
					for(Note note : data.getNotes()) {
						arrayNote.add(note);
					}
					currentListType = NOTE_LIST_TYPE;
					layoutPrev.setVisibility(View.VISIBLE);
					txtNavi.setText(_context.getString(R.string.evernote_note));
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onException(Exception exception) {
					Toast.makeText(_context, R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// 노트 목록
			Note note = arrayNote.get(position);
			getNoteSharedUrl(note.getGuid());
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPrev:
			// Back only acts in note mode. The notebook list is not fetched again; arrayNote keeps
			// the old notes until another notebook is opened, and getView hides the back layout
			// when notebook rows are bound.
			if(currentListType == NOTE_LIST_TYPE) {
				currentListType = NOTEBOOK_LIST_TYPE;
				txtNavi.setText(_context.getString(R.string.evernote_notebook));
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.btnClose:
			// Goes through onBackPressed, which cancels the dialog when it is cancelable.
			onBackPressed();
			break;
		}
	}

	/**
	 * Receives the finished share URL for the chosen note.
	 */
	public interface CustomDialogListener {
		public void choiceNote(String content);
	}
	
	private String convertENML2HTML(Note data) {
		String xml = data.getContent();
		StringBuffer html = new StringBuffer("");
		HashMap<String, Resource> resources = new HashMap<String, Resource>();

		List<Resource> dataResources = data.getResources();
		if (dataResources != null) {

			for (Resource resource : dataResources) {
				// The key is the hex form of the resource's body hash, which is what the en-media
				// "hash" attribute holds.
				resources.put(EvernoteUtil.bytesToHex(resource.getData().getBodyHash()), resource);
			}
		}

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			html.append("<!DOCTYPE html>");
			html.append("<html>");
			html.append("<head>");
			html.append("<meta content='text/html; charset=utf-8' http-equiv='Content-Type'>");
			html.append("<meta content='user-scalable=yes, initial-scale=1.0, maximum-scale=3.0, minimum-scale=1.0, width=device-width' name='viewport'>");
			html.append("</head>");

			Log.v("wb", "ENML = " + xml);
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				// Only TEXT events carry content without a tag name; the other nameless events,
				// such as the document start, add nothing.
				if (name == null) {
					if (eventType == XmlPullParser.TEXT) {
						html.append(xpp.getText());
					} 
				} else if (name.equals("en-note")) {
					if (eventType == XmlPullParser.START_TAG) {
						html.append("<body style=\"").append(xpp.getAttributeValue(null, "style")).append("\">");
					} else if (eventType == XmlPullParser.END_TAG) {
						html.append("</body>");
					}
				} else if (name.equals("en-media")) {
					if (eventType == XmlPullParser.START_TAG) {
						// A media tag whose hash matches no resource produces no output.
						Resource res = resources.get(xpp.getAttributeValue(null, "hash"));
						if (res != null) {
							html.append("<img ").append("x-evernote-mime='").append(xpp.getAttributeValue(null, "type")).append("' ").append("style='").append("max-width: 100%;").append("' ")
									.append("src='").append("data:").append(res.getMime()).append(";base64,").append(Base64.encodeToString(res.getData().getBody(), Base64.NO_WRAP)).append("'/>");
						}
					}
				} else if (name.equals("en-crypt")) {
					// 암호화된 내용은 출력하지 않음.
				} else if (name.equals("en-todo")) {
					if (eventType == XmlPullParser.START_TAG) {
						String checked = xpp.getAttributeValue(null, "checked");
						// Only the exact value "true" marks the box as checked.
						if (checked != null && checked.equals("true")) {
							html.append("<input type=\"checkbox\" checked disabled>");
						} else {
							html.append("<input type=\"checkbox\" disabled>");
						}
					}
				} else if (name != null) {
					if (eventType == XmlPullParser.START_TAG) {
						html.append("<").append(name);
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							// Each attribute is written in single quotes with the value as the
							// parser returned it.
							html.append(" ").append(xpp.getAttributeName(i)).append("='").append(xpp.getAttributeValue(i)).append("'");
						}
						html.append(">");
					} else if (eventType == XmlPullParser.END_TAG) {
						html.append("</").append(name).append(">");
					} 
				}

				// Advances to the next parser event; the loop ends at END_DOCUMENT.
				eventType = xpp.next();
			}

			html.append("</html>");
		} catch (XmlPullParserException e) {
			// On a parse or read error, the HTML built so far is returned without the closing html
			// tag.
			Log.e("wb", e.toString());
		} catch (IOException e) {
			Log.e("wb", e.toString());
		}

		return html.toString();
	}
}
