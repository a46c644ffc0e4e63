package com.draviria.ads;

import android.app.Activity;

import com.draviria.ads.suppliers.AdlooperAdSupplier;
import com.draviria.ads.suppliers.BaseAdSupplier;
import com.draviria.ads.suppliers.ImobileAdSupplier;
import com.draviria.ads.suppliers.KiwiAdSupplier;
import com.draviria.ads.suppliers.MopubAdSupplier;
import com.draviria.ads.suppliers.PlayhavenAdSupplier;
import com.draviria.ads.suppliers.TnkAdSupplier;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds one supplier per ad network and tells which of them the settings list at a location. */
public class AdNetworkSupplier {

	private final Map<AdNetworkType, BaseAdSupplier> adSuppliers =
			new EnumMap<AdNetworkType, BaseAdSupplier>(AdNetworkType.class);

	public AdNetworkSupplier(Activity activity, IAdSupplierListener listener) {
		for (AdNetworkType type : AdNetworkType.getAdNetworks()) {
			adSuppliers.put(type, createSupplier(activity, listener, type));
		}
	}

	private static BaseAdSupplier createSupplier(Activity activity, IAdSupplierListener listener, AdNetworkType type) {
		switch (type) {
			case ADLOOPER:
				return new AdlooperAdSupplier(activity, listener, type);
			case KIWI:
				return new KiwiAdSupplier(activity, listener, type);
			case MOPUB:
				return new MopubAdSupplier(activity, listener, type);
			case TNK:
				return new TnkAdSupplier(activity, listener, type);
			case IMOBILE:
				return new ImobileAdSupplier(activity, listener, type);
			case PLAYHAVEN:
				return new PlayhavenAdSupplier(activity, listener, type);
			default:
				throw new IllegalArgumentException("no supplier for " + type);
		}
	}

	public BaseAdSupplier getAdSupplier(AdNetworkType type) {
		return adSuppliers.get(type);
	}

	/** Every network's supplier, in network order. */
	public Map<AdNetworkType, BaseAdSupplier> getAdSupplierMap() {
		return Collections.unmodifiableMap(adSuppliers);
	}

	/** The suppliers the settings list at a location (those with an order there), in network order. */
	public Map<AdNetworkType, BaseAdSupplier> getAdSupplierListForLocation(String location) {
		Map<AdNetworkType, BaseAdSupplier> suppliers = new LinkedHashMap<AdNetworkType, BaseAdSupplier>();
		for (Map.Entry<AdNetworkType, BaseAdSupplier> entry : adSuppliers.entrySet()) {
			String adSupplierId = AppAdSupplier.getSupplierId(entry.getKey().getSupplierName(), location);
			if (AdPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)) != null) {
				suppliers.put(entry.getKey(), entry.getValue());
			}
		}
		return suppliers;
	}

	/** The map kept for a location inside a per-location map, created on first use. */
	public Map<AdNetworkType, Integer> getMapForLocation(String location, Map<String, Map<AdNetworkType, Integer>> mapsByLocation) {
		Map<AdNetworkType, Integer> map = mapsByLocation.get(location);
		if (map == null) {
			map = new EnumMap<AdNetworkType, Integer>(AdNetworkType.class);
			mapsByLocation.put(location, map);
		}
		return map;
	}

	public AdNetworkType getNetworkByName(String supplierName) {
		for (AdNetworkType type : AdNetworkType.getAdNetworks()) {
			if (type.getSupplierName().equals(supplierName)) {
				return type;
			}
		}
		return null;
	}

	public List<AdNetworkType> getAdNetworkList() {
		return AdNetworkType.getAdNetworks();
	}

	/** True when a supplier listed at the request's location, not yet failed for it, has a cached ad there. */
	public boolean isCachedAdExistForLocation(AdWrapper adWrapper) {
		String location = adWrapper.getLocationCategory();
		for (BaseAdSupplier supplier : getAdSupplierListForLocation(location).values()) {
			if (!adWrapper.getFailedNetworkList().contains(supplier) && supplier.isAdCached(location)) {
				return true;
			}
		}
		return false;
	}
}
