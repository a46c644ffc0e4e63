// Stands in for jp.co.imobile.android.AdView (banner view) of the i-mobile ad SDK.
package jp.co.imobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * In this stub start draws no banner, only posting onCompleted or onFailed by whether all three
 * ids are positive, unlike i-mobile's SDK, which requests ads.
 */
public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int publisherId;
    private final int mediaId;
    private final int spotId;
    private AdViewRequestListener listener;
    private boolean running;

    private AdView(Context context, int publisherId, int mediaId, int spotId) {
        super(context);
        this.publisherId = publisherId;
        this.mediaId = mediaId;
        this.spotId = spotId;
    }

    public static AdView create(Context context, int publisherId, int mediaId, int spotId) {
        return new AdView(context, publisherId, mediaId, spotId);
    }

    public void setOnRequestListener(AdViewRequestListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        final boolean ok = publisherId > 0 && mediaId > 0 && spotId > 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running || listener == null) return;
                if (ok) {
                    listener.onCompleted(new AdRequestResult(AdRequestResult.ResultType.SUCCEED), AdView.this);
                } else {
                    listener.onFailed(new AdRequestResult(AdRequestResult.ResultType.FAILED), AdView.this);
                }
            }
        });
    }

    public void stop() {
        running = false;
    }
}
