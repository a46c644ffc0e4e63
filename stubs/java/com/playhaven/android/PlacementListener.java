// Stands in for com.playhaven.android.PlacementListener of the PlayHaven Android SDK.
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

public interface PlacementListener {
    void contentLoaded(Placement placement);
    void contentFailed(Placement placement, PlayHavenException e);
    void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data);
}
