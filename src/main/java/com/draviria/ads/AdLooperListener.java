/*
 * Callbacks an app implements to hear ad events: click, dismiss, display and load failure for each
 * of the banner, interstitial and square units, plus a general request failure.
 */
package com.draviria.ads;

public interface AdLooperListener {
	
	public void onBannerAdClick ();
	public void onBannerAdDismiss ();
	public void onBannerAdDisplay ();
    public void onBannerAdLoadFailed();
    
    public void onInterstitalAdClick();
    public void onInterstitialAdDismiss();
    public void onInterstitialAdDisplay();
    public void onInterstitialAdLoadFailed ();
    
    public void onSquareAdClick();
    public void onSquareAdDismiss();
    public void onSquareAdDisplay();
    public void onSquareAdLoadFailed ();
    
	/**
	 * Unlike the per-unit callbacks, this one carries a string payload describing the failure.
	 */
	public void onAdRequestFailed(String data);
	
}
