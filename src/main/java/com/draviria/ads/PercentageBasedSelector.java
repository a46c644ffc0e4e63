/*
 * Picks an ad supplier for a location at random, weighted by allocation percentages read from
 * preferences. getAdAllocationMap fills the per-location weights when they are empty, giving
 * disabled suppliers zero weight and spreading their share over the rest. getAdSupplier copies
 * those weights, treats the request's failed networks the same way, turns the weights into running
 * totals and draws a number below the total. adShownAllocationMap holds the weights for each
 * location until resetMaps clears it.
 */
package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PercentageBasedSelector extends BaseSelector
{	
	private Map<String, Map<AdNetworkType,Integer>> adShownAllocationMap;
	
	public PercentageBasedSelector(Map<AdNetworkType, BaseAdSupplier> supplierMap, AdNetworkSupplier adNetSupplier)
	{
		super(supplierMap, adNetSupplier);
		adShownAllocationMap = new HashMap<String, Map<AdNetworkType,Integer>>();
	}

	private Map<AdNetworkType,Integer> getAdAllocationMap(String location)
	{
		Map<AdNetworkType,Integer> adAllocationMapForLocation = networkSupplier.getMapForLocation(location, adShownAllocationMap);
		// Weights are loaded only while the location's map is empty; after that the stored values
		// are reused.
		if(adAllocationMapForLocation.isEmpty())
		{
			if(AdConfig.DEBUG){
				Log.d(tag, "GETADSUPPLIERLIST: calling in getAdAllocaionMap of Aggregator");
			}

			List<AdNetworkType> adNetworkTypeList=new ArrayList<AdNetworkType>(networkSupplier.getAdSupplierListForLocation(location).keySet());
			for (AdNetworkType adnet : adNetworkTypeList) 
			{
				try 
				{
					String adSupplierId = AppAdSupplier.getSupplierId(adnet.getSupplierName(), location);
					// A missing or non-numeric allocation throws and is caught below, so that
					// network gets no entry and can never be chosen.
					adAllocationMapForLocation.put(adnet,Integer.parseInt(AdPreferences.getString(AdConfig.getAdAllocationKey(adSupplierId))));
				} 
				catch (Exception e) 
				{
					if(AdConfig.DEBUG)
						Log.e(tag, "crash for adnetwork " + adnet.getSupplierName());	
				}
			}

			List<BaseAdSupplier> exclusionList=new ArrayList<BaseAdSupplier>();
			Map<AdNetworkType, BaseAdSupplier> allSuppliers=networkSupplier.getAdSupplierListForLocation(location);
			Iterator<AdNetworkType> iterator = networkSupplier.getAdSupplierListForLocation(location).keySet().iterator();
			for (AdNetworkType adnet = null; iterator.hasNext();)
			{
				adnet = iterator.next();	
				try 
				{
					String adSupplierId = AppAdSupplier.getSupplierId(adnet.getSupplierName(), location);
					// Direct deal ads are excluded only when the mediation switch is off, and the
					// switch defaults to true.
					if (AdPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId)) || (AdNetworkType.isKiwiDirectDealAd(adnet.getSupplierName()) && !AdPreferences.getBoolean("kdd_compete_in_mediation_switch", true)))
						exclusionList.add(allSuppliers.get(adnet));
				} 
				catch (Exception e) 
				{
					Log.e(tag, "crash for adnetwork " + adnet);	
				}
				
			}
			redistributeSupplierWeight(allSuppliers,adAllocationMapForLocation, exclusionList);
		}
		return adAllocationMapForLocation;
	}
	
	
	@Override
	public BaseAdSupplier getAdSupplier(final AdWrapper adWrapper) 
	{
		// Copied so that excluding failed networks and building the running totals do not change
		// the stored weights.
		Map<AdNetworkType,Integer> adShownAllocationMapForThisRequest = new HashMap<AdNetworkType, Integer>(getAdAllocationMap(adWrapper.getLocationCategory()));
		redistributeSupplierWeight(networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()), adShownAllocationMapForThisRequest, adWrapper.getFailedNetworkList());
		int cumulativeWeight = assignCumulativeWeight(adWrapper,adShownAllocationMapForThisRequest);

		if (cumulativeWeight > 0)
		{
			int randWeight = random.nextInt(cumulativeWeight);
			// Both loops walk the same unmodified key set in the same order, so each value is the
			// upper bound of that network's slot. For example, weights 50 and 50 give bounds 50
			// and 100, and a draw of 70 picks the second network.
			for (AdNetworkType cAdNetwork : adShownAllocationMapForThisRequest.keySet())
			{
				if (randWeight < adShownAllocationMapForThisRequest.get(cAdNetwork))
				{
					BaseAdSupplier adSupplier = networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()).get(cAdNetwork);
					if (adSupplier != null && adSupplier.isRequestFromTimerButCachedAdNotAvailable(adWrapper)) 
					{
						// Raising the draw to this slot's bound moves the choice to the next
						// network with a nonzero weight, because later networks with zero weight
						// share the same bound.
						randWeight = adShownAllocationMapForThisRequest.get(cAdNetwork);
						continue;
					}
					return adSupplier;
				}
			}
		}
		// Reached when every weight is zero or when no remaining slot can serve the request.
		return null;
	}

	private int assignCumulativeWeight(final AdWrapper adWrapper, Map<AdNetworkType, Integer> adShownAllocationMapForThisRequest) 
	{
		int cumulativeWeight=0;
		for (AdNetworkType cAdNetwork : adShownAllocationMapForThisRequest.keySet()) 
		{
			cumulativeWeight += adShownAllocationMapForThisRequest.get(cAdNetwork);
			adShownAllocationMapForThisRequest.put(cAdNetwork, cumulativeWeight);
		}
		
		return cumulativeWeight;
	}

	private void redistributeSupplierWeight(Map<AdNetworkType, BaseAdSupplier> allSuppliers,Map<AdNetworkType, Integer> suppliersMap, List<BaseAdSupplier> exclusionList)
	{
		float cumulativeWeight = 0; 
		float failedSupplierWeight=0;
		
		for (AdNetworkType cAdNetwork : suppliersMap.keySet()) 
		{
			cumulativeWeight += suppliersMap.get(cAdNetwork);
			if(exclusionList.contains(allSuppliers.get(cAdNetwork)))
			{
				failedSupplierWeight += suppliersMap.get(cAdNetwork);
			}
		}
		float fractionToIncrementWeight = -1;
		// With non-negative weights, this fails only when the excluded networks hold all the
		// weight. In that case every entry ends at zero, so the -1 never scales a positive weight.
		if(cumulativeWeight > failedSupplierWeight)
			fractionToIncrementWeight = failedSupplierWeight / (cumulativeWeight - failedSupplierWeight);
		
		for (AdNetworkType iadNetwork : suppliersMap.keySet()) 
		{
			// For example, A=50, B=30 and C=20 with C excluded give a fraction of 20/80 = 0.25. A
			// becomes 62 and B becomes 37 after truncation to int, and C becomes 0, so the total
			// can end slightly under 100.
			float multiplier = exclusionList.contains(allSuppliers.get(iadNetwork))?0:1+fractionToIncrementWeight;
			suppliersMap.put(iadNetwork, (int)(suppliersMap.get(iadNetwork)*multiplier));
		}
	}

	
	public void resetMaps()
	{
		// Clears the stored weights for every location.
		adShownAllocationMap.clear();
	}
}
