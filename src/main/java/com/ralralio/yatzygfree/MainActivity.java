/*
 * Loads a native game library and links it to Google Play Games through static methods that work
 * on the latest activity instance and one shared GoogleApiClient. onCreate stores the instance,
 * sets up the helper classes from string resources and builds the client. onStart connects the
 * client and onStop disconnects it. The first connection failure starts one sign-in resolution,
 * whose result comes back through onActivityResult under RC_SIGN_IN and reconnects on success.
 * Activity results go to GoogleIAP first, and only results it does not claim reach the sign-in
 * handling.
 */
package com.ralralio.yatzygfree;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;
import com.torletor.Google.GoogleIAP;
import com.torletor.Google.GoogleLeaderboard;
import com.torletor.Google.GoogleSocial;

public class MainActivity extends BaseGameActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    static {
        // Runs once when the class is initialized, before any instance or onCreate exists.
        System.loadLibrary("game");
    }

    /**
     * Set in onCreate and never cleared, so the static bridge methods need onCreate to have run at
     * least once or they dereference null.
     */
    private static MainActivity s_act;
    private static String TAG = "MainActivity";

    /**
     * Shared by the static and instance methods, and replaced on each onCreate.
     */
    private static GoogleApiClient mGoogleApiClient;

    boolean mHardMode = false;

    /**
     * True while a resolution started in onConnectionFailed is pending; onActivityResult clears it
     * when the RC_SIGN_IN result arrives.
     */
    private boolean mResolvingConnectionFailure = false;

    /**
     * Cleared on the first failure, so this instance never starts a second automatic resolution.
     */
    private boolean mAutoStartSignInFlow = true;

    /**
     * Request code that routes the resolution result back into onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "=== onCreate start ===");
        super.onCreate(savedInstanceState);

        // Must come before any bridge call can run, since those calls reach the activity only
        // through this field.
        s_act = this;

        GoogleSocial.init(this,
                getResources().getString(R.string.chartboost_appid),
                getResources().getString(R.string.chartboost_appsign),
                getResources().getString(R.string.mopub_banner_id), false);

        GoogleIAP.initiate(this,
                getResources().getString(R.string.google_iap_base64));

        // Built here but not connected; connect happens in onStart, so the client is idle until
        // the activity starts.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();

        GoogleLeaderboard.setLeaderId(
                getResources().getString(R.string.google_leaderboard));
        GoogleLeaderboard.initLeaderboard(this);

        Log.v(TAG, "=== onCreate end ===");
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "=== onDestroy start ===");
        super.onDestroy();
        GoogleSocial.onDestroy();

        GoogleIAP.destroy();

        Log.v(TAG, "=== onDestroy end ===");
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "=== onStart start ===");
        super.onStart();

        // Connecting is asynchronous, and the outcome arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();

        GoogleSocial.onStart();

        Log.v(TAG, "=== onStart end ===");
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "=== onResume start ===");
        super.onResume();
        GoogleSocial.onResume();

        Log.v(TAG, "=== onResume end ===");
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "=== onPause start ===");
        super.onPause();

        GoogleSocial.onPause();

        Log.v(TAG, "=== onPause end ===");
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "=== onStop start ===");
        super.onStop();

        GoogleSocial.onStop();

        // Pairs with the connect in onStart, so each start and stop cycle opens and closes one
        // connection.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        Log.v(TAG, "=== onStop end ===");
    }

    @Override
    public void onBackPressed() {
        // GoogleSocial gets the back press first; the default handling runs only when it returns
        // false.
        if (!GoogleSocial.onBackPressed())
        {
            super.onBackPressed();
        }

    }


    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
    }

    /**
     * Posts to the UI thread because sign-in shows UI; any exception is logged and dropped, so
     * callers get no failure signal.
     */
    public static void gameServicesSignIn() {
        s_act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            s_act.beginUserInitiatedSignIn();

                        } catch (Exception e) {
                            Log.e("MainActivity", "exception eee");
                        }
                    }
                }
        );
    }

    /**
     * Submits to the fixed id string "leaderboardid" rather than a caller-given id; exceptions are
     * logged and dropped.
     */
    public static void updateTopScoreLeaderboard(int score) {
        try {
            Games.Leaderboards.submitScore(
                    mGoogleApiClient, "leaderboardid", score
            );

            Log.e("updateTopScoreLeaderboard" + score, TAG);

        } catch (Exception e) {
            Log.e("MainActivity", "exception");
        }
    }


    /**
     * Same as the one-argument form but the caller names the leaderboard, for example the id set
     * through GoogleLeaderboard.
     */
    public static void updateTopScoreLeaderboard(String leaderId, int score) {
        Log.v(TAG, String.format("updating Leaderboard (%d)", score));

        try {
            Games.Leaderboards.submitScore(
                    mGoogleApiClient, leaderId, score
            );

            Log.e("updateTopScoreLeaderboard" + score, TAG);

        } catch (Exception e) {
            Log.e("MainActivity", "exception eee");
        }

        Log.v(TAG, String.format("updating Leaderboard End"));
    }

    /**
     * The percentage is only logged: a call with 40 still unlocks the achievement outright.
     */
    public static void updateAchievement(String id, int percentage)
    {
        try {
            Games.Achievements.unlock(
                    mGoogleApiClient, id
            );

            Log.e("updateAchievement" + percentage, TAG);
        }catch (Exception e) {
            Log.e("MainActivity", "exception eee");
        }
    }

    /**
     * The null check covers calls made before onCreate built the client.
     */
    public static boolean isClientSigned()
    {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Uses request code 5001, shared with showAchievements; onActivityResult passes it only to
     * GoogleIAP and super.
     */
    public static void showLeaderboards() {
        s_act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isClientSigned()) {
                                s_act.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 5001);

                            } else{
                                Log.e("Leaderboards_not_available", "exception eee");
                            }

                        } catch (Exception e){
                            Log.e("MainActivity", "exception eee");
                        }
                    }
                }
        );
    }

    public static void showAchievements() {
        s_act.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(isClientSigned()) {
                            s_act.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 5001);
                        }else{
                            Log.e("getAchievementsIntent", "exception eee");
                        }
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means GoogleIAP consumed the result and nothing else here runs.
        if (!GoogleIAP.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.v(TAG, "=== onActivityResult start ===");

            // The pending flag is cleared whatever the result; because mAutoStartSignInFlow is
            // already false, a later failure will not start another resolution.
            if (requestCode == RC_SIGN_IN) {

                Log.v(TAG, "=== onActivityResult mResolvingConnectionFailure ===");
                mResolvingConnectionFailure = false;
                if (resultCode == RESULT_OK) {
                    Log.v(TAG, "=== onActivityResult mResolvingConnectionFailure ===");
                    mGoogleApiClient.connect();

                } else {
                    Toast.makeText(this, R.string.signin_other_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        String displayName;
        // A null player yields a placeholder name, which is used only in the log line below.
        Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
        if (p == null) {
            Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
            displayName = "???";
        } else {
            displayName = p.getDisplayName();
        }

        Log.w(TAG, "Hello, " + displayName);


    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once on any suspension cause, without backoff.
        Log.d(TAG, "onConnectionSuspended(): attempting to connect");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve");
        // Stops a second resolution from starting while one is still outstanding.
        if (mResolvingConnectionFailure) {
            Log.d(TAG, "onConnectionFailed(): already resolving");
            return;
        }

        // Only the first failure starts the sign-in resolution automatically
        if (mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;

            mResolvingConnectionFailure = true;
            // A false return means no resolution is under way, so the pending flag is dropped; the
            // auto-start flag stays false.
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
                    result, RC_SIGN_IN, getString(R.string.signin_other_error))) {
                mResolvingConnectionFailure = false;
            }
        }
    }
}
