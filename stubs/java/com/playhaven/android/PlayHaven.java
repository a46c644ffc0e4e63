// Stands in for com.playhaven.android.PlayHaven (SDK configuration) of the PlayHaven Android SDK.
package com.playhaven.android;

import android.content.Context;

public class PlayHaven {

    private static String token;

    public static void configure(Context context, String token, String secret) {
        PlayHaven.token = token;
    }

    public static boolean isConfigured() {
        return token != null && token.length() > 0;
    }
}
