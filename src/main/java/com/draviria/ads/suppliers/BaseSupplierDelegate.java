package com.draviria.ads.suppliers;

import com.draviria.ads.AdWrapper;

/**
 * Base of the delegates that receive a network's callbacks for a {@link BaseAdSupplier}.
 */
public abstract class BaseSupplierDelegate {

	public enum CachingMode {
		CACHE_DISABLED, BEING_CACHED
	}

	protected BaseAdSupplier mAdSupplier;

	protected CachingMode cachingMode = CachingMode.CACHE_DISABLED;

	public abstract void setAdWrapper(AdWrapper adWrapper);

	public abstract AdWrapper getAdWrapper();

	public abstract CachingMode getCachingStatus();

	public abstract void setCachingStatus(CachingMode cachingMode);

	/**
	 * True when the wrapper belongs to a request that should hear about the answer, false when the answer
	 * concerns the preload (caching) request. Accepts null: callers check it before their own null check.
	 */
	public boolean getCachingStatusForAdWrapper(AdWrapper adWrapper) {
		if (adWrapper == null) {
			return getCachingStatus() != CachingMode.BEING_CACHED;
		}
		return adWrapper != getRequestWrapper(true);
	}

	/**
	 * The supplier's cache (preload) wrapper when cacheRequest is true, else the wrapper of the current request.
	 */
	public AdWrapper getRequestWrapper(boolean cacheRequest) {
		if (cacheRequest) {
			return mAdSupplier != null ? mAdSupplier.cacheWrapper : null;
		}
		return getAdWrapper();
	}
}
