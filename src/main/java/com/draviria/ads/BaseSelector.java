/*
 * Abstract base for strategies that choose which ad supplier serves a given ad wrapper. Subclasses
 * implement the choice and can use the kept network supplier and the shared Random.
 */
package com.draviria.ads;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.Map;
import java.util.Random;

public abstract class BaseSelector {
	
	/**
	 * Static, so one generator is shared by every selector instance.
	 */
	protected static Random random = new Random();
	
	/**
	 * Uses the runtime class, so each subclass gets its own fully qualified name here.
	 */
	protected String tag = getClass().getName();
	protected AdNetworkSupplier networkSupplier;
	
	public BaseSelector(Map<AdNetworkType, BaseAdSupplier> adSupplierList,AdNetworkSupplier networkSupplier){
		this.networkSupplier=networkSupplier;
	}
	
	public abstract BaseAdSupplier getAdSupplier(AdWrapper adWrapper);

}
