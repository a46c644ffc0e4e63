/*
 * Tracks, for each location category, two per-network numbers. The first says whether the network
 * is still allowed: 1 for allowed, 0 for disabled or limit reached. The second is how many fetch
 * retries it has left. A location's entries are filled lazily from stored preferences for the
 * "adlooper" network and for each network in that location's supplier list. They are refilled when
 * the map is empty or a refresh is requested. After a fetch, the update methods zero a network's
 * allowance on limit errors or decrement its retries, and shouldGetNextAdSupplier reads both
 * numbers to decide whether to move to another supplier.
 */
package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.HashMap;
import java.util.Map;

public class AdNetworkValidator {

	private static final String TAG = AdNetworkValidator.class.getName();
	protected AdNetworkSupplier networkSupplier;
	/**
	 * Outer key is the location category; the value per network is 1 when its disable flag is
	 * false and 0 otherwise, or 0 once a limit error was recorded.
	 */
	protected Map<String, Map<AdNetworkType, Integer>> adLimitExceedMap;
	/**
	 * Same keying; the value is the stored retry count, or 0 when the network is disabled.
	 */
	protected Map<String,Map<AdNetworkType, Integer>> adFetchRetryMap;
	
	public AdNetworkValidator(Map<AdNetworkType, BaseAdSupplier> adSupplierList,AdNetworkSupplier networkSupplier) {
		
		this.networkSupplier=networkSupplier;
		this.adLimitExceedMap = new HashMap<String,Map<AdNetworkType, Integer>>();
		this.adFetchRetryMap = new HashMap<String,Map<AdNetworkType, Integer>>();
	}
	
	public Map<AdNetworkType, Integer> getAdLimitExceedMap(boolean shouldUpdate,String location){
		
		Map <AdNetworkType, Integer> adLimitExceedMapForLocation=this.networkSupplier.getMapForLocation(location,adLimitExceedMap);
		// Refilling uses put, so existing entries are overwritten, but networks no longer listed
		// for the location keep their old values.
		if(adLimitExceedMapForLocation.isEmpty() || shouldUpdate) {
			if (AdConfig.DEBUG) {                       
				Log.d(TAG,"GETADSUPPLIERLIST: calling in getAdLimitExceedMap of Aggregator"); 
			}
			this.addNetworkToLimitExceedmap(this.networkSupplier.getNetworkByName("adlooper"),location);
			for (AdNetworkType adnet : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
			 this.addNetworkToLimitExceedmap(adnet,location);
		   }
		}
		return adLimitExceedMapForLocation;
	}
	
	private void addNetworkToLimitExceedmap(AdNetworkType adnet,String location){
		try {
			String adSupplierId=AppAdSupplier.getSupplierId(adnet.getSupplierName(),location);
            Map<AdNetworkType,Integer> adLimitExceedMapForLocation=this.networkSupplier.getMapForLocation(location,adLimitExceedMap);
			// Any exception while building the key or reading preferences is logged, and that
			// network gets no entry.
			adLimitExceedMapForLocation.put(adnet, AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))==false?1:0);
		}
		catch (Exception e) {
			Log.e(TAG,"crash for adnetwork "+adnet);
		}
	}
	
	public Map<AdNetworkType, Integer> getAdFetchRetryMap(boolean shouldUpdate,String location) {
		
		Map <AdNetworkType, Integer> adFetchRetryMapForLocation=this.networkSupplier.getMapForLocation(location,adFetchRetryMap);
		if(adFetchRetryMapForLocation.isEmpty() || shouldUpdate) {
			if (AdConfig.DEBUG) {                       
				Log.d(TAG,"GETADSUPPLIERLIST: calling in getAdFetchRetryMap of Aggregator"); 
			}
			this.addNetworkToRetrymap(this.networkSupplier.getNetworkByName("adlooper"),location);
				for (AdNetworkType adnet : this.networkSupplier.getAdSupplierListForLocation(location).keySet()) {
					this.addNetworkToRetrymap(adnet,location);
				}	
		}
		return adFetchRetryMapForLocation;
	}
	
	private void addNetworkToRetrymap(AdNetworkType adnet,String location){
		try {
			String adSupplierId=AppAdSupplier.getSupplierId(adnet.getSupplierName(),location);
			Map<AdNetworkType , Integer> adFetchRetryMapForLocation=this.networkSupplier.getMapForLocation(location,adFetchRetryMap);
			// The retry preference is parsed as an int, e.g. "3" gives 3; a non-numeric value
			// throws, is caught, and leaves that network without an entry.
			adFetchRetryMapForLocation.put(adnet, AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))==false?Integer.parseInt(AdPreferences.getString(AdConfig.getFetchRetryKey(adnet.getSupplierName()))):0);
		} catch (Exception e) {
			if (AdConfig.DEBUG) {                       
				e.printStackTrace();
			}
		} 	
	}
	
	/**
	 * Returns true when the supplier's network has no entry or a value of 0 or less after
	 * recording this failure. A missing failure reason counts as AD_SUPPLIER_FETCH_FAILED.
	 */
	public boolean updateAdLimitExceed(AdWrapper adWrapper) {
		
		boolean isLimitExceeded = false;
		
		//update adLimitExceedMap
		String error;
		if (adWrapper.getFailureReason() == null) error = ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString();
		else error = adWrapper.getFailureReason();
		
		AdNetworkType adnet = null;
		try{adnet = adWrapper.getAdSupplier().getAdNetworkType();}
		catch(Exception e){};
		
		// Only the three limit-type errors zero the network's entry; any other error leaves it
		// unchanged.
		if (adnet != null && (AdValidator.getLimitExceedError(adnet).equals(error) || 
			AdValidator.getLifetimeLimitExceedError(adnet).equals(error) || 
		    AdValidator.getAllAdInstalledErrorType(adnet).equals(error))) 
			this.getAdLimitExceedMap(false,adWrapper.getLocationCategory()).put(adnet, 0);
		
		//find if next ad is possible or not
		Integer adLimit = this.getAdLimitExceedMap(false,adWrapper.getLocationCategory()).get(adnet);
		// For example, an entry of 1 returns false, while 0 or no entry returns true.
		if (adLimit == null || adLimit<=0)
			isLimitExceeded = true;
		
		return isLimitExceeded;
		
	}

	
	/**
	 * Checks networks in getAdNetworkList order, skipping those without a supplier for the
	 * location. Each check's result wrapper feeds the next, and the loop stops at the first
	 * NO_ERROR. A check that throws just moves on to the next network.
	 */
	public boolean checkValidSupplier(AdWrapper tAdWrapper) {
		boolean isSupplierFound = false;
		// A fresh wrapper holding only the location is validated, so the caller's wrapper is not
		// modified by the checks.
		AdWrapper adWrapper = new AdWrapper(tAdWrapper.getLocationCategory());
		Map<AdNetworkType, BaseAdSupplier> adSupplierListForLocation=this.networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory());
		for (AdNetworkType nType : this.networkSupplier.getAdNetworkList()) {
			BaseAdSupplier adSupplier = adSupplierListForLocation.get(nType);
			if(adSupplier == null){
				continue;
			}
			try {
				adWrapper = adSupplier.checkAdValidity(adSupplier.getAdNetworkType(),adWrapper);
				if (adWrapper.getFailureReason().equals(ShowAdErrorType.NO_ERROR.toString())){
					isSupplierFound=true;
					break;
				}
			} catch (Exception e) {
				if (AdConfig.DEBUG) {                       
					e.printStackTrace();
				}
				continue;
			}
		}           
		return isSupplierFound;
	}
	
	/**
	 * Clears every location, but refills only the retry map for this location; the limit map
	 * refills on its next read because it is then empty.
	 */
	public void resetMaps(AdWrapper adWrapper) {
		this.adFetchRetryMap.clear();
		this.adLimitExceedMap.clear();
		this.getAdFetchRetryMap(true,adWrapper.getLocationCategory());
	}

	
	public void updateAdFetchRetry(AdWrapper adWrapper) {
		
		//update fetch Retry for current ad supplier
		int fetchRetryValue = this.getAdFetchRetryMap(false,adWrapper.getLocationCategory()).get(adWrapper.getAdSupplier().getAdNetworkType());
		fetchRetryValue--;
		this.getAdFetchRetryMap(false,adWrapper.getLocationCategory()).put(adWrapper.getAdSupplier().getAdNetworkType(), fetchRetryValue);
		// For example, with a stored retry count of 3 and an entry of 3, the entry becomes 2 and
		// fetchretry is set to 3 - 2 = 1, the attempts used so far.
		adWrapper.setFetchretry(Integer.parseInt(AdPreferences.getString(AdConfig.getFetchRetryKey(adWrapper.getAdSupplier().getAdNetworkType().getSupplierName())))-fetchRetryValue);	
	}
	
	
	public boolean shouldGetNextAdSupplier(AdWrapper adWrapper){
		BaseAdSupplier adSupplier=adWrapper.getAdSupplier();
		
		// The null check comes first so the later calls on the supplier are not reached when there
		// is none; any one condition sends the caller to the next supplier.
		if (adSupplier==null || 
			this.getAdFetchRetryMap(false,adWrapper.getLocationCategory()).get(adSupplier.getAdNetworkType())<=0 ||
			adWrapper.getFailedNetworkList().contains(adWrapper.getAdSupplier()) ||
			this.getAdLimitExceedMap(false,adWrapper.getLocationCategory()).get(adWrapper.getAdSupplier().getAdNetworkType())<=0){
			return true;
		}
		return false;
	}



	
}
