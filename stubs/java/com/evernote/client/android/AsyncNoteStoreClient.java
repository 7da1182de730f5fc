// Stand-in for the Evernote Android SDK (not served): the note store of the signed-in user, kept
// in memory for the life of the process. Each user name has its own notebooks and notes, holding
// only what the app created. Calls work at once and answer on the main thread; stored and returned
// objects are copies, so the app's later changes to its own objects do not reach the store.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AsyncNoteStoreClient {

	private static final Object LOCK = new Object();
	// By user name, in the order they were created.
	private static final HashMap<String, ArrayList<Notebook>> NOTEBOOKS = new HashMap<String, ArrayList<Notebook>>();
	private static final HashMap<String, ArrayList<Note>> NOTES = new HashMap<String, ArrayList<Note>>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String mUsername;

	AsyncNoteStoreClient(String username) {
		mUsername = username;
	}

	private static <T> ArrayList<T> listOf(HashMap<String, ArrayList<T>> map, String username) {
		ArrayList<T> list = map.get(username);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(username, list);
		}
		return list;
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		List<Notebook> result = new ArrayList<Notebook>();
		synchronized (LOCK) {
			for (Notebook notebook : listOf(NOTEBOOKS, mUsername)) {
				result.add(notebook.deepCopy());
			}
		}
		MainThreadDelivery.success(callback, result);
	}

	/** Stores a copy of the notebook with a new guid; answers the copy. */
	public void createNotebook(Notebook notebook, OnClientCallback<Notebook> callback) {
		Notebook stored = notebook.deepCopy();
		stored.setGuid(UUID.randomUUID().toString());
		synchronized (LOCK) {
			listOf(NOTEBOOKS, mUsername).add(stored);
		}
		MainThreadDelivery.success(callback, stored.deepCopy());
	}

	/**
	 * Stores a copy of the note (content, tags, attributes and resources with their data bytes)
	 * with a new guid and created/updated set to now.
	 */
	public void createNote(Note note, OnClientCallback<Note> callback) {
		Note stored = note.deepCopy();
		long now = System.currentTimeMillis();
		stored.setGuid(UUID.randomUUID().toString());
		stored.setCreated(now);
		stored.setUpdated(now);
		synchronized (LOCK) {
			listOf(NOTES, mUsername).add(stored);
		}
		MainThreadDelivery.success(callback, stored.deepCopy());
	}

	/**
	 * The user's notes in the filter's notebook (all notebooks when it names none), newest update
	 * first (the later created first on a tie), then maxNotes of them from offset.
	 */
	public void findNotes(NoteFilter filter, int offset, int maxNotes, OnClientCallback<NoteList> callback) {
		List<Note> matched = new ArrayList<Note>();
		synchronized (LOCK) {
			List<Note> notes = listOf(NOTES, mUsername);
			for (int i = notes.size() - 1; i >= 0; i--) {
				Note note = notes.get(i);
				if (filter.getNotebookGuid() == null || filter.getNotebookGuid().equals(note.getNotebookGuid())) {
					matched.add(note.deepCopy());
				}
			}
		}
		// A stable sort: notes with the same update time keep the newest-created-first order.
		Collections.sort(matched, new Comparator<Note>() {
			@Override
			public int compare(Note a, Note b) {
				return Long.compare(b.getUpdated(), a.getUpdated());
			}
		});
		int from = Math.min(Math.max(offset, 0), matched.size());
		int to = Math.min(from + Math.max(maxNotes, 0), matched.size());
		NoteList result = new NoteList();
		result.setNotes(new ArrayList<Note>(matched.subList(from, to)));
		MainThreadDelivery.success(callback, result);
	}

	/** Answers a new share key for the note: 32 random hex digits. */
	public void shareNote(String guid, OnClientCallback<String> callback) {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		MainThreadDelivery.success(callback, EvernoteUtil.bytesToHex(bytes));
	}
}
