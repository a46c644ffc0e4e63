/*
 * Forwards activity lifecycle calls, back presses and activity results to one shared Adlooper that
 * init creates. Of the ids given to init, only the chartboost app id and mopub banner id are
 * logged; the Adlooper gets just the activity and the debug flag. Before init or after onDestroy,
 * every forwarder does nothing and onBackPressed returns false.
 */
package com.torletor.Google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draviria.ads.Adlooper;

public class GoogleSocial {

    private static final String TAG = "GoogleSocial";

    private static Adlooper adlooper;

    public static void init(Activity activity, String chartboostAppId, String chartboostSign,
            String mopubBannerId, boolean debug) {
        Log.v(TAG, "init: chartboost app " + chartboostAppId + ", mopub banner " + mopubBannerId);
        // A second init replaces the Adlooper, so later calls reach only the newest one.
        adlooper = new Adlooper(activity, debug);
    }

    public static void onStart() {
        if (adlooper != null) adlooper.onStart();
    }

    public static void onResume() {
        if (adlooper != null) adlooper.onResume();
    }

    public static void onPause() {
        if (adlooper != null) adlooper.onPause();
    }

    public static void onStop() {
        if (adlooper != null) adlooper.onStop();
    }

    public static boolean onBackPressed() {
        return adlooper != null && adlooper.onBackPressed();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (adlooper != null) adlooper.onAdActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        adlooper = null;
    }
}
