package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityAlgoBasedSelector extends BaseSelector {

    private int optimizatioPercentage = 0;
    private int pollingPercentage = 0;
    private int kddPercentage = 0;
    private Map<String, List<AdNetworkType>> orderedSuppliers = new HashMap<String, List<AdNetworkType>>();
    private Map<String, Long> lastUpdatetimePerLocationStateComboMap = new HashMap<String, Long>();

    public PriorityAlgoBasedSelector(Map<AdNetworkType, BaseAdSupplier> adSupplierList,
            AdNetworkSupplier networkSupplier) {
        super(adSupplierList, networkSupplier);
    }

    @Override
    public BaseAdSupplier getAdSupplier(AdWrapper adWrapper) {

        if (AdConfig.DEBUG) {
            Log.i(tag, "Deciding AdSupplier to serve the ad request, the priorities for respective Ad Networks for location: "
                    + adWrapper.getLocationCategory() + " are - ");
            for (AdNetworkType adNetwork : AdNetworkType.getAdNetworks()) {
                String adSupplierId = AppAdSupplier.getSupplierId(adNetwork.getSupplierName(), adWrapper.getLocationCategory());
                int orderValue = Integer.parseInt(AdPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
                boolean enabled = !AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId));
                Log.i(tag, adNetwork.getSupplierName().toUpperCase() + ": Raw Order = " + orderValue + " Enabled = " + enabled);
            }
        }

        if (optimizatioPercentage + pollingPercentage + kddPercentage != 100) {
            optimizatioPercentage = AdPreferences.getOptimizationPercentage();
            pollingPercentage = AdPreferences.getPollingPercentage();
            kddPercentage = AdPreferences.getKDDPercentage();

            if (optimizatioPercentage + pollingPercentage + kddPercentage != 100) {
                redistributePercentages(optimizatioPercentage, pollingPercentage, kddPercentage);
            }
        }

        PriorityAlgoPurpose state = PriorityAlgoPurpose.STATUS_QUO;
        // This check is to ensure same priority algo state throughout a single ad request
        if (adWrapper.getPriorityAlgoState() == null) {
            int pollPercent = pollingPercentage;
            int kddPercent = kddPercentage;

            String adSupplierId = AppAdSupplier.getSupplierId("kiwi",
                    adWrapper.getLocationCategory());
            // In case the KDD is not in competition, we should ignore the kddPercentage
            // entirely (NOT redistribute) to avoid showing KDD ads
            if (AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))
                    || !AdPreferences.getBoolean("kdd_compete_in_mediation_switch", true)) {
                kddPercent = 0;
            }
            int randomNum = random.nextInt(100);
            if (randomNum < kddPercent) {
                // KDD shows...first state
                int randomNum2 = random.nextInt(100);
                if (randomNum2 < pollPercent) {
                    // poll state
                    state = PriorityAlgoPurpose.KDD_POLLING;
                } else {
                    // optimization state
                    state = PriorityAlgoPurpose.KDD_OPTIMIZATION;
                }
            } else if (randomNum < kddPercent + pollPercent) {
                state = PriorityAlgoPurpose.POLLING;
            } else {
                state = PriorityAlgoPurpose.OPTIMIZATION;
            }
            if (state.equals(PriorityAlgoPurpose.OPTIMIZATION)) {
                adWrapper.setImpressionPurpose("optimization");
            } else if (state.equals(PriorityAlgoPurpose.POLLING)) {
                adWrapper.setImpressionPurpose("polling");
            } else {
                adWrapper.setImpressionPurpose("kdd");
            }
            adWrapper.setPriorityAlgoState(state);
        }

        List<AdNetworkType> list = getOrderedSuppliers(adWrapper.getLocationCategory(),
                state, adWrapper.getPriorityAlgoState());
       
        if (AdConfig.DEBUG) {
            Log.d(tag, "State = " + state + ", and the list of Ordered Suppliers is given below");
            int count = 1;
            for (AdNetworkType adNetwork : list) {
                Log.d(tag, "Ad Network no. " + count + " : " + adNetwork.getSupplierName());
                count++;
            }
        }
        
        BaseAdSupplier supplier;
        for (AdNetworkType nType : list) {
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
        return null;
    }
   
    private String getLocationStateCombo(String location, PriorityAlgoPurpose stateInAdWrapper) {
        if (stateInAdWrapper != null) {
            return location + "#" + stateInAdWrapper.toString();
        } else {
            return location + "#" + PriorityAlgoPurpose.OPTIMIZATION;
        }
    }
   
    List<AdNetworkType> getOrderedSuppliers(String location, final PriorityAlgoPurpose state, 
            final PriorityAlgoPurpose stateInAdWrapper) {
        if (this.orderedSuppliers.get(getLocationStateCombo(location, stateInAdWrapper)) == null) {
            this.orderedSuppliers.put(getLocationStateCombo(location, stateInAdWrapper), 
                    new ArrayList<AdNetworkType>());
        }
        final List<AdNetworkType> orderedSuppliersForLocationStateCombo = this.orderedSuppliers
                .get(getLocationStateCombo(location, stateInAdWrapper));
        if (state.equals(PriorityAlgoPurpose.STATUS_QUO) && !orderedSuppliersForLocationStateCombo.isEmpty()) {
            // If status quo, we can just return stored list for current priorityalgo
            // duration. If the duration has just begun, move forward to sort list
        } else {
            boolean forceUpdateForThisLocation = false;
            // this is the force update of the list as per the priorities
            // every PRIORITY_UPDATE_INTERVAL interval from startup/first time of the 
            // current priority algo duration for this location
            if (this.lastUpdatetimePerLocationStateComboMap
                    .get(getLocationStateCombo(location, stateInAdWrapper)) == null 
                    || this.lastUpdatetimePerLocationStateComboMap
                    .get(getLocationStateCombo(location, stateInAdWrapper)) == 0) {
                forceUpdateForThisLocation = true;
            } else if (this.lastUpdatetimePerLocationStateComboMap
                    .get(getLocationStateCombo(location, stateInAdWrapper)) 
                    + AdConfig.PRIORITY_UPDATE_INTERVAL
                    < System.currentTimeMillis() / 1000) {
                forceUpdateForThisLocation = true;
            }
            if (AdConfig.DEBUG) {
                Log.d(tag, "Listing the Ordered Ad networks for location " + location + " state is " + state 
                    + " and forceUpdateForThisLocation is " + forceUpdateForThisLocation);
                for (AdNetworkType adNetwork : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                    Log.d(tag, "Ad Network : " + adNetwork.getSupplierName() + " Order : " + getOrder(adNetwork, location, state));
                }
            }
            // fill it for the first time
            // Or, if its time to force update this location
            if (orderedSuppliersForLocationStateCombo.isEmpty() || forceUpdateForThisLocation) {
                orderedSuppliersForLocationStateCombo.clear();
                Comparator<AdNetworkType> comparator = new Comparator<AdNetworkType>() {
                    @Override
                    public int compare(AdNetworkType c1, AdNetworkType c2) {
                        return getOrder(c1, location, state) - getOrder(c2, location, state);
                    }
                };
                for (AdNetworkType adNetwork : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                    String adSupplierId = AppAdSupplier.getSupplierId(adNetwork.getSupplierName(), location);
                    // if the ad network is disabled we shouldn't display ad from that network
                    if (AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))) {
                        continue;
                    }
                    // KDD is never kept in the regular priority list; it is placed
                    // at the front separately below when the state is a KDD state
                    if (!AdNetworkType.isKiwiDirectDealAd(adNetwork.getSupplierName())) {
                        orderedSuppliersForLocationStateCombo.add(adNetwork);
                    }
                }
                Collections.sort(orderedSuppliersForLocationStateCombo, comparator);
                this.lastUpdatetimePerLocationStateComboMap.put(getLocationStateCombo(location,
                        stateInAdWrapper), System.currentTimeMillis() / 1000);
            }
            try {
                for (AdNetworkType adNetwork : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                    if (AdNetworkType.isKiwiDirectDealAd(adNetwork.getSupplierName())) {
                        orderedSuppliersForLocationStateCombo.remove(adNetwork);
                        if (state.equals(PriorityAlgoPurpose.KDD_POLLING) || state.equals(PriorityAlgoPurpose.KDD_OPTIMIZATION)) {
                            orderedSuppliersForLocationStateCombo.add(0, adNetwork);
                        }
                    }
                }
            } catch (Exception e) {
                if (AdConfig.DEBUG) {
                    Log.d(tag, "Some exception while generating the ordered suppliers list for placement: " + location);
                }
                e.printStackTrace();
            }

        }
        
        return orderedSuppliersForLocationStateCombo;
    }

    protected int getOrder(AdNetworkType nType, String location, PriorityAlgoPurpose state) {
        String adSupplierId = AppAdSupplier.getSupplierId(nType.getSupplierName(), location);
        int mixedOrderValue = Integer.parseInt(AdPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
        int actualOrder = mixedOrderValue;
       
        // Its a POLLING situation..Ranks are mixed values of Polling and optimization...
        if (mixedOrderValue >= 1000
                && !state.equals(PriorityAlgoPurpose.STATUS_QUO)) {
            // Using polling rank - Looks like this list is supposed to be decided by polling if we are
            // in polling state or kdd_polling, else we shall keep the list as the optimization order state
            if (state.equals(PriorityAlgoPurpose.POLLING) || state.equals(PriorityAlgoPurpose.KDD_POLLING)) {
                // the polling order is the part of the mixed value below 1000
                actualOrder = mixedOrderValue % 1000;
            }
        }
        return actualOrder;
    }
   
    private void redistributePercentages(int optPercent, int pollPercent, int kddPercent) {
        // Set minimum to 0
        if (optPercent < 0) {
            optPercent = 0;
        } else if (pollPercent < 0) {
            pollPercent = 0;
        } else if (kddPercent < 0) {
            kddPercent = 0;
        }

        int sum = optPercent + pollPercent + kddPercent;
        if (sum != 0) {
            float ratio = (float) 100 / (float) sum;
            optPercent = (int) (optPercent * ratio);
            pollPercent = (int) (pollPercent * ratio);
            kddPercent = (int) (kddPercent * ratio);
        }
        int diff = 100 - (optPercent + pollPercent + kddPercent);
        optPercent += diff;
        AdPreferences.setOptimzationPercentage(optPercent);
        optimizatioPercentage = optPercent;
        AdPreferences.setPollingPercentage(pollPercent);
        pollingPercentage = pollPercent;
        AdPreferences.setKDDPercentage(kddPercent);
        kddPercentage = kddPercent;
    }

}
