// Stands in for com.playhaven.android.Placement (a content placement) of the PlayHaven Android SDK.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {

    private final String placementTag;
    private PlacementListener listener;

    public Placement(String placementTag) {
        this.placementTag = placementTag;
    }

    public String getPlacementTag() {
        return placementTag;
    }

    public void setListener(PlacementListener listener) {
        this.listener = listener;
    }

    public void preload(Context context) {
        // Content is never requested, unlike PlayHaven, which fetches it from its server; a
        // non-empty tag alone reports loaded.
        final boolean ok = placementTag != null && placementTag.length() > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (ok) {
                    listener.contentLoaded(Placement.this);
                } else {
                    listener.contentFailed(Placement.this, new PlayHavenException("No placement tag"));
                }
            }
        });
    }
}
