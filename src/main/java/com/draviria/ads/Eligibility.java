package com.draviria.ads;

import com.draviria.ads.backend.Utilities;
import com.draviria.ads.suppliers.AdType;
import com.draviria.ads.suppliers.EligibleField;

import java.util.HashSet;
import java.util.Set;

public class Eligibility {
		
	/**
	 * This will check for eligibility based on this network.
	 * If we arre checking eligibilty means we need to read each eligibility field of AdType and check for 5.
	 * When the network keys have been changed at the server, the check is needed for that AdType
	 * even if our local saved value is 5.
	 * 
	 * @param networkName
	 */
	public static Set<AdType> checkForEligibility(String networkName) 
	{
		Integer eligible = AdPreferences.getIntWithExceptionHandling(AdConfig.getAdEligibleKey(networkName));
		
		Set<AdType> eligibilityCheckNeededSet = new HashSet<AdType>();
		
		if(doesAdSourceHaveMutipleEligibleFields(eligible))
		{
			for (AdType adType : AdType.values()) 
			{
				if(isEligibleKeyIndicatorPresent(adType, eligible) && isCheckRequired(eligible, adType))
				{
					eligibilityCheckNeededSet.add(adType);
				}
			}
		}
		else
		{
			if(isCheckRequired(eligible, AdType.INTERSTITIAL))
				eligibilityCheckNeededSet.add(AdType.INTERSTITIAL);
		}
		return eligibilityCheckNeededSet;
	}
	
	/**
	 * This will be only true where multiple eligible fields are there.
	 * 
	 * @param eligible
	 */
	private static boolean doesAdSourceHaveMutipleEligibleFields(Integer eligible)
	{
		return (isEligibleKeyIndicatorPresent(AdType.BANNER,eligible) || isEligibleKeyIndicatorPresent(AdType.SQUARE,eligible));
	}
	
	private static boolean isEligibleKeyIndicatorPresent(AdType adType, Integer eligible)
	{
		return getEligibleKeyIndicatorValue(adType,eligible) != 0;
	}
	
	private static int getEligibleKeyIndicatorValue(AdType adType, Integer eligible) 
	{
		return Utilities.getNthDigit(eligible, 10, adType.getValue());
	}
	
	private static boolean areNetworkKeysChangedAtServer(Integer eligible, AdType adType)
	{
		return (getEligibleKeyIndicatorValue(adType, eligible) == 2);
	}
	
	private static boolean isCheckRequired(Integer eligible,AdType adType)
	{
		int eligibleField = EligibleField.valueOf(adType.name()).getValue();
		Integer eligibleStatus = Utilities.getNthDigit(eligible, 10,eligibleField);
		return eligibleStatus != null && (eligibleStatus != 5 || areNetworkKeysChangedAtServer(eligible,adType));
	}
	
	/**
	 * We want to replace the new eligibility status of adType in eligible field of that adnetwork
	 * in our local preference only when we are overriding the existing one. and checking for different
	 * conditions like which field is having present status.
	 * 
	 * @param networkName
	 * @param eligibleStatus
	 * @param adType
	 */
	public static boolean checkForEligibilityBeforeUpdate(String networkName,int eligibleStatus,AdType adType)
	{
		Integer oldEligible = AdPreferences.getIntWithExceptionHandling(AdConfig.getAdEligibleKey(networkName));
		
		int eligibleField = EligibleField.valueOf(adType.name()).getValue();
		
		Integer oldEligibleStatus = Utilities.getNthDigit(oldEligible, 10,eligibleField);
		
		return (!isExistingStatusReadyOrServingAds(oldEligibleStatus) && eligibleStatus != oldEligibleStatus ||
				isMovingFromReadyToServingAds(oldEligibleStatus,eligibleStatus) 
				|| areNetworkKeysChangedAtServer(oldEligible, adType));
	}
	
	private static boolean isExistingStatusReadyOrServingAds(Integer oldEligible) {
		return oldEligible != null && (oldEligible == 5 || oldEligible == 4);
	}
	
	private static boolean isMovingFromReadyToServingAds(int oldEligible,int eligible) {
		return oldEligible == 4 && eligible == 5;
	}
	
	/**
	 * Writes the new eligibility status of adType into the saved eligible value of the network.
	 * 
	 * @param netType
	 * @param eligibleStatus
	 * @param adType
	 */
	public static int constructFinalEligible(AdNetworkType netType,int eligibleStatus,AdType adType)
	{
		Integer oldEligible = AdPreferences.getIntWithExceptionHandling(AdConfig.getAdEligibleKey(netType.getSupplierName()));
		
		int eligibleField = EligibleField.valueOf(adType.name()).getValue();
		
		int newEligible = Utilities.replaceNthDigit(oldEligible, eligibleField, eligibleStatus);
		
		if (areNetworkKeysChangedAtServer(newEligible, adType))
		{
			//set the key indicator digit back to 1 so the changed keys are not checked again
			newEligible = Utilities.replaceNthDigit(newEligible, adType.getValue(), 1);
		}
		
		return newEligible;
	}
	
}
