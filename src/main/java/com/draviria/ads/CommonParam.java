/*
 * Holds one common parameter received from the server, and update writes it into the preference
 * cache. Names containing "_global_check" are handled as a supplier switch instead of being stored
 * as a value.
 */
package com.draviria.ads;

import android.util.Log;

public class CommonParam {
	
	public int id;
	public String paramName, paramValue;
	public int version;
	
	public void update()
	{
		if(AdConfig.DEBUG) {
			Log.d("CommonParam", "CommonParam: update common param from server - " + paramName + ", value: " + paramValue);
		}
		// Matches anywhere in the name, and replace strips every occurrence, so "xyz_global_check"
		// gives supplier "xyz".
		if(paramName.contains("_global_check")) {
			String supplierName = paramName.replace("_global_check", "");
			// Any value other than "false" (ignoring case) for a global check caches nothing at
			// all.
			if(paramValue.equalsIgnoreCase("false")) {
				String locationListString = AdPreferences.getString("location_list");
				if(locationListString != null) {
					// Locations are stored as one '#'-separated string, and each one gets its own
					// disable flag.
					String[] locationList = locationListString.split("#") ;
					for(String location: locationList) {
						if(AdConfig.DEBUG) {
							Log.d("CommonParam", "CommonParam: Disabling for location - " + location + ", supplier: " + supplierName);
						}
						String adPropertyStr = getSupplierIdForLocationFromCache(supplierName, location);
						//mark the supplier as disabled for this location
						AdPreferences.getInstance().cache(AdConfig.getAdDisableKey(adPropertyStr),true); 
					}
				}
			}
		}else{
			AdPreferences.getInstance().cache(AdConfig.getCommonParamKey(paramName),paramValue); 
		}
	}
	
	/**
	 * Joins the cached supplier id and the cached trigger id for the location with '#', e.g. "12"
	 * and "7" give "12#7".
	 */
	public static String getSupplierIdForLocationFromCache(String supplierName,String location) {
		return AdPreferences.getInstance().getStringFromCache(AdConfig.getSupplierIdKey(supplierName))+"#"+AdPreferences.getInstance().getStringFromCache(AdConfig.getTriggerIdKey(location));
	}
}
