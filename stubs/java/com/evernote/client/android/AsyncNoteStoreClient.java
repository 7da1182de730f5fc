// Stand-in for the Evernote Android SDK (not served): the note store of the signed-in user, kept
// in memory for the life of the process. Each user name has its own notebooks and notes, holding
// only what the app created. Calls work at once and answer on the main thread; stored and returned
// objects are copies, so the app's later changes to its own objects do not reach the store.
package com.evernote.client.android;

import com.evernote.edam.error.EDAMNotFoundException;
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
	// Note guid -> share key; sharing a note again gives the same key.
	private static final HashMap<String, String> SHARE_KEYS = new HashMap<String, String>();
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

	private static EDAMNotFoundException notFound(String identifier, String key) {
		EDAMNotFoundException exception = new EDAMNotFoundException();
		exception.setIdentifier(identifier);
		exception.setKey(key);
		return exception;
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

	/** Stores a copy of the notebook with a new guid and the creation time; answers the copy. */
	public void createNotebook(Notebook notebook, OnClientCallback<Notebook> callback) {
		Notebook stored = notebook.deepCopy();
		long now = System.currentTimeMillis();
		stored.setGuid(UUID.randomUUID().toString());
		stored.setServiceCreated(now);
		stored.setServiceUpdated(now);
		synchronized (LOCK) {
			listOf(NOTEBOOKS, mUsername).add(stored);
		}
		MainThreadDelivery.success(callback, stored.deepCopy());
	}

	/**
	 * Stores a copy of the note (content, tags, attributes and resources with their data bytes)
	 * in the notebook its notebookGuid names, with a new guid and created/updated set to now.
	 * A notebookGuid that names none of the user's notebooks fails with EDAMNotFoundException.
	 */
	public void createNote(Note note, OnClientCallback<Note> callback) {
		Note stored = note.deepCopy();
		synchronized (LOCK) {
			boolean notebookFound = false;
			for (Notebook notebook : listOf(NOTEBOOKS, mUsername)) {
				if (notebook.getGuid().equals(note.getNotebookGuid())) {
					notebookFound = true;
					break;
				}
			}
			if (!notebookFound) {
				MainThreadDelivery.failure(callback, notFound("Note.notebookGuid", note.getNotebookGuid()));
				return;
			}
			long now = System.currentTimeMillis();
			stored.setGuid(UUID.randomUUID().toString());
			stored.setCreated(now);
			stored.setUpdated(now);
			stored.setActive(true);
			listOf(NOTES, mUsername).add(stored);
		}
		MainThreadDelivery.success(callback, stored.deepCopy());
	}

	/**
	 * The user's notes in the filter's notebook (all notebooks when it names none), newest update
	 * first (the later created first on a tie), then maxNotes of them from offset. The NoteList
	 * carries offset as startIndex and the number of matching notes as totalNotes.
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
		result.setStartIndex(offset);
		result.setTotalNotes(matched.size());
		result.setNotes(new ArrayList<Note>(matched.subList(from, to)));
		MainThreadDelivery.success(callback, result);
	}

	/**
	 * Answers the note's share key: 32 random hex digits, made on the first share and kept, so the
	 * same note always gets the same key. An unknown guid fails with EDAMNotFoundException.
	 */
	public void shareNote(String guid, OnClientCallback<String> callback) {
		String shareKey;
		synchronized (LOCK) {
			boolean noteFound = false;
			for (Note note : listOf(NOTES, mUsername)) {
				if (note.getGuid().equals(guid)) {
					noteFound = true;
					break;
				}
			}
			if (!noteFound) {
				MainThreadDelivery.failure(callback, notFound("Note.guid", guid));
				return;
			}
			shareKey = SHARE_KEYS.get(guid);
			if (shareKey == null) {
				byte[] bytes = new byte[16];
				RANDOM.nextBytes(bytes);
				shareKey = EvernoteUtil.bytesToHex(bytes);
				SHARE_KEYS.put(guid, shareKey);
			}
		}
		MainThreadDelivery.success(callback, shareKey);
	}
}
