package com.draviria.ads;

/** Ids under which a supplier's settings for one location are kept. */
public class AppAdSupplier {

	/** The supplier's id for a location: supplier_id#trigger_id. */
	public static String getSupplierId(String supplierName, String location) {
		return CommonParam.getSupplierIdForLocationFromCache(supplierName, location);
	}
}
