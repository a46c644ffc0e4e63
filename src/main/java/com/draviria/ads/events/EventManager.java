/*
 * Turns each event into a query URL and sends it in the background after logging it. init must be
 * called first: it stores the application context that logEvent needs before it sends anything,
 * and that AssetsAsyncDownloader uses to place files. logExceptionEvent, logExceptionWithComments
 * and logAppInstallEvent build ordered parameter maps, and each ends in logEvent.
 */
package com.draviria.ads.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sends the library's events to the backend (event?type=...) in the background and logs them. */
public class EventManager {

	private static final String TAG = EventManager.class.getName();

	private static volatile Context appContext;

	public static void init(Context context) {
		// Keeping the application context rather than the given one lets the static field outlive
		// any single screen.
		appContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void logExceptionEvent(Exception e, boolean isFatal, int level) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("exception", e.getClass().getName());
		params.put("message", String.valueOf(e.getMessage()));
		StackTraceElement[] trace = e.getStackTrace();
		// Only the top stack frame is sent; an exception with no trace sends an empty "at".
		params.put("at", trace.length > 0 ? trace[0].toString() : "");
		params.put("fatal", String.valueOf(isFatal));
		params.put("level", String.valueOf(level));
		logEvent("exception", params);
	}

	public static void logExceptionWithComments(String comments, int level) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("comments", comments);
		params.put("level", String.valueOf(level));
		logEvent("exception", params);
	}

	public static void logAppInstallEvent(String userId, String referrer, Map<String, String> utmDetails, String creationTime) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("user_id", userId);
		params.put("referrer", referrer);
		params.put("creation_time", creationTime);
		if (utmDetails != null) {
			// UTM keys are added last, so a key named like user_id replaces the earlier value.
			params.putAll(utmDetails);
		}
		logEvent("app_install", params);
	}

	/**
	 * Logs the event and sends EVENT_URL + "type=TYPE&k=v..." in the background. Without an app context
	 * or before the URLs are built, the event is only logged.
	 */
	public static void logEvent(String type, Map<String, String> params) {
		Log.i(TAG, "event " + type + " " + params);
		if (appContext == null || AdConfig.EVENT_URL == null) {
			return;
		}
		// Each key and value is URL-encoded: for type "exception" with comments "a b" and level 0,
		// this appends type=exception&comments=a+b&level=0, in the map's insertion order.
		StringBuilder url = new StringBuilder(AdConfig.EVENT_URL).append("type=").append(Utility.encode(type));
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append('&').append(Utility.encode(param.getKey())).append('=').append(Utility.encode(param.getValue()));
		}
		final String eventUrl = url.toString();
		// A failed send is dropped and only logged in debug builds; the event is not retried.
		new DownloadHelper(new Handler(Looper.getMainLooper())).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				DownloadHelper.readFromUrl(eventUrl, AdPreferences.getString("game_tag"));
			}

			@Override
			public void onFailure() {
				if (AdConfig.DEBUG) Log.d(TAG, "event not sent: " + eventUrl);
			}
		});
	}
}
