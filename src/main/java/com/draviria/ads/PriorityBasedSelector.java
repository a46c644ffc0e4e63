/*
 * Chooses which ad supplier serves an ad by walking a per-location list of network types sorted by
 * a numeric order read from preferences. getOrderedSuppliers builds and caches that list the first
 * time a location is asked for, leaving out disabled suppliers. getAdSupplier walks the list and
 * returns the first supplier that exists for the location, has not already failed for the request,
 * and can serve it.
 */
package com.draviria.ads;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityBasedSelector extends BaseSelector {

    /**
     * Cache of sorted network types keyed by location category. An entry is rebuilt only while it
     * is empty, so a location whose suppliers are all excluded is rebuilt on every call.
     */
    private Map<String, List<AdNetworkType>> orderedSuppliers = new HashMap<String, List<AdNetworkType>>();

    public PriorityBasedSelector(Map<AdNetworkType, BaseAdSupplier> adSupplierList,
            AdNetworkSupplier networkSupplier) {
        super(adSupplierList, networkSupplier);
    }

    @Override
    public BaseAdSupplier getAdSupplier(AdWrapper adWrapper) {
        BaseAdSupplier supplier;
        // Order comes from the cached list, but the supplier instance is looked up fresh in the
        // location's map on each pass.
        for (AdNetworkType nType : getOrderedSuppliers(adWrapper.getLocationCategory())) {
            //TODO: IMP add logic to move down due to errors
            supplier = this.networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()).get(nType);
            if (supplier == null) {
                continue;
            }
            try {
                // If all the instances of this supplier already tried.
                if (adWrapper.getFailedNetworkList().contains(supplier)) {
                    continue;
                }
                // In case request is from timer and cached Ad not available for related supplier.
                if (supplier.isRequestFromTimerButCachedAdNotAvailable(adWrapper)) {
                    continue;
                }
            } catch (Exception e) {
                if (AdConfig.DEBUG) {
                    e.printStackTrace();
                }
                continue;
            }
            return supplier;
        }
        // Reached when the list is empty or every candidate was skipped.
        return null;
    }

    List<AdNetworkType> getOrderedSuppliers(String location) {
        if (this.orderedSuppliers.get(location) == null) {
            this.orderedSuppliers.put(location, new ArrayList<AdNetworkType>());
        }
        final List<AdNetworkType> orderedSuppliersForLocation = this.orderedSuppliers.get(location);
        if (orderedSuppliersForLocation.isEmpty()) {
            Comparator<AdNetworkType> comparator = new Comparator<AdNetworkType>() {
                @Override
                public int compare(AdNetworkType c1, AdNetworkType c2) {
                    return getOrder(c1, location) - getOrder(c2, location);
                }
            };
            // Only types present in the location's supplier map are candidates. The direct-deal
            // type also needs the compete-in-mediation switch, which defaults to on.
            for (AdNetworkType adNetwork : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                if(AdNetworkType.isKiwiDirectDealAd(adNetwork.getSupplierName())
                        && !AdPreferences.getBoolean("kdd_compete_in_mediation_switch", true)) {
                    continue;
                }
                String adSupplierId = AppAdSupplier.getSupplierId(adNetwork.getSupplierName(), location);
                if (!AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))) {
                    orderedSuppliersForLocation.add(adNetwork);
                }
            }
            // Sorts ascending by order value, so types stored with orders "3" and "1" end up with
            // the "1" type first.
            Collections.sort(orderedSuppliersForLocation, comparator);
        }

        return orderedSuppliersForLocation;
    }

    protected int getOrder(AdNetworkType nType, String location) {
        String adSupplierId = AppAdSupplier.getSupplierId(nType.getSupplierName(), location);
        // The order is stored as a string, so a missing or non-numeric value makes parseInt throw
        // while sorting.
        return Integer.parseInt(AdPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
    }

}
