/*
 * Runs one refresh cycle for a banner. run() waits for the refresh or cross-promotion unit
 * interval on whatever thread executes it, then posts work to the view handler that refreshes or
 * reschedules the banner. The posted work acts only while the banner is not paused and its active
 * wrapper still carries the request id this runner was built with, so runners from earlier
 * requests end quietly. Errors in either phase are logged as exception events rather than thrown.
 */
package com.draviria.ads;

import android.os.Handler;
import android.util.Log;

import com.draviria.ads.events.EventManager;

public class RefreshRunner implements Runnable {

    private static final String TAG = RefreshRunner.class.getName();
    private BannerView bannerView;
    private Handler viewHandler;
    /**
     * Ties this runner to a single ad request and is compared against the active wrapper after the
     * wait.
     */
    private final long adRequestId;
    private Aggregator aggregator;

    public RefreshRunner(BannerView bannerView, Handler viewHandler, long adRequestId, Aggregator aggregator) {
        this.bannerView = bannerView;
        this.viewHandler = viewHandler;
        this.adRequestId = adRequestId;
        this.aggregator = aggregator;
    }

    @Override
    public void run() {
        try {
            // A paused banner gets no wait and no post, so the cycle stops until a new runner is
            // scheduled.
            if (this.bannerView.isPaused()) {
                return;
            }

            // A null active wrapper here throws into the outer catch, so nothing is posted.
            if (this.bannerView.getActiveAdWrapper().isXpromoUnitAd()) {
                // Blocks the executing thread for the whole interval. An interrupt lands in the
                // outer catch and skips the post.
                Thread.sleep(this.aggregator.getXpromoUnitDisplayInterval());
            } else {
                Thread.sleep(this.aggregator.getRefreshInterval());
            }

            this.viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdWrapper activeAdWrap =  bannerView.getActiveAdWrapper();
                    try {
                        // State is checked again after the delay because the banner may have
                        // paused or switched to a newer request while sleeping.
                        if (!bannerView.isPaused() && activeAdWrap != null && adRequestId == activeAdWrap.getAdRequestId()) {
                            // For cross-promotion units the next unit is scheduled only while the
                            // last refresh has not completed; otherwise this cycle schedules
                            // nothing further.
                            if (activeAdWrap.isXpromoUnitAd()) {
                                //to show next unit in xpromo campaign
                                if (!bannerView.lastRefreshCompleted()) {
                                    bannerView.scheduleRefresh();
                                }
                            } else {
                                // Normal ads refresh only when the previous refresh has finished,
                                // but the next cycle is scheduled either way, so a busy banner
                                // tries again after another interval.
                                if (bannerView.lastRefreshCompleted()) {
                                    bannerView.refreshBanner();
                                } else {
                                    // cant refresh in this cycle
                                    if(AdConfig.DEBUG)Log.i("alert", "can't refresh in this cycle");
                                }
                                //schedule refresh for the next cycle.
                                bannerView.scheduleRefresh();
                            }
                        } else {
                            if(AdConfig.DEBUG) {
                                Log.i("alert", "Activity paused or adwrapper has changed");
                                Log.d(TAG,"isPaused is - " + bannerView.isPaused() +
                                        ", activeAdWrapper is null or not - " + (activeAdWrap == null));
                                if(activeAdWrap != null) {
                                    Log.d(TAG,"adRequestId - " + adRequestId + ", adRequestId in activeAdWrapper - "
                                            + activeAdWrap.getAdRequestId());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (AdConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        EventManager.logExceptionEvent(e, false, 0);                    }
                }
            });
        } catch (Exception e) {
            if (AdConfig.DEBUG) {
                e.printStackTrace();
            }
            EventManager.logExceptionEvent(e, false, 0);
        }
    }
}
