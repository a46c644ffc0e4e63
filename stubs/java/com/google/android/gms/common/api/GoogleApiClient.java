// Stands in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (sign-in: the signed-in player is the system property "gms.signed_in_player").
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public static final String SIGNED_IN_PLAYER_PROPERTY = "gms.signed_in_player";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The scope is ignored in this stub, unlike Play services, which adds it to the scopes
         * that sign-in asks for.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private boolean connecting;
    private boolean connected;
    private Player player;

    private GoogleApiClient(Builder b) {
        context = b.context;
        callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(b.failedListeners);
        apis = new ArrayList<Api>(b.apis);
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                // Sign-in here is settled only by this system property, with no account check. A
                // non-empty value connects with a Player of that name. Otherwise every failure
                // listener gets SIGN_IN_REQUIRED with a plain sign-in Intent.
                String name = System.getProperty(SIGNED_IN_PLAYER_PROPERTY);
                if (name != null && name.length() > 0) {
                    connected = true;
                    player = new Player(name);
                    for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        c.onConnected(null);
                    }
                } else {
                    Intent signIn = new Intent(ACTION_SIGN_IN);
                    signIn.setPackage(context.getPackageName());
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
                    for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        player = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public Player getSignedInPlayer() {
        return player;
    }
}
