// Stands in for com.playhaven.android.view.PlayHavenView of the PlayHaven Android SDK.
package com.playhaven.android.view;

import android.content.Context;
import android.view.View;

public class PlayHavenView extends View {

    public static final String BUNDLE_DISMISS_TYPE = "com.playhaven.android.view.PlayHavenView.dismissType";

    public enum DismissType {
        NoThanks, Launch
    }

    public PlayHavenView(Context context) {
        super(context);
    }
}
