/*
 * Turns a failed Play services connection into either a started resolution screen or an error
 * dialog, and tells the caller which of the two happened.
 */
package com.ralralio.yatzygfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    private static final String TAG = "BaseGameUtils";

    /**
     * Starts the resolution of a failed connection for result (true), or shows errorMessage when the
     * failure has none or it cannot be started (false).
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String errorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, "could not start the resolution, connecting again", e);
                client.connect();
                return false;
            }
        }
        Log.w(TAG, "connection failed without resolution, error " + result.getErrorCode());
        // The neutral button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(errorMessage)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        return false;
    }
}
