/*
 * Reuses AdlooperAdSupplier's behaviour with its own config keys for campaigns, refresh time and
 * ad count, and a fixed refresh period. Its integration check only reports eligibility and shows
 * no dummy ad.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.Eligibility;
import com.draviria.ads.IAdSupplierListener;

import java.util.Set;

public class KiwiAdSupplier extends AdlooperAdSupplier {

    public KiwiAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdNetworkType adNetworkType) {
        super(activity, adSupplierListener, adNetworkType);
    }

    protected String getCampaignsKey(){
        return AdConfig.kiwiDirectAdCampaignsKey();
    }

    protected String getRefreshTimeKey(String tag) {
        return AdConfig.kiwiDirectRefreshTimeKey(tag);
    }

    protected String getAdCountKey(String tag) {
        return AdConfig.kiwiDirectAdCountKey(tag);
    }

    /**
     * This period is a constant, unlike the refresh time, which is looked up per tag through
     * getRefreshTimeKey.
     */
    @Override
    protected long getRefreshPeriod() {
        return 1400L;
    }

    /**
     * When the eligibility check returns a non-empty set, eligibility value 4 is passed to the
     * listener and nothing is loaded.
     */
    @Override
    public void requestIntegrationStatus() {
        Set eligibilityCheckNeededSet = Eligibility.checkForEligibility(this.adNetworkType.getSupplierName());
        if (eligibilityCheckNeededSet.size() > 0) {
            this.adSupplierListener.updateEligibility(this.getAdNetworkType(), 4);
        }
    }
}
