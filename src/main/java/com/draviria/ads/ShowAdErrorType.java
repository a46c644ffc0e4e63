package com.draviria.ads;

/** General failure reasons of an ad request. */
public enum ShowAdErrorType {
	SUPPLIER_RESPONSE_EXPIRED,
	AD_SUPPLIER_FETCH_FAILED,
	NO_ERROR
}
