/*
 * Relays the i-mobile ad view's request callbacks to the supplier listener and the
 * ImobileAdSupplier. Both callbacks first check a static dummy-ad flag on ImobileAdSupplier. When
 * it is set, the callback only updates eligibility, clears the flag and posts
 * dummyAdCallbackhandling. Otherwise the callback records the network call and posts work to the
 * supplier's handler. That work checks the supplier's request queue for expiry, notifies the
 * listener, and in a finally block releases the fetch lock. Click results also arrive through
 * onCompleted and go to onAdClicked instead.
 */
package com.draviria.ads.suppliers;

import android.content.Context;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdView;
import jp.co.imobile.android.AdViewRequestListener;

/**
 * @hide
 * 
 */
public class CustomIMobileDelegate extends BaseSupplierDelegate implements
		AdViewRequestListener {

	private static final String TAG = CustomIMobileDelegate.class.getName();

	/**
	 * The result enum's name is matched with contains, so any result whose name includes this text
	 * is treated as a click.
	 */
	private static final String CLICK_RESULT = "SUCCEED_CLICK";

	private Context context;

	private IAdSupplierListener adSupplierListener;

	public AdWrapper adWrapper;

	public CustomIMobileDelegate(ImobileAdSupplier adSupplier, Context context,
			IAdSupplierListener adSupplierListener) {
		this.context = context;
		this.adSupplierListener = adSupplierListener;
		// The field is inherited, and getAdSupplier casts it back to ImobileAdSupplier, so the
		// supplier given here must be of that type.
		this.mAdSupplier = adSupplier;
	}

	@Override
	public void setAdWrapper(AdWrapper wrapper) {
		this.adWrapper = wrapper;
	}

	@Override
	public AdWrapper getAdWrapper() {
		return adWrapper;
	}

	@Override
	public CachingMode getCachingStatus() {
		return cachingMode;
	}

	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;

	}

	@Override
	public void onCompleted(AdRequestResult result, AdView view) {
		if (ImobileAdSupplier.isDummyAdActive()) {
			if (AdConfig.DEBUG) {
				Log.d(TAG,
						"Imobile Dummy Ad Request Completed, hence making the Ad Supplier Eligible");
			}
			// A completed dummy request makes the network eligible. The flag is cleared before
			// posting, so later callbacks take the normal path.
			adSupplierListener.updateEligibility(
					getAdSupplier().getAdNetworkType(), 4);
			ImobileAdSupplier.setDummyAdStatus(false);
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					getAdSupplier().dummyAdCallbackhandling();
				}
			});
		} else {
			if (AdConfig.DEBUG) {
				Log.i(TAG,
						"IMobile Ad Request Completed, Request Result is: "
								+ result.getResult().name());
			}
			// This branch only forwards the click to the listener on the handler thread. It does
			// no queue validation and no lock release.
			if (result.getResult().name().contains(CLICK_RESULT)) {
				getAdSupplier().onAdNetworkCall("onBannerClick");
				getAdSupplier().handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							adSupplierListener.onAdClicked(adWrapper);
						} catch (Exception e) {
							if (AdConfig.DEBUG) {
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
						}
					}
				});
			} else {
				getAdSupplier().onAdNetworkCall("onCompleted");
				getAdSupplier().handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							AdWrapper tAdWrapper = adSupplierListener
									.fetchSuccessfullExpiryValidation(
											getAdSupplier().getAdRequestQueue(),
											getCachingStatus());

							// A null or expired wrapper is neither reported nor displayed, but the
							// finally block still releases the lock.
							if (tAdWrapper != null && !tAdWrapper.isExpired()) {
								tAdWrapper.setViewType(true);
								adSupplierListener.onAdLoadSuccessful(
										tAdWrapper, getCachingStatus());
								if (AdConfig.DEBUG) {
									Log.d(TAG,
											"Showing the received ad. Not caching");
								}
								getAdSupplier().displayAd(
										tAdWrapper.getLocationCategory(),
										getCachingStatus());
							}
						} catch (Exception e) {
							if (AdConfig.DEBUG) {
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
						} finally {
							// Runs even when validation or the listener throws, passing true for a
							// completed request and false in onFailed.
							getAdSupplier().releaseAdFetchLock(true);
						}
					}
				});
			}
		}
	}

	@Override
	public void onFailed(AdRequestResult result, AdView view) {
		if (ImobileAdSupplier.isDummyAdActive()) {
			// A failed dummy request updates eligibility through the supplier rather than with a
			// fixed value as onCompleted does.
			getAdSupplier().updateFailureEligibility();
			ImobileAdSupplier.setDummyAdStatus(false);
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					getAdSupplier().dummyAdCallbackhandling();
				}
			});
		} else {
			if (AdConfig.DEBUG) {
				Log.i(TAG,
						"IMobile Ad Request Failed, Request Result is: "
								+ result.getResult().name());
			}
			getAdSupplier().onAdNetworkCall("onFailed");
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						AdWrapper tAdWrapper = adSupplierListener
								.fetchFailedExpiryValidation(getAdSupplier()
										.getAdRequestQueue());
						// The failed wrapper is kept only when getCachingStatusForAdWrapper
						// accepts it; otherwise no failure reaches the listener.
						tAdWrapper = getCachingStatusForAdWrapper(tAdWrapper) ? tAdWrapper
								: null;
						if (tAdWrapper != null && !tAdWrapper.isExpired()) {
							tAdWrapper
									.setFailureReason(AdValidator
											.getFetchFailed(getAdSupplier()
													.getAdNetworkType()));
							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}
					} catch (Exception e) {
						if (AdConfig.DEBUG) {
							e.printStackTrace();
						}
						EventManager.logExceptionEvent(e, false, 0);
					} finally {
						// Both steps run even if validation threw, so the banner is removed after
						// any non-dummy failure.
						getAdSupplier().releaseAdFetchLock(false);
						getAdSupplier().removeBannerFromView();
					}
				}
			});
		}
	}

	public ImobileAdSupplier getAdSupplier() {
		// Casts the inherited supplier, giving null when none was set.
		return (mAdSupplier != null) ? (ImobileAdSupplier) mAdSupplier : null;
	}
}
