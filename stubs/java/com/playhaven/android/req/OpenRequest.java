// Stands in for com.playhaven.android.req.OpenRequest (the session "open" call) of the PlayHaven Android SDK.
package com.playhaven.android.req;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;

public class OpenRequest {

    private RequestListener handler;

    public OpenRequest() {
    }

    public void setResponseHandler(RequestListener handler) {
        this.handler = handler;
    }

    public void send(Context context) {
        final boolean ok = PlayHaven.isConfigured();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler == null) return;
                if (ok) {
                    // A fixed empty response is given with no network request, unlike PlayHaven's
                    // open call to its server.
                    handler.handleResponse("{\"response\":{},\"error\":null}");
                } else {
                    handler.handleResponse(new PlayHavenException("PlayHaven is not configured with a token and secret"));
                }
            }
        });
    }
}
