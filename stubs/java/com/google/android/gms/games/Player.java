// Stands in for com.google.android.gms.games.Player of Google Play Games services.
package com.google.android.gms.games;

public class Player {

    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
