// Stands in for com.playhaven.android.PlayHavenException of the PlayHaven Android SDK.
package com.playhaven.android;

public class PlayHavenException extends Exception {
    public PlayHavenException(String message) {
        super(message);
    }
}
