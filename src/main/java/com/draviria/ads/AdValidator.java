/*
 * Builds the failure-reason strings that suppliers put on an AdWrapper, each prefixed with the
 * network's supplier name.
 */
package com.draviria.ads;

/** Failure reasons a supplier sets on an AdWrapper, one set per network. */
public class AdValidator {

	/**
	 * For example, MOPUB gives "mopub_limit_exceeded".
	 */
	public static String getLimitExceedError(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_limit_exceeded";
	}

	public static String getLifetimeLimitExceedError(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_lifetime_limit_exceeded";
	}

	public static String getAllAdInstalledErrorType(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_all_ads_installed";
	}

	public static String getFetchFailed(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_fetch_failed";
	}
}
