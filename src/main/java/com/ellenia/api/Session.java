/*
 * Gives one Session per application context, with string, int and boolean reads and writes on one
 * preferences file. Writes commit synchronously. A day stamp under latest_update records whether
 * the daily update has run today.
 */
package com.ellenia.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's session, kept in the preferences file USER_PREFS and read fresh on every call.
 */
public class Session {
	private static final String LATEST_UPDATE = "latest_update";
	private static Session instance;
	private Context context;

	private Session(Context context) {
		// Holding the application context rather than the caller's keeps the singleton from
		// holding on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized Session getInstance(Context context) {
		// The instance is rebuilt when the application context changes, so it never keeps a
		// context other than the current one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Session(context);
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(AppConstants.USER_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * These three getters give an empty string when the key is unset, unlike get(key), which gives
	 * null.
	 */
	public String getEmail() {
		return get(AppConstants.USER_EMAIL, "");
	}

	public String getAuthKey() {
		return get(AppConstants.USER_KEY, "");
	}

	public String getGcmToken() {
		return get(AppConstants.GCM_TOKEN, "");
	}

	public String get(String key) {
		return get(key, null);
	}

	public String get(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public int getInt(String key) {
		return prefs().getInt(key, 0);
	}

	public boolean getBoolean(String key) {
		return prefs().getBoolean(key, false);
	}

	public void save(String key, String value) {
		// commit writes on the calling thread before returning, so a read straight after sees the
		// new value.
		prefs().edit().putString(key, value).commit();
	}

	public void save(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public void save(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	private static String today() {
		// Locale.US keeps the stamp's digits and layout the same whatever the device locale, so
		// saved and compared stamps match.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public void saveLatestUpdate() {
		save(LATEST_UPDATE, today());
	}

	public boolean isDailyUpdateDone() {
		// True only when the stored stamp is today's. An unset key gives null, which never equals
		// the date text, so the result is false.
		return today().equals(get(LATEST_UPDATE));
	}
}
