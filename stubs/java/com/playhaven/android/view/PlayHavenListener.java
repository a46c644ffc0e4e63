// Stands in for com.playhaven.android.view.PlayHavenListener of the PlayHaven Android SDK.
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public interface PlayHavenListener {
    void viewFailed(PlayHavenView view, PlayHavenException exception);
    void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data);
}
