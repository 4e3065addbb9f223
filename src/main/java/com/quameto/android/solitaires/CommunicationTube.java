/*
 * A single shared holder for server messages. getRemoteMessagesAsync fetches on a new thread and
 * replaces the stored list with each received message not seen yet. The whole State is then saved
 * as Gson JSON in the app prefs. Callers read getFirstMessage; removeSeenMessage drops a message
 * and remembers its key, so a later fetch won't bring it back. restoreState has to run first, or
 * the seen keys from earlier sessions are missing. State is only changed under the lock of the
 * enum constant.
 */
package com.quameto.android.solitaires;

import android.content.Context;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quameto.android.russiancell.R;

import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Messages from the remote-message server (R.string.communicationTubeURL), kept in the prefs
// and shown one by one in the game menu until the user dismisses them.
public enum CommunicationTube {
	/**
	 * The enum's only constant, giving the one shared instance.
	 */
	communicationTube;

	public enum Format { text, spanned, html, unknown }

	/**
	 * Field names match the JSON keys Gson fills them from.
	 */
	public static class localized {
		public String language; // ISO 639-2, e.g. "eng"
		public String content;
		public Format format;
	}

	public static class message {
		public ArrayList<localized> localizations = new ArrayList<>();
		public String tint;
	}

	private static class State {
		/**
		 * Keeps insertion order, so the first entry is the first one the server sent.
		 */
		LinkedHashMap<String, message> messages = new LinkedHashMap<>();
		/**
		 * Keys the user has dismissed; this set is never cleared, so a dismissed key is filtered
		 * out of each later fetch.
		 */
		HashSet<String> seen = new HashSet<>();
	}

	private static final String STATE_KEY = "communicationTubeState";
	private static final Gson gson = new Gson();
	private State state = new State();

	public final Runnable getRemoteMessagesAsync = () -> new Thread(this::getRemoteMessages).start();

	public synchronized void restoreState() {
		final String json = CardGameApplication.getAppPrefs().getString(STATE_KEY, null);
		// Nothing saved yet: start empty.
		if(json == null) {
			state = new State();
			return;
		}
		try {
			state = gson.fromJson(json, State.class);
		} catch(Throwable e) {
			// After a parse failure the previous state object is kept.
			NonFatalError.collectReport("CommunicationTube state not restored", e);
		}
	}

	public synchronized Map.Entry<String, message> getFirstMessage() {
		final Iterator<Map.Entry<String, message>> it = state.messages.entrySet().iterator();
		// An immutable copy of the entry, so the caller can't write into the map through it; the
		// message object itself is the same one.
		return it.hasNext() ? new AbstractMap.SimpleImmutableEntry<>(it.next()) : null;
	}

	public synchronized void removeSeenMessage(String key) {
		state.messages.remove(key);
		state.seen.add(key);
		saveState();
	}

	private void saveState() {
		// Both callers hold the instance lock, so the state serialised here is never halfway
		// through a change.
		CardGameApplication.getAppPrefsEditor().putString(STATE_KEY, gson.toJson(state)).apply();
	}

	private void getRemoteMessages() {
		// No request is made while the consent restriction is in force.
		if(D.GDPR_IGC_RESTRICTION) {
			return;
		}

		try {
			final Context context = CardGameApplication.getAppContext();
			final JSONObject request = new JSONObject()
					.put("id", DeviceInfoUtils.getDeviceId(context))
					.put("app", context.getPackageName())
					.put("language", Locale.getDefault().getISO3Language());
			// The blocking POST runs on this worker thread outside the lock, so the lock is held
			// only for the in-memory update.
			final String response = Utils.serverPost(context.getString(R.string.communicationTubeURL), request.toString());
			if(response == null) {
				NonFatalError.collectReport("Remote messages not received: no response");
				return;
			}

			final LinkedHashMap<String, message> received = gson.fromJson(response,
					new TypeToken<LinkedHashMap<String, message>>(){}.getType());
			// The whole list is replaced: messages the server no longer sends disappear, and seen
			// keys are skipped.
			synchronized(this) {
				state.messages.clear();
				for(Map.Entry<String, message> entry : received.entrySet()) {
					if(state.seen.contains(entry.getKey())) {
						continue;
					}
					for(localized l : entry.getValue().localizations) {
						// Gson leaves format null when the JSON names a constant that Format
						// lacks; setting it to unknown gives callers a non-null value.
						if(l.format == null) {
							l.format = Format.unknown; // a format this version does not know
						}
					}
					state.messages.put(entry.getKey(), entry.getValue());
				}
				saveState();
			}
		} catch(Throwable e) {
			NonFatalError.collectReport("Remote messages not received", e);
		}
	}
}
