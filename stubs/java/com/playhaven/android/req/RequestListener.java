// Stands in for com.playhaven.android.req.RequestListener of the PlayHaven Android SDK.
package com.playhaven.android.req;

import com.playhaven.android.PlayHavenException;

public interface RequestListener {
    void handleResponse(String json);
    void handleResponse(PlayHavenException e);
}
