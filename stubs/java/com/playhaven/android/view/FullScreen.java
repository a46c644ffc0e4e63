// Stands in for com.playhaven.android.view.FullScreen (the full screen ad activity) of the PlayHaven Android SDK.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.playhaven.android.Placement;

public class FullScreen extends Activity {

    public static final String EXTRA_PLACEMENT_TAG = "com.playhaven.android.view.FullScreen.placementTag";

    public static Intent createIntent(Context context, Placement placement) {
        Intent intent = new Intent(context, FullScreen.class);
        intent.putExtra(EXTRA_PLACEMENT_TAG, placement.getPlacementTag());
        return intent;
    }
}
