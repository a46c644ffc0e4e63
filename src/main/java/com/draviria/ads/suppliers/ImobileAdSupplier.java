/*
 * Shows a banner from the imobile AdView library inside the host's banner view. The three numeric
 * ids it needs are read from stored preferences, and the view is created only when all three are
 * positive. Loading, refresh and close run as tasks posted to the handler. A refresh stops the
 * current view, keeps it as previousBannerAd and builds a fresh one, and displayAd later hides and
 * detaches that older view. A static flag marks a dummy banner, started for the integration check,
 * that must stay hidden. Caching and preloading are not supported.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Eligibility;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;

import java.util.Set;

import jp.co.imobile.android.AdView;

public class ImobileAdSupplier extends BaseAdSupplier {

    /**
     * The view replaced by the last refresh. It stays attached until displayAd,
     * removeBannerFromView or onAdClosed takes it off.
     */
    private AdView previousBannerAd;
    /**
     * These ids stay 0 when parsing in onCreate fails, which makes areAdKeysAvailable false and
     * blocks creation of the view.
     */
    private int publisherIdInt;
    private int mediaIdInt;
    private int spotIdInt;
    /**
     * Static, so every instance shares one dummy flag.
     */
    private static boolean dummyAdActive = false;

    public ImobileAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
        super(activity, adSupplierListener, adNetworkType);
    }

    private AdView bannerAd;

    protected CustomIMobileDelegate getDelegate() {
        return (CustomIMobileDelegate) supplierDelegate;
    }

    /**
     * Ids are parsed in the order media, spot, publisher. The first failure stops the rest. For
     * example, if spotId is "abc", mediaIdInt is set but spotIdInt and publisherIdInt stay 0, so
     * no banner is ever created.
     */
    protected void onCreate() {
        String publisherId = AdPreferences.getString(AdConfig.getAppIdentifierKey(this.adNetworkType.getSupplierName()));
        String mediaId = AdPreferences.getString(AdConfig.getAppSignatureKey(this.adNetworkType.getSupplierName()));
        String spotId = AdPreferences.getString(AdConfig.getAppNetworkKeyAuxKey(this.adNetworkType.getSupplierName()));

        if (AdConfig.DEBUG) {
            Log.d(getTag(), "IMobile publisherId: " + publisherId + " mediaId: " + mediaId + " spotId: " + spotId);
        }

        // The delegate is built before parsing, so it exists even when the ids are bad.
        supplierDelegate = new CustomIMobileDelegate(this, this.activity, this.adSupplierListener);

        try {
            this.mediaIdInt = Integer.parseInt(mediaId);
            this.spotIdInt = Integer.parseInt(spotId);
            this.publisherIdInt = Integer.parseInt(publisherId);
        } catch (Exception e) {
            if (AdConfig.DEBUG) {
                Log.d(getTag(), "Exception ocurred while converting String to Integer");
                e.printStackTrace();
            }
            EventManager.logExceptionEvent(e, false, 0);
        }
    }

    private boolean areAdKeysAvailable() {
        return (this.publisherIdInt > 0 && this.mediaIdInt > 0 && this.spotIdInt > 0);
    }

    /**
     * If the keys are missing, bannerAd stays null here and start() throws. Every caller runs this
     * inside a try/catch that logs the exception.
     */
    private void loadBanner(boolean isFromRefresh) {
        initBannerView();

        if (AdConfig.DEBUG) {
            Log.d(getTag(), "Imobile :: calling adView.start(), before that setting the parent of BannerView as ImobileWindowLayout");
        }
        // The parent is switched before start() so the view begins in the imobile layout.
        this.adSupplierListener.getBannerView().changeParentToImobileLayout();
        bannerAd.start();

        // The refresh path already reported its call as "refreshAd" in refreshAd, so it is not
        // counted twice.
        if (!isFromRefresh) {
            onAdNetworkCall("loadBanner");
        }
    }

    /**
     * Creates the view lazily, attaches it to the banner view if it is not already a child, and
     * shows it unless a dummy ad is active.
     */
    private void initBannerView() {
        if (bannerAd == null) {

            if (!areAdKeysAvailable()) {
                if (AdConfig.DEBUG) {
                    Log.d(getTag(), "Ad Keys not available for Imobile hence not creating bannerAd Object");
                }
                return;
            }

            if (AdConfig.DEBUG) {
                Log.d(getTag(), "Creating Imobile AdView now");
            }

            bannerAd = AdView.create(this.context, this.publisherIdInt, this.mediaIdInt, this.spotIdInt);
            bannerAd.setOnRequestListener(getDelegate());
        }

        // The parent check keeps the same view from being added twice, for example after
        // removeBannerFromView kept the reference.
        if (bannerAd.getParent() != this.adSupplierListener.getBannerView()) {
            this.adSupplierListener.getBannerView().addViewCustomImobile(bannerAd);
        }

        // A dummy banner from the integration check is left at its current visibility so it is
        // never shown.
        if (!isDummyAdActive()) {
            bannerAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean areNetworkKeysPresent() {
        return areAdKeysAvailable();
    }

    public boolean isAdViewAvailable() {
        return this.bannerAd != null;
    }

    @Override
    public void onPause() {
        if (this.bannerAd != null) {
            this.bannerAd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        if (this.bannerAd != null) {
            this.bannerAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        //do nothing
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public boolean isBannerAd(AdView adView) {
        // Returns false when no view exists yet, instead of calling equals on null.
        return bannerAd != null ? bannerAd.equals(adView) : false;
    }

    @Override
    protected void sendCacheRequest(String placement, boolean setAdState) {
        //no cache mode in imobile
    }

    /**
     * Detaches both views, stops them, and clears both references, so the next load creates a
     * brand-new AdView.
     */
    @Override
    public void onAdClosed(AdWrapper adWrapper) {
        if(adWrapper.isBannerAd()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bannerAd != null && bannerAd.getParent() == adSupplierListener.getBannerView()) {
                            adSupplierListener.getBannerView().removeView(bannerAd);
                        }
                        if (previousBannerAd != null && previousBannerAd.getParent() == adSupplierListener.getBannerView()) {
                            adSupplierListener.getBannerView().removeView(previousBannerAd);
                        }
                        closeBannerAd();
                        bannerAd = null;
                        previousBannerAd = null;
                    }catch (Exception e){
                        if(AdConfig.DEBUG){
                            e.printStackTrace();
                        }
                        EventManager.logExceptionEvent(e,false,0);
                    }
                }
            });
        }
    }

    /**
     * The new banner is already visible from loadBanner, so displaying only reports eligibility
     * and drops the view kept from the last refresh.
     */
    @Override
    protected void displayAd(String placement, BaseSupplierDelegate.CachingMode cachingMode) {
        this.adSupplierListener.updateEligibility(this.getAdNetworkType(), 5);
            hidePreviousBanner();
    }

    private void hidePreviousBanner() {
        if (previousBannerAd != null) {
            previousBannerAd.setVisibility(View.GONE);
            if (previousBannerAd.getParent() == adSupplierListener.getBannerView()) {
                adSupplierListener.getBannerView().removeView(previousBannerAd);
            }
            previousBannerAd = null;
        }
    }

    @Override
    public void setIsCaching(boolean isCaching) {
        //ignore
    }

    @Override
    protected boolean canPreload(boolean isStateInit) {
        return false;
    }

    @Override
    public boolean isNativeAdNetwork() {
        return false;
    }

    /**
     * A non-empty set from the eligibility check starts a hidden dummy banner. The flag is set
     * before initBannerView so the view is not made visible. bannerAd is checked because
     * initBannerView skips creation when the keys are missing.
     */
    @Override
    public void requestIntegrationStatus() {
        Set eligibilityCheckNeededSet = Eligibility.checkForEligibility(this.adNetworkType.getSupplierName());
        if (eligibilityCheckNeededSet.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setDummyAdStatus(true);
                        adSupplierListener.getBannerView().resetContainer(null, false);
                        initBannerView();
                        if (bannerAd != null) {
                            if (AdConfig.DEBUG) {
                                Log.d(getTag(), "Imobile :: Requesting Integration Status. Calling adView.start() for Dummy Banner Ad, " +
                                        "before that setting the parent of BannerView as ImobileWindowLayout");
                            }
                            adSupplierListener.getBannerView().changeParentToImobileLayout();
                            bannerAd.start();
                        }
                    } catch (Exception e) {
                        if (AdConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        EventManager.logExceptionEvent(e, false, 0);
                    }
                }
            });
        }
    }

    public static boolean isDummyAdActive(){
        return dummyAdActive;
    }

    public static void setDummyAdStatus(boolean status){
        dummyAdActive = status;
    }

    /**
     * Discards the dummy view so a later load builds a fresh one. The dummy flag is left as is
     * until loadAd clears it.
     */
    public void dummyAdCallbackhandling() {
        adSupplierListener.getBannerView().removeView(bannerAd);
        closeBannerAd();
        bannerAd = null;
    }

    @Override
    public boolean isAdCached(String placement) {
        return false;
    }

    /**
     * Only stops and hides the views. Detaching them and clearing the references is left to the
     * caller.
     */
    public void closeBannerAd() {
        if (bannerAd != null) {
            bannerAd.stop();
            bannerAd.setVisibility(View.GONE);
        }
        if (previousBannerAd != null) {
            previousBannerAd.stop();
            previousBannerAd.setVisibility(View.GONE);
        }
    }

    public void closeSquareAd() {
        //do nothing
    }

    /**
     * Without a view there is nothing to refresh, so a load failure is reported at once and
     * nothing is posted.
     */
    @Override
    public void refreshAd(AdWrapper adWrapper) {
        if(bannerAd == null){
            if(this.adSupplierListener != null){
                this.adSupplierListener.onAdLoadFailed(adWrapper);
            }
            return;
        }
        this.adSupplierListener.logNetworkRequested(adWrapper);
        onAdNetworkCall("refreshAd");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AdConfig.DEBUG) {
                        Log.d(getTag(), "Refreshing Imobile Banner Ad by calling stop and start");
                    }
                    resetBannerAd();
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    /**
     * Trace: with view A shown, A is stopped and kept as previousBannerAd while still attached,
     * and a new view B is created, attached and started. A is removed later by displayAd.
     */
    private void resetBannerAd() {
        this.previousBannerAd = bannerAd;
        if (previousBannerAd != null) {
            previousBannerAd.stop();
        }
        bannerAd = null;
        loadBanner(true);
    }

    /**
     * Clears the dummy flag first so the real banner can become visible. Wrappers that are not
     * banners cause no work.
     */
    @Override
    protected void loadAd(final AdWrapper adWrapper) {
        setDummyAdStatus(false);
        final boolean isBanner = adWrapper.isBannerAd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isBanner) {
                        loadBanner(false);
                    }
                } catch (Exception e) {
                    if (AdConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    EventManager.logExceptionEvent(e, false, 0);
                }
            }
        });
    }

    /**
     * Keeps the bannerAd reference, so the next initBannerView re-attaches the same view rather
     * than creating one.
     */
    protected void removeBannerFromView() {
        if (bannerAd != null && bannerAd.getParent() == adSupplierListener.getBannerView()) {
            adSupplierListener.getBannerView().removeView(bannerAd);
        }
        hidePreviousBanner();
    }
}
