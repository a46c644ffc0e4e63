package com.draviria.ads;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The ad networks the library mediates between, by their supplier names. */
public enum AdNetworkType {

	ADLOOPER("adlooper"),
	KIWI("kiwi"),
	MOPUB("mopub"),
	TNK("tnk"),
	IMOBILE("imobile"),
	PLAYHAVEN("playhaven");

	private static final List<AdNetworkType> AD_NETWORKS = Collections.unmodifiableList(Arrays.asList(values()));

	private final String supplierName;

	private AdNetworkType(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getSupplierName() {
		return supplierName;
	}

	/** All networks, in declaration order. */
	public static List<AdNetworkType> getAdNetworks() {
		return AD_NETWORKS;
	}

	/** Kiwi direct deals are the "kiwi" house-ad collection. */
	public static boolean isKiwiDirectDealAd(String supplierName) {
		return KIWI.supplierName.equals(supplierName);
	}
}
