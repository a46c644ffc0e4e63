/*
 * Keeps the activity given to initiate until destroy and takes the results of the purchase flow.
 * onActivityResult claims only RC_PURCHASE: it logs the result code and data and returns true,
 * even after destroy. It returns false for any other request code.
 */
package com.torletor.Google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleIAP {

    private static final String TAG = "GoogleIAP";

    /** Request code of the in-app billing purchase flow. */
    public static final int RC_PURCHASE = 10001;

    private static Activity s_activity;

    public static void initiate(Activity activity, String base64Key) {
        s_activity = activity;
        // Only the key's length is logged, 0 for a null key.
        Log.v(TAG, "initiate: licence key of " + (base64Key == null ? 0 : base64Key.length()) + " characters");
    }

    public static void destroy() {
        s_activity = null;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PURCHASE) {
            return false;
        }
        Log.v(TAG, "purchase result " + resultCode + (resultCode == Activity.RESULT_OK ? " (ok)" : " (not completed)")
                + ", data " + data + (s_activity == null ? ", after destroy" : ""));
        return true;
    }
}
