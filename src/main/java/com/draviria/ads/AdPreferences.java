/*
 * Wraps a single private SharedPreferences file behind a process-wide singleton and static
 * helpers. getInstance(Context) must run before any static helper is used, because those helpers
 * call getInstance(), which is null until then. Reads go through readStored: it tries a String
 * first and falls back to a boolean, so callers can read any key as text. Numeric common params
 * are stored as text under "common_param_" keys and parsed on read, with a default when the value
 * is missing or malformed.
 */
package com.draviria.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Every setting of the library, kept in one SharedPreferences file. Booleans (disable keys, flags) are
 * stored as booleans, everything else as Strings.
 */
public class AdPreferences {

	private static final String TAG = AdPreferences.class.getName();
	private static final String PREFS_NAME = "adlooper_prefs";
	private static final String UPDATE_SERVER_WITH_UTM_DETAILS_KEY = "update_server_with_utm_details";
	/**
	 * These three names are never used as keys directly; they pass through
	 * AdConfig.getCommonParamKey, so they live under "common_param_…".
	 */
	private static final String OPTIMIZATION_PERCENTAGE = "optimization_percentage";
	private static final String POLLING_PERCENTAGE = "polling_percentage";
	private static final String KDD_PERCENTAGE = "kdd_percentage";

	/**
	 * Replaced whenever getInstance(Context) is given a different application context.
	 */
	private static AdPreferences instance;

	private final Context appContext;
	private final SharedPreferences prefs;

	private AdPreferences(Context appContext) {
		this.appContext = appContext;
		this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized, so two threads cannot both build an instance; comparing contexts by identity
	 * rebuilds the instance for a new application context.
	 */
	public static synchronized AdPreferences getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new AdPreferences(appContext);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run; every static helper below dereferences it.
	 */
	public static synchronized AdPreferences getInstance() {
		return instance;
	}

	/** The stored value: a String, or a Boolean for the keys stored as booleans; null when absent. */
	private Object readStored(String key) {
		// SharedPreferences.getString throws ClassCastException when the key holds a boolean,
		// which sends boolean keys to the getBoolean branch.
		try {
			return prefs.getString(key, null);
		} catch (ClassCastException e) {
			return prefs.getBoolean(key, false);
		}
	}

	public static String getString(String key) {
		return getInstance().getStringFromCache(key);
	}

	public static void setString(String key, String value) {
		getInstance().cache(key, value);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * A String value is trimmed and parsed: " TRUE " gives true, but "1" or "yes" give false; only
	 * a missing key returns defaultValue.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		Object value = getInstance().readStored(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(String.valueOf(value).trim());
	}

	/** The stored value as a number; 0 when it is missing or not a number. */
	public static Integer getIntWithExceptionHandling(String key) {
		// Boxes the parse result, so the value is never null: "12 " gives 12, and both null and
		// "abc" give 0.
		return parseInt(getString(key));
	}

	private static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			if (AdConfig.DEBUG) Log.d(TAG, "not a number: " + value);
			return 0;
		}
	}

	private static int getCommonParamInt(String paramName) {
		return parseInt(getInstance().getStringFromCache(AdConfig.getCommonParamKey(paramName)));
	}

	private static void setCommonParamInt(String paramName, int value) {
		getInstance().cache(AdConfig.getCommonParamKey(paramName), String.valueOf(value));
	}

	public static int getOptimizationPercentage() {
		return getCommonParamInt(OPTIMIZATION_PERCENTAGE);
	}

	/**
	 * The setter's name is spelled as it stands; it writes the value as text under the common
	 * param key.
	 */
	public static void setOptimzationPercentage(int value) {
		setCommonParamInt(OPTIMIZATION_PERCENTAGE, value);
	}

	public static int getPollingPercentage() {
		return getCommonParamInt(POLLING_PERCENTAGE);
	}

	public static void setPollingPercentage(int value) {
		setCommonParamInt(POLLING_PERCENTAGE, value);
	}

	public static int getKDDPercentage() {
		return getCommonParamInt(KDD_PERCENTAGE);
	}

	public static void setKDDPercentage(int value) {
		setCommonParamInt(KDD_PERCENTAGE, value);
	}

	public static boolean getUpdateServerWithUtmDetails() {
		return getBoolean(UPDATE_SERVER_WITH_UTM_DETAILS_KEY);
	}

	public static void setUpdateServerWithUtmDetails(boolean value) {
		// Stored as a real boolean, so later reads take readStored's ClassCastException path.
		getInstance().cache(UPDATE_SERVER_WITH_UTM_DETAILS_KEY, value);
	}

	/** Clears the preference file. */
	public static void clear() {
		// apply() clears the in-memory map at once and writes to disk in the background.
		getInstance().prefs.edit().clear().apply();
	}

	/**
	 * apply() updates memory immediately, so a read right after this call already sees the new
	 * value.
	 */
	public void cache(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void cache(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getStringFromCache(String key) {
		Object value = readStored(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Falls back to defaultValue both for a missing key and for text that Long.parseLong rejects.
	 */
	long getCommonParamLong(String paramName, long defaultValue) {
		String value = getStringFromCache(AdConfig.getCommonParamKey(paramName));
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			if (AdConfig.DEBUG) Log.d(TAG, paramName + " is not a number: " + value);
			return defaultValue;
		}
	}

	/** ms before the expiry at which the Timer looks for a cached ad; 0 switches the Timer off. */
	public long getAdrequestedTimerOffset() {
		return getCommonParamLong("timer_offset", 0L);
	}

	/** ms after which an ad request's answer is too late. */
	public long getAdrequestedExpireInterval() {
		// With the default of 30000, a request counts as expired 30 s after its AdWrapper was
		// created.
		return getCommonParamLong("expire_interval", 30000L);
	}

	/** ms after which a supplier's fetch lock is released. */
	public long getLockExpireInterval() {
		return getCommonParamLong("lock_expire", 30000L);
	}
}
