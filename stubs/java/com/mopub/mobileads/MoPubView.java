// Stands in for com.mopub.mobileads.MoPubView (banner view) of the MoPub Android SDK.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdListener listener;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub, whereas a MoPub banner refreshes on a timer when autorefresh is
     * enabled.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        // No ad is fetched; a non-empty ad unit id alone decides loaded versus failed.
        final boolean ok = adUnitId != null && adUnitId.length() > 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                if (ok) {
                    listener.onBannerLoaded(MoPubView.this);
                } else {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
