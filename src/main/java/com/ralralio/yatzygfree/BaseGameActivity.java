/*
 * Gives a game activity a Google Play Games client that connects only when
 * beginUserInitiatedSignIn is called or the sign-in screen returns OK, and that disconnects in
 * onStop. Outcomes reach the subclass through onSignInSucceeded and onSignInFailed. A failed
 * sign-in the player asked for first tries the failure's resolution screen.
 */
package com.ralralio.yatzygfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torletor.Google.GoogleSocial;

public abstract class BaseGameActivity extends Activity {

    private static final String TAG = "BaseGameActivity";

    /** The sign-in screen's request code, MainActivity's RC_SIGN_IN: its result reaches both clients. */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGameClient;

    /**
     * True between onStart and onStop; it decides whether a sign-in counts as started by the
     * player.
     */
    private boolean mStarted;

    /** A sign-in the player asked for while the game runs: its failure starts the sign-in screen. */
    private boolean mUserInitiated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "sign-in succeeded");
                        onSignInSucceeded();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "connection suspended (" + cause + "), connecting again");
                        // A suspended connection is reconnected at once; its outcome arrives
                        // through these same callbacks.
                        mGameClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "sign-in failed: " + result);
                        if (mUserInitiated) {
                            // The flag is cleared before resolving, so only the first failure of a
                            // player's sign-in opens a resolution; later failures, including one
                            // after a resolution, go straight to onSignInFailed.
                            mUserInitiated = false;
                            if (BaseGameUtils.resolveConnectionFailure(BaseGameActivity.this, mGameClient, result,
                                    RC_SIGN_IN, getString(R.string.signin_other_error))) {
                                // A resolution screen was started and its result comes back
                                // through onActivityResult, so the failure is not reported yet.
                                return;
                            }
                        }
                        onSignInFailed();
                    }
                })
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
        // Only a connected client is disconnected, and nothing in onStart connects it again.
        if (mGameClient != null && mGameClient.isConnected()) {
            mGameClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        Log.d(TAG, "beginUserInitiatedSignIn");
        // the call made at creation is the start's sign-in, whose failure MainActivity's own client resolves
        mUserInitiated = mStarted;
        mGameClient.connect();
    }

    /** The results GoogleIAP does not take: the sign-in screen's, and the ads' (handed on to the Adlooper). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on here, whatever its request code.
        GoogleSocial.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the sign-in screen reconnects; a cancelled one ends without
        // onSignInFailed being called.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            mGameClient.connect();
        }
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
