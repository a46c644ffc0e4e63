package com.ralralio.yatzygfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.torletor.Google.GoogleLeaderboard;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends GameTest {

    private static final String PLAYER = "gms.signed_in_player";

    @After
    public void noPlayer() {
        // Clears the signed-in player so the next test starts signed out.
        System.clearProperty(PLAYER);
    }

    /** Answers the sign-in MainActivity started with a signed-in player. */
    private void signIn() {
        // Answers the sign-in request that the activity made at start.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Set before the result arrives, so its handler finds a player.
        System.setProperty(PLAYER, "Ann");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
    }

    private Intent nextStarted(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void startsAndHandsOnTheLifecycle() {
        assertNotNull(adlooper());
        signIn();
        assertTrue(MainActivity.isClientSigned());
        // Stopping signs the client out, and destroying clears GoogleSocial's Adlooper.
        controller.pause().stop();
        assertFalse(MainActivity.isClientSigned());
        controller.destroy();
        assertNull(adlooper());
    }

    @Test
    public void signsInAtStartOrWhenTheGameAsks() {
        // no player: the start asks for the sign-in screen once
        Intent signIn = nextStarted(9001);
        assertEquals("com.google.android.gms.auth.SIGN_IN", signIn.getAction());
        // Only one sign-in screen is asked for at start.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in shows the generic sign-in error toast.
        assertEquals(activity.getString(R.string.signin_other_error), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isClientSigned());
        // the game's sign-in call asks again; the player signs in there
        MainActivity.gameServicesSignIn();
        idle();
        signIn = nextStarted(9001);
        System.setProperty(PLAYER, "Ann");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertTrue(MainActivity.isClientSigned());
        boolean greeted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            greeted |= item.msg.equals("Hello, Ann");
        }
        assertTrue(greeted);
    }

    @Test
    public void sendsScoresAndShowsTheBoardsWhenSignedIn() {
        GoogleLeaderboard.showLeaderboard();
        MainActivity.showAchievements();
        MainActivity.updateAchievement("ach_early", 100);
        signIn();
        // Requests made before sign-in are not replayed afterwards.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(Games.Achievements.isUnlocked("ach_early"));

        String top = activity.getString(R.string.google_leaderboard);
        // With no activity, a sent score is dropped.
        GoogleLeaderboard.initLeaderboard(null);
        GoogleLeaderboard.sendScore(300);
        assertNull(Games.Leaderboards.getBestScore(top));
        GoogleLeaderboard.initLeaderboard(activity);
        GoogleLeaderboard.sendScore(120);
        assertEquals(Long.valueOf(120), Games.Leaderboards.getBestScore(top));

        // The id list is static and may hold ids from an earlier test. It is null before the first
        // add.
        List<?> ids = (List<?>) field(GoogleLeaderboard.class, "leaderIds");
        if (ids != null) ids.clear();
        GoogleLeaderboard.addLeaderId("lb_a");
        GoogleLeaderboard.addLeaderId("lb_b");
        // Indexes start at 0: index 1 sends 50 to lb_b, while 2 and -1 are out of range and send
        // nothing.
        GoogleLeaderboard.sendScores(1, 50);
        GoogleLeaderboard.sendScores(2, 70);
        GoogleLeaderboard.sendScores(-1, 80);
        assertNull(Games.Leaderboards.getBestScore("lb_a"));
        assertEquals(Long.valueOf(50), Games.Leaderboards.getBestScore("lb_b"));

        GoogleLeaderboard.showLeaderboard();
        // The leaderboard and achievement screens both use request code 5001.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", nextStarted(5001).getAction());
        MainActivity.showAchievements();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", nextStarted(5001).getAction());
        MainActivity.updateAchievement("ach_first_yatzy", 100);
        assertTrue(Games.Achievements.isUnlocked("ach_first_yatzy"));
    }

    @Test
    public void backPressClosesAVisibleAdElseFinishes() throws Exception {
        awaitSettings();
        adlooper().showAd("bottom_banner", 0);
        awaitHeard("onBannerAdDisplay");
        // The first back press closes the visible banner without finishing. The second press
        // finishes the activity.
        activity.onBackPressed();
        awaitHeard("onBannerAdDismiss");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
