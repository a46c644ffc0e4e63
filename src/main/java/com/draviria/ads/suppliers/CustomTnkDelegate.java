/*
 * Handles Tnk SDK ad callbacks and forwards them to the IAdSupplierListener for the Tnk supplier.
 * Caching is never used: getCachingStatus always returns CACHE_DISABLED and setCachingStatus
 * ignores its argument, so every shown ad is handled as a live request. onShow reports a
 * successful load, while onFailure and onFailedToReceiveAd report a failed one, and each path ends
 * by releasing the supplier's fetch lock. onClose maps the close type to a close event or a
 * click-and-close event, using the wrapper given through setAdWrapper. The callbacks run on
 * whatever thread the SDK calls them on.
 */
package com.draviria.ads.suppliers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;
import com.tnkfactory.ad.TnkAdListener;

/**
 * {@link CustomTnkDelegate} is a class to handle the Tnk ad callbacks
 * 
 * @see #onClose(int)
 * @see #onFailedToReceiveAd()
 * @see #onShow()
 */
public class CustomTnkDelegate extends BaseSupplierDelegate implements TnkAdListener {

    private static final String TAG = CustomTnkDelegate.class.getName();

    private Context context;
    private AdWrapper adWrapper;
    private CachingMode cachingMode;
    private IAdSupplierListener adSupplierListener;
    private Handler handler;

    public CustomTnkDelegate(TnkAdSupplier adSupplier, Context context, IAdSupplierListener adSupplierListener, Handler handler) {
        this.context = context;
        this.adSupplierListener = adSupplierListener;
        this.handler = handler;
        super.mAdSupplier = adSupplier;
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
        return CachingMode.CACHE_DISABLED;
    }

    @Override
    public void setCachingStatus(CachingMode cachingMode) {
    }

    @Override
    public void onClose(int type) {
        // Types 0 and 2 both report a user close, type 1 reports a click and then a close, and any
        // other value sends nothing.
        switch (type) {
            case 0:
                adSupplierListener.onAdClosed(adWrapper, "user_closed");
                break;
            case 1:
                adSupplierListener.onAdClicked(adWrapper);
                adSupplierListener.onAdClosed(adWrapper, "user_clicked");
                break;
            case 2:
                adSupplierListener.onAdClosed(adWrapper, "user_closed");
                break;
            default:
                break;
        }
    }

    @Override
    public void onShow() {
        getAdSupplier().onAdNetworkCall("onShow");
        try {
            AdNetworkType netType = getAdSupplier().getAdNetworkType();
            // Eligibility is updated with the code 5 before the wrapper check, so it happens even
            // when the request has expired.
            adSupplierListener.updateEligibility(netType, 5);
            AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(getAdSupplier().getAdRequestQueue(), getCachingStatus());
            // There was some issue retrieving adrequest data may be expired
            if (tAdWrapper == null || tAdWrapper.isExpired()) {
                // do nothing
            } else {
                // The view type is set on the validated wrapper before success is reported, so the
                // listener receives it already marked.
                tAdWrapper.setViewType(true);
                adSupplierListener.onAdLoadSuccessful(tAdWrapper, getCachingStatus());
            }
        } catch (Exception e) {

            if (AdConfig.DEBUG) e.printStackTrace();
            EventManager.logExceptionEvent(e, false, 0);
        } finally {
            // Running in finally releases the lock even when the listener calls throw.
            getAdSupplier().releaseAdFetchLock(false);
        }
    }

    @Override
    public void onFailure() {
        // After logging the network call, this delegates to onFailedToReceiveAd, which validates
        // the request and releases the lock.
        getAdSupplier().onAdNetworkCall("onFailedToDisplayContent");
        onFailedToReceiveAd();
    }

    public void onFailedToReceiveAd() {
        if (AdConfig.DEBUG) System.out.println("jdoe: called onFailedtoRecieveAd");
        try {
            if (AdConfig.DEBUG) {
                String message = "onFailedToReceiveAd ()";
                Log.d(TAG, message);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            // Because getCachingStatus always returns CACHE_DISABLED here, the first condition
            // always holds and only a set adWrapper decides whether a failure is reported.
            if (!(getCachingStatus() == CachingMode.BEING_CACHED) && adWrapper != null) {
                AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(getAdSupplier().getAdRequestQueue());
                // There was some issue retrieving adrequest data may be
                // expired
                if (tAdWrapper == null || tAdWrapper.isExpired()) {
                    if (AdConfig.DEBUG) {
                        String message = "logging supplier response expired";
                        Log.d(TAG, message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (AdConfig.DEBUG) {
                        String message = "wrapper alive. Going to log onFailedToReceiveAd ()";
                        Log.d(TAG, message);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                    // The failure reason comes from AdValidator for the Tnk network type.
                    tAdWrapper.setFailureReason(AdValidator.getFetchFailed(getAdSupplier().getAdNetworkType()));
                    adSupplierListener.onAdLoadFailed(tAdWrapper);
                }
            }
        } catch (Exception e) {
            if (AdConfig.DEBUG) e.printStackTrace();
            EventManager.logExceptionEvent(e, false, 0);
        } finally {
            getAdSupplier().releaseAdFetchLock(false);
        }
    }

    /**
     * Casts the inherited supplier to reach the Tnk-specific request queue, network type and lock
     * methods.
     */
    public TnkAdSupplier getAdSupplier() {
        return (TnkAdSupplier)mAdSupplier;
    }

}
