/*
 * Entry point an app holds: the constructor builds an Aggregator from the activity and debug flag,
 * and every method after that forwards its arguments to it unchanged. Lifecycle, back-press,
 * activity-result and orientation events pass through, as do the requests to show, close or rate
 * ads. Each method first checks that the aggregator is not null, and falls back to false or null
 * when it is, so no call here throws for a missing aggregator.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

public class Adlooper {

	/**
	 * Package-visible, so code in the same package can read or replace it; the null checks below
	 * cover the case where it was cleared.
	 */
	Aggregator aggregator;

	public Adlooper(Activity context, boolean debug_mode) {
		aggregator = new Aggregator(context, debug_mode);
	}

	public void onStart() {
		if (aggregator != null)
			aggregator.onStart();
	}

	public void onResume() {
		if (aggregator != null)
			aggregator.onResume();
	}

	public void onStop() {
		if (aggregator != null)
			aggregator.onStop();
	}

	public void onPause() {
		if (aggregator != null)
			aggregator.onPause();
	}

	/**
	 * Returns false without an aggregator; otherwise whatever the aggregator's back-press handling
	 * reports.
	 */
	public boolean onBackPressed() {
		boolean isAdVisible = false;
		if (aggregator != null)
			isAdVisible = aggregator.onBackPressed();

		return isAdVisible;
	}

	/**
	 * Forwards an activity result to the aggregator
	 * 
	 * @param activityReqCode
	 * @param activityResCode
	 * @param data
	 */
	public void onAdActivityResult(int activityReqCode, int activityResCode,
			Intent data) {
		if (aggregator != null)
			aggregator.onAdActivityResult(activityReqCode, activityResCode, data);
	}

	/**
	 * When orientation of phone is changed
	 */
	public void onOrientationChange() {
		if (aggregator != null)
			aggregator.onOrientationChange();
	}

	/**
	 * Shows the advertisement.
	 */
	public void showAd() {
		if (aggregator != null)
			aggregator.showAd();
	}

	/**
	 * Shows the advertisement for the given placement name.
	 * 
	 * @param placementName
	 */
	public void showAd(final String placementName) {
		// Same as the two-argument form with a trigger level of 0.
		if (aggregator != null)
			aggregator.showAd(placementName, 0);
	}

	/**
	 * Shows an advertisement based on placement name and trigger level.
	 * 
	 * @param placementName
	 * @param triggerLevel
	 */
	public void showAd(final String placementName, final int triggerLevel) {
		if (aggregator != null)
			aggregator.showAd(placementName, triggerLevel);
	}

	/**
	 * Shows an advertisement based on placement name and trigger level.
	 * 
	 * @param placementName
	 * @param triggerLevel
	 * @param rlContainer
	 */
	public void showAd(final String placementName, final int triggerLevel,
			RelativeLayout rlContainer) {
		if (aggregator != null)
			aggregator.showAd(placementName, triggerLevel, rlContainer);
	}

	/**
	 * The trigger level is a boxed Integer here and is passed on as is, so a null value reaches
	 * the aggregator.
	 */
	public void showAdBySupplier(final String adNetwork,
			final String placementName, final String suppplierId,
			final Integer triggerLevel, final RelativeLayout rlContainer) {
		if (aggregator != null)
			aggregator.showAdBySupplier(adNetwork, placementName, suppplierId,
					triggerLevel, rlContainer);
	}

	/**
	 * Same as closeAd(false).
	 */
	public void closeAd() {
		if (aggregator != null)
			aggregator.closeAd(false);
	}

	public void closeAd(boolean self) {
		if (aggregator != null)
			aggregator.closeAd(self);
	}

	/**
	 * Set the Ad Looper Callbacks
	 * 
	 * @param partnerListener
	 */
	public void setAdLooperListener(AdLooperListener partnerListener) {
		if (aggregator != null)
			aggregator.setAdLooperListener(partnerListener);
	}

	/**
	 * Gives null when there is no aggregator, as well as when no listener has been set on it.
	 */
	public AdLooperListener getAdLooperListener() {
		AdLooperListener partnerCallbackListener = null;
		if (aggregator != null)
			partnerCallbackListener = aggregator.getAdLooperListener();
		return partnerCallbackListener;
	}

	/**
	 * Returns whether ad is ready
	 * 
	 * @param placement
	 * @return true : if Ad is ready
	 */
	public boolean isAdReady(final String placement) {
		boolean isReady = false;
		if (aggregator != null)
			isReady = aggregator.isAdReady(placement);

		return isReady;
	}

	public void showXpromoAd(final int id) {
		if (aggregator != null)
			aggregator.showXpromoAd(id);
	}

	public void showCachedAd(final String collectionName,
			final Integer campaignId) {
		if (aggregator != null)
			aggregator.showCachedAd(collectionName, campaignId);
	}

	/**
	 * The three rating overloads differ only in how much of trigger name, level and container they
	 * pass; each goes straight to the matching aggregator method.
	 */
	public void requestRating() {
		if (aggregator != null)
			aggregator.requestRating();
	}

	public void requestRating(Integer trigger_level) {
		if (aggregator != null)
			aggregator.requestRating(trigger_level);
	}

	public void requestRating(String trigger_name, Integer trigger_level,
			RelativeLayout rlContainer) {
		if (aggregator != null)
			aggregator.requestRating(trigger_name, trigger_level, rlContainer);
	}

	public void onBannerCloseButtonClick() {
		if (aggregator != null)
			aggregator.onBannerCloseButtonClick();
	}

    /**
     * The three expiry values are handed to the aggregator exactly as given, with no unit
     * conversion or range check here.
     */
    public void setAdExpiryTestParam(long lastrequestexpire, long lockexpire, long responseexpire) {
    	if (aggregator != null)
    		aggregator.setAdExpiryTestParam(lastrequestexpire, lockexpire, responseexpire);
	}
    
    /**
     * Null without an aggregator, and otherwise whatever the aggregator resolves for the alias,
     * which may also be null.
     */
    public AdUnitType getAdUnitTypeFromPlacement(String placementAlias) {
    	AdUnitType adUnitType = null;
    	if (aggregator != null)
    		adUnitType = aggregator.getAdUnitTypeFromPlacement(placementAlias);
    	
    	return adUnitType;
    }
    
    public void clearPrefs() {
    	if (aggregator != null)
    		aggregator.clearPrefs();
    }
	
}
