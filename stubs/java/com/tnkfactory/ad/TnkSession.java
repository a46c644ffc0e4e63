// Stands in for com.tnkfactory.ad.TnkSession (static session API) of the TNK Factory ad SDK.
package com.tnkfactory.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * In this stub nothing loads or shows; the two calls only post onShow/onFailure or state 1/-1 by
 * whether initInstance got a non-empty id, unlike TNK Factory's SDK, which displays ads.
 */
public class TnkSession {

    private static final String TAG = "TnkSession";
    private static boolean logging;
    private static String appId;
    private static String featuredTitle;

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void initInstance(Activity activity, String id) {
        appId = id;
        if (logging) Log.d(TAG, "initInstance " + id);
    }

    public static void applicationStarted(Activity activity) {
        if (logging) Log.d(TAG, "applicationStarted, app id " + appId);
    }

    public static void prepareCpcFeaturedAd(Activity activity, String title) {
        featuredTitle = title;
        if (logging) Log.d(TAG, "prepareCpcFeaturedAd " + title);
    }

    private static boolean hasAppId() {
        return appId != null && appId.length() > 0;
    }

    public static void showCpcFeaturedAd(Activity activity, final TnkAdListener listener) {
        final boolean ok = hasAppId();
        if (logging) Log.d(TAG, "showCpcFeaturedAd '" + featuredTitle + "' " + (ok ? "shown" : "failed"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (ok) {
                    listener.onShow();
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    public static void queryPublishState(final Activity activity, boolean showProgress, final ServiceCallback callback) {
        final Integer state = hasAppId() ? 1 : -1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onReturn(activity, state);
            }
        });
    }
}
