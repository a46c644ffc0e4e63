package com.ralralio.yatzygfree;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends Activity {

    private static final String TAG = "BaseGameActivity";

    private GoogleApiClient mGameClient;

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
                        mGameClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "sign-in failed: " + result);
                        onSignInFailed();
                    }
                })
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGameClient != null && mGameClient.isConnected()) {
            mGameClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        Log.d(TAG, "beginUserInitiatedSignIn");
        mGameClient.connect();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
