/*
 * Keeps a list of up to 40 recent user-facing events, newest first, persisted in the "UserEvents"
 * SharedPreferences as JSON with a version number and an events array. A single instance loads the
 * list once from storage when it is created. Every add rewrites the whole stored list while
 * holding a lock, and getEvents returns a copy taken under the same lock.
 */
package com.syvorio.jigsawgenius;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import errors.BindFormatException;
import app.util.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notifier {

	private final static
	@SuppressLint("SimpleDateFormat")
	DateFormat timestampFormat =
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());


	private static volatile Notifier instance = null;

	static {
		timestampFormat.setTimeZone(TimeZone.getDefault());
	}

	private final SharedPreferences prefs;
	/**
	 * Capacity 41 fits the moment after an insert and before the trim back to 40.
	 */
	private final List events = new ArrayList(41);
	private final Object lock = new Object();

	private Notifier(Context context) {
		this.prefs = context.getSharedPreferences("UserEvents", 0);
		try {
			String encoded = this.prefs.getString(StoreKeys.ROOT_KEY, "");
			if (!Strings.isNullOrEmpty(encoded)) {
				JSONObject repo = new JSONObject(encoded);
				int version = repo.optInt(StoreKeys.VERSION_KEY, 0);
				JSONArray entries;
				// Only version 1 is read. Any other version, including a missing one, leaves the
				// list empty.
				switch (version) {
					case 1:
						entries = repo.optJSONArray(StoreKeys.EVENTS_KEY);
						if (entries != null) {
							for (int i = 0; i < entries.length(); ++i) {
								this.events.add(new Notifier.UserEvent(entries.getJSONObject(i)));
							}
						}
				}
			}
		} catch (JSONException | ClassCastException | BindFormatException e) {
			Log.w("UserEventStore", "User Event load failed - " + e.getMessage());
			// A single bad record discards the whole list rather than keeping the records loaded
			// before it.
			this.events.clear();
		}

	}

	public static Notifier getInstance(Context context) {
		if (instance == null) {
			synchronized(Notifier.class) {
				if (instance == null) {
					// The application context is kept so the instance does not hold an activity.
					// The field is volatile for this double-checked creation.
					instance = new Notifier(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	/**
	 * Callers must hold lock. Events whose toJson returns null are left out, and apply writes in
	 * the background.
	 */
	private void save() {
		try {
			JSONObject repo = new JSONObject();
			repo.put(StoreKeys.VERSION_KEY, 1);
			JSONArray entries = new JSONArray();
			Iterator iterator = this.events.iterator();

			while(iterator.hasNext()) {
				Notifier.UserEvent event = (Notifier.UserEvent)iterator.next();
				JSONObject j = event.toJson();
				if (j != null) {
					entries.put(j);
				}
			}

			repo.put(StoreKeys.EVENTS_KEY, entries);
			this.prefs.edit().putString(StoreKeys.ROOT_KEY, repo.toString()).apply();
		} catch (JSONException e) {
			Log.w("UserEventStore", "Error writing User Event data - " + e.getMessage());
		}

	}

	public void add(Notifier.UserEvent.Severity severity, String message, String qualifier) {
		Notifier.UserEvent event = new Notifier.UserEvent(severity, message, qualifier);
		synchronized(this.lock) {
			// New events go to the front. The sublist clear drops anything past index 39, so a
			// 41st entry removes the oldest.
			this.events.add(0, event);
			if (this.events.size() > 40) {
				this.events.subList(40, this.events.size()).clear();
			}

			this.save();
		}
	}

	public void log(Notifier.UserEvent.Severity severity, String message) {
		this.add(severity, message, "");
	}

	public Notifier.UserEvent[] getEvents() {
		synchronized(this.lock) {
			Notifier.UserEvent[] result = new Notifier.UserEvent[this.events.size()];
			// The result is a new array, so later adds do not change it.
			return (Notifier.UserEvent[])this.events.toArray(result);
		}
	}

	private abstract static class StoreKeys {
		static String ROOT_KEY = "root";
		static String VERSION_KEY = "version";
		static String EVENTS_KEY = "events";
	}

	public static final class UserEvent {
		final Date date;
		final Notifier.UserEvent.Severity level; // on a scale of 0(info)-2(error)
		final String message;
		final String qualifier;

		UserEvent(Notifier.UserEvent.Severity severity, String reason, String qualifier) {
			this.date = new Date();
			this.level = severity;
			this.message = Strings.nullToEmpty(reason);
			this.qualifier = Strings.nullToEmpty(qualifier);
		}

		JSONObject toJson() {
			JSONObject r = new JSONObject();

			try {
				// The date is stored as epoch milliseconds and the severity as its enum name,
				// which the JSON constructor reads back with valueOf.
				r.put(EventKeys.DATE_KEY, this.date.getTime());
				r.put(EventKeys.STATUS_KEY, this.level.toString());
				r.put(EventKeys.MESSAGE_KEY, this.message);
				if (Strings.isNotEmpty(this.qualifier)) {
					r.put(EventKeys.QUALIFIER_KEY, this.qualifier);
				}

				return r;
			} catch (JSONException | NullPointerException e) {
				return null;
			}
		}

		UserEvent(JSONObject jso) throws BindFormatException {
			try {
				this.date = new Date(jso.getLong(EventKeys.DATE_KEY));
				// An unknown severity name makes valueOf throw IllegalArgumentException, which
				// surfaces as BindFormatException like a missing field. The qualifier alone is
				// optional.
				this.level = Severity.valueOf(jso.getString(EventKeys.STATUS_KEY));
				this.message = jso.getString(EventKeys.MESSAGE_KEY);
				this.qualifier = jso.optString(EventKeys.QUALIFIER_KEY, "");
			} catch (IllegalArgumentException | JSONException e) {
				throw new BindFormatException("Invalid Event record");
			}
		}

		public enum Severity {
			INFO,
			WARNING,
			ERROR
		}

		private abstract static class EventKeys {
			static String DATE_KEY = "eventDate";
			static String STATUS_KEY = "status";
			static String MESSAGE_KEY = "message";
			static String QUALIFIER_KEY = "qualifier";
		}
	}
}
