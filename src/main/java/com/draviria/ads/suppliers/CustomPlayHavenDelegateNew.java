/*
 * Takes PlayHaven SDK callbacks for content loading, failure, dismissal, open requests and views,
 * and turns them into calls on the shared supplier and the IAdSupplierListener. The load and fail
 * callbacks are re-posted onto the supplier's handler, so their bookkeeping runs on that handler's
 * thread. Each of them ends by releasing the supplier's ad-fetch lock, passing true only after a
 * load. When caching, a loaded placement is only stored in the supplier's placement map under its
 * tag; otherwise the pending request is validated, stored and displayed at once. The adWrapper
 * field, set before display, tells the click and close handlers which request an event belongs to,
 * with a comma-separated preference string as fallback.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.RequestListener;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;

public class CustomPlayHavenDelegateNew extends BaseSupplierDelegate implements PlacementListener, RequestListener, PlayHavenListener {

    private static final String TAG = CustomPlayHavenDelegateNew.class.getName();

    private Context context;
    private IAdSupplierListener adSupplierListener;
    private AdWrapper adWrapper;

    /**
     * The supplier goes into the inherited mAdSupplier field; getAdSupplier casts it back, which
     * holds because the parameter is typed PlayhavenAdSupplier.
     */
    public CustomPlayHavenDelegateNew(Context context, IAdSupplierListener adSupplierListener, PlayhavenAdSupplier phAdSupplier) {
        this.context = context;
        this.adSupplierListener = adSupplierListener;
        super.mAdSupplier = phAdSupplier;
    }

    @Override
    public void contentLoaded(final Placement placement) {

        // The callback returns at once and the work runs later on the supplier's handler, which is
        // why the placement parameter is final and captured.
        mAdSupplier.handler.post(new Runnable() {
            public void run() {
                try {
                    mAdSupplier.onAdNetworkCall("contentLoaded");

                    if (AdConfig.DEBUG) Log.i(TAG, "Playhaven received for placement: '" + placement.getPlacementTag() + "' Calling onAdLoadSuccessful");

                    // While caching, the placement is only stored so that displayAd can later find
                    // it by tag; no wrapper is set and nothing is shown.
                    if (getCachingStatus() == CachingMode.BEING_CACHED) {
                        if (AdConfig.DEBUG) {
                            Log.d(TAG, "Adding this location's cache in PreloadeAd_Map for location: " + placement.getPlacementTag());
                            String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": caching ad";
                            // The toast casts context to Activity, so in debug builds this
                            // delegate must be built with an Activity.
                            Utility.toastMsg((Activity) context, toastStr);
                        }
                        getAdSupplier().getLocPHrequestMap().put(placement.getPlacementTag(), placement);
                    } else {
                        // For a live request, the pending request is taken from the queue with an
                        // expiry check; a null or expired result drops the loaded placement
                        // without display.
                        AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(mAdSupplier.getAdRequestQueue(), getCachingStatus());
                        // There was some issue retrieving adrequest data may be expired
                        if (tAdWrapper == null || tAdWrapper.isExpired()) {
                            // do nothing
                        } else {
                            // The placement is stored and the wrapper set before displayAd, so the
                            // display can look the placement up by tag and later click and close
                            // callbacks find the wrapper.
                            getAdSupplier().getLocPHrequestMap().put(placement.getPlacementTag(), placement);
                            setAdWrapper(tAdWrapper);
                            // displaying the ad
                            getAdSupplier().displayAd(placement.getPlacementTag(), cachingMode);
                        }
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) e.printStackTrace();
                    EventManager.logExceptionEvent(e, false, 0);
                } finally {
                    // Running in finally releases the lock even when the steps above throw; true
                    // here marks a load, against false in contentFailed.
                    mAdSupplier.releaseAdFetchLock(true);
                }
            }
        });

    }

    @Override
    public void contentFailed(Placement placement, PlayHavenException exception) {
        Log.i(TAG, "Playhaven failed for placement'" + placement.getPlacementTag());
        mAdSupplier.handler.post(new Runnable() {
            public void run() {
                try {
                    mAdSupplier.onAdNetworkCall("contentFailed");
                    // A failed preload is reported to the supplier, with no listener event because
                    // no request is waiting on it.
                    if (getCachingStatus() == CachingMode.BEING_CACHED) {
                        mAdSupplier.preloadAdFailed();
                    }

                    // A load failure is reported to the listener only for live requests and only
                    // once a wrapper has been set.
                    if (! (getCachingStatus() == CachingMode.BEING_CACHED) && adWrapper != null) {

                        AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());

                        // There was some issue retrieving adrequest data may be expired
                        if (tAdWrapper == null || tAdWrapper.isExpired()) {
                            // do nothing
                        } else {
                            // The failure reason is built by AdValidator from this supplier's
                            // network type.
                            tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()));
                            adSupplierListener.onAdLoadFailed(tAdWrapper);
                        }
                    }
                }catch (Exception e) {
                    if (AdConfig.DEBUG) e.printStackTrace();
                    EventManager.logExceptionEvent(e, false, 0);
                } finally {
                    mAdSupplier.releaseAdFetchLock(false);
                }
                // This runs after the lock is released and outside the try, for every failure
                // whether caching or not.
                getAdSupplier().updateFailureEligibility();
            }
        });
    }

    @Override
    public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle data) {
        // Dismissal is only logged here; the close event reaches the listener through onAdClosed.
        Log.i(TAG, "Callback"+"::contentDismissed::" + "Playhaven ad dismissed for placement Dismiss type: " + dismissType.toString());
    }

    @Override
    public void setAdWrapper(AdWrapper adWrapper) {
        this.adWrapper = adWrapper;
    }

    @Override
    public AdWrapper getAdWrapper() {
        return this.adWrapper;
    }

    @Override
    public CachingMode getCachingStatus() {
        return cachingMode;
    }

    @Override
    public void setCachingStatus(CachingMode cachingMode) {
        this.cachingMode = cachingMode;
    }

    /**
     * Casts the inherited supplier to reach the PlayHaven-specific placement map, display and
     * eligibility methods.
     */
    protected PlayhavenAdSupplier getAdSupplier() {
        return (PlayhavenAdSupplier)mAdSupplier;
    }

    public void onAdClosed() {
        mAdSupplier.handler.post(new Runnable() {
            public void run() {
                try {
                    // after a restart the shown ad's wrapper is only in the preferences
                    AdWrapper closedWrapper = adWrapper != null ? adWrapper
                            : getAdWrapperFromString(AdPreferences.getString("playhaven_adwrapper_info"));
                    if (AdConfig.DEBUG) Log.i(TAG, "AD DISMISSED: User dismissed ad, location: "
                            + closedWrapper.getLocation());
                    // NO_ERROR marks the close as a normal user action rather than a display
                    // failure.
                    closedWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
                    adSupplierListener.onAdClosed(closedWrapper, "user_closed");
                } catch (Exception e) {
                    if (AdConfig.DEBUG) e.printStackTrace();
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    public void onAdClicked() {
        mAdSupplier.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdSupplier.onAdNetworkCall("onAdClicked");
                    if (getAdWrapper() != null) {
                        if (AdConfig.DEBUG) Log.i(TAG, "AD DISMISSED: User clicked on Ad for location: "
                                + adWrapper.getLocation());
                        adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
                        // A click is reported as a click followed by a close with reason
                        // user_clicked, so the listener gets both events.
                        adSupplierListener.onAdClicked(adWrapper);
                        adSupplierListener.onAdClosed(adWrapper, "user_clicked");
                    } else {
                        // fall back to the wrapper info stored in the preferences
                        AdWrapper tempAdWrapper = getAdWrapperFromString(AdPreferences.getString("playhaven_adwrapper_info"));
                        if (tempAdWrapper != null) {
                            if (AdConfig.DEBUG) Log.i(TAG, "AD DISMISSED: User clicked on Ad for location: " + tempAdWrapper.getLocation());
                            tempAdWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
                            adSupplierListener.onAdClicked(tempAdWrapper);
                            adSupplierListener.onAdClosed(tempAdWrapper, "user_clicked");
                        } else {
                            if (AdConfig.DEBUG) Log.e(TAG, "Some problem occured while extracting the adWrapper from adPreferences to log the ad Click event, not logging adClicked and adClosed events");
                        }
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) e.printStackTrace();
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    // Parses a comma separated wrapper string: requestId,supplierId,definitionId,gameName,networkType,location
    private AdWrapper getAdWrapperFromString(String wrap) {
        AdWrapper wrapper = null;
        // Split drops trailing empty strings, so "12,3,4,game,X," gives five parts and a null
        // result; "12,3,,game,X,menu" gives request id 12, id 3, extraId -1 and location menu. The
        // fifth field is not read, the supplier is taken from mAdSupplier, and a non-numeric
        // number field throws NumberFormatException, which both callers catch.
        String []arr = wrap.split(",");
        if(arr.length >= 6) {
            long adRequestId = -1;
            if(arr[0] != null && !arr[0].isEmpty()) {
                adRequestId = Long.parseLong(arr[0]);
            }
            int id = -1;
            if(arr[1] != null && !arr[1].isEmpty()) {
                id = Integer.parseInt(arr[1]);
            }
            int extraId = -1;
            if(arr[2] != null && !arr[2].isEmpty()) {
                extraId = Integer.parseInt(arr[2]);
            }
            String gameName = arr[3];
            String location = arr[5];
            wrapper = new AdWrapper(adRequestId, id, extraId, gameName, mAdSupplier, location);
        }
        return wrapper;
    }

    @Override
    public void handleResponse(String httpResponse) {
        try {
            if(AdConfig.DEBUG) Log.d(TAG, "Playhaven Open Request is Successfull ");
            // A successful open request updates eligibility for this network type with the code 4;
            // the failure path below uses updateFailureEligibility instead.
            adSupplierListener.updateEligibility(mAdSupplier.getAdNetworkType(), 4);
        } catch (Exception e) {
            if (AdConfig.DEBUG) e.printStackTrace();
            EventManager.logExceptionEvent(e, false, 0);
        }
    }
    @Override
    public void handleResponse(PlayHavenException e) {
        if (AdConfig.DEBUG) Log.v(TAG, "Playhaven Open Request is Unsuccessfull, error: "+ e.getMessage());
        getAdSupplier().updateFailureEligibility();
    }

    @Override
    public void viewFailed(PlayHavenView playHavenView, PlayHavenException e) {
        // View failures and dismissals are only logged and reach neither the supplier nor the
        // listener.
        Log.i(TAG, "Playhaven ad view failed: " + e.getMessage());
    }

    @Override
    public void viewDismissed(PlayHavenView playHavenView, PlayHavenView.DismissType dismissType, Bundle bundle) {
        Log.i(TAG, "Callback"+"::contentDismissed::" + "Playhaven ad dismissed for placement Dismiss type: " + dismissType.toString());
    }

}
