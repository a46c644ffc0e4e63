// Stands in for com.google.android.gms.games.Games of Google Play Games services (leaderboards and achievements kept in memory).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class Leaderboards {
        /**
         * Best scores live in static memory shared by every client and player, and they are lost
         * with the process, unlike Play Games, which keeps them on its servers for each signed-in
         * player. UNLOCKED below works the same way.
         */
        private static final Map<String, Long> BEST = new HashMap<String, Long>();

        public static synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            Long best = BEST.get(leaderboardId);
            if (best == null || score > best) {
                BEST.put(leaderboardId, score);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        /** Stand-in only: the best score submitted to a leaderboard, or null. */
        public static synchronized Long getBestScore(String leaderboardId) {
            return BEST.get(leaderboardId);
        }
    }

    public static final class Achievements {
        private static final Set<String> UNLOCKED = new HashSet<String>();

        public static synchronized void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            UNLOCKED.add(id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        /** Stand-in only: whether the achievement has been unlocked. */
        public static synchronized boolean isUnlocked(String id) {
            return UNLOCKED.contains(id);
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return client.getSignedInPlayer();
        }
    }
}
