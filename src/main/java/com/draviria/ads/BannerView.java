/*
 * Shows one banner or square ad per active request and switches between requests without stale
 * work. displayAd records the wrapper at once on the calling thread, then posts the view work to
 * viewHandler. That posted work, the click handler and exit each re-read activeAdWrapper, so a
 * newer display or an exit overrides an older post. Refreshing goes through the request's
 * supplier: refreshBanner sets refreshPending and calls refreshAdFor. The answer comes back as
 * displayAd with the same request id, which clears the flag and does not start another refresh
 * thread. attach decides the parent and size on every display and every container change.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviria.ads.events.EventManager;

import java.util.Locale;

/**
 * Banner (320x50) or square (300x250) ad slot. Holds a network's view (MoPub, i-mobile), a house ad
 * image or an xpromo unit; sits in the request's container or at the bottom of the activity and is
 * refreshed by RefreshRunner while it shows.
 */
public class BannerView extends AdlooperView {

	private static final String TAG = BannerView.class.getSimpleName().toUpperCase(Locale.US);

	private final boolean isSquare;
	private RelativeLayout container;
	private XpromoContentView xpromoView;
	private Thread refreshThread;
	/**
	 * Volatile so that writes on one thread are seen by others, such as the refresh thread that
	 * scheduleRefresh hands this view to.
	 */
	private volatile boolean paused;
	private volatile boolean refreshPending;
	private final View.OnTouchListener houseAdTouchListener;
	private final View.OnTouchListener xpromoCloseTouchListener;

	public BannerView(Context context, Aggregator aggregator, boolean isSquare) {
		super(context, aggregator);
		this.isSquare = isSquare;
		setGravity(Gravity.CENTER);
		// Returning true consumes the whole gesture, so Android keeps sending its events after
		// ACTION_DOWN; the click fires only on ACTION_UP.
		houseAdTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onHouseAdClicked();
				}
				return true;
			}
		};
		xpromoCloseTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Read once into a local so that an exit nulling activeAdWrapper between the check
				// and the call cannot pass null to onAdClosed.
				AdWrapper adWrapper = activeAdWrapper;
				if (event.getAction() == MotionEvent.ACTION_UP && adWrapper != null) {
					BannerView.this.aggregator.onAdClosed(adWrapper, "user_closed");
				}
				return true;
			}
		};
	}

	private void onHouseAdClicked() {
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Read again inside the post, because the banner may have exited between the
					// touch and this run.
					AdWrapper adWrapper = activeAdWrapper;
					if (adWrapper == null) {
						return;
					}
					// The click is saved on the server only when the supplier enables it. The URL
					// is then opened, and only after that is the click reported to the aggregator.
					if (adWrapper.getAdSupplier().isSaveClickEnabled()) {
						adWrapper.getAdSupplier().saveClickOnServer(adWrapper);
					}
					InterstitialView.openClickUrl(context, adWrapper);
					aggregator.onAdClicked(adWrapper);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	@Override
	public void displayAd(final AdWrapper adWrapper) {
		// the same request again is the answer of a refresh: its refresh chain already runs
		final boolean refreshAnswer = activeAdWrapper != null
				&& activeAdWrapper.getAdRequestId() == adWrapper.getAdRequestId();
		activeAdWrapper = adWrapper;
		// Clearing this flag is what makes lastRefreshCompleted true again after refreshBanner.
		refreshPending = false;
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Skips a post that a later displayAd or exit has replaced, since both change
					// activeAdWrapper before their own posts run.
					if (activeAdWrapper != adWrapper) {
						return;
					}
					setContentViewDimensions(adWrapper);
					// Without a bitmap only the old house content is removed, and the view is just
					// attached and shown.
					if (prepareContentView()) {
						setContentView();
						addContentToLayout();
					}
					showAdView();
					if (!refreshAnswer) {
						scheduleRefresh();
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/** Places this view, sized by BannerSize, in the wrapper's container (or the bottom of the activity). */
	@Override
	protected void setContentViewDimensions(AdWrapper adWrapper) {
		// A null container makes attach place the view at the bottom of the activity.
		container = adWrapper.getContainer();
		attach();
	}

	/** Removes the previous house content; true when the active wrapper carries a house ad to show. */
	@Override
	protected boolean prepareContentView() {
		// The old xpromo view is marked not alive before it is dropped, so it does not keep
		// working after removal.
		if (xpromoView != null) {
			xpromoView.setAlive(false);
			removeView(xpromoView);
			xpromoView = null;
		}
		// Does nothing when imgView is not a child. The return value then decides whether new
		// house content is built.
		removeView(imgView);
		return activeAdWrapper.getBitmap() != null;
	}

	@Override
	protected void setContentView() {
		if (activeAdWrapper.isXpromoUnitAd()) {
			BannerSize size = getSize();
			xpromoView = new XpromoContentView(context, aggregator);
			xpromoView.initContentView(new LayoutParams(size.getWidth(), size.getHeight()));
			xpromoView.populateContentView(activeAdWrapper);
			xpromoView.setupImgTouchListener(houseAdTouchListener);
			xpromoView.setupCloseButtonTouchListener(xpromoCloseTouchListener);
			// The xpromo unit's progress loader runs for the aggregator's xpromo display interval.
			xpromoView.startProgressLoader(aggregator.getXpromoUnitDisplayInterval());
		} else {
			setImgViewDimensions(activeAdWrapper);
			imgView.setOnTouchListener(houseAdTouchListener);
		}
	}

	@Override
	protected void setImgViewDimensions(AdWrapper adWrapper) {
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setImageBitmap(adWrapper.getBitmap());
	}

	@Override
	protected void setWebViewParameters(AdWrapper adWrapper) {
		// house banners are shown as images, not web pages
	}

	@Override
	protected void addContentToLayout() {
		// Only one kind of house content is added, and it fills the slot sized by attach.
		addView(xpromoView != null ? xpromoView : imgView,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void showAdView() {
		if (activeAdWrapper == null) {
			return;
		}
		// Attaching again covers an exit that detached the view, or a container that changed since
		// the last display.
		attach();
		setVisibility(View.VISIBLE);
		bringToFront();
		if (AdConfig.DEBUG)
			Log.d(TAG, (isSquare ? "Square" : "Banner") + " displayed, request " + activeAdWrapper.getAdRequestId());
	}

	private BannerSize getSize() {
		// Square is fixed at 300x250 and the banner size depends on the device; both are scaled by
		// screen density before use.
		BannerSize size = isSquare ? new BannerSize(300, 250) : BannerSize.getBannerSizeByDevice();
		return size.scaleUpByDensity(getResources().getDisplayMetrics().density);
	}

	/** Adds this view to the container, or to the bottom of the activity's content when there is none. */
	private void attach() {
		BannerSize size = getSize();
		ViewGroup target;
		ViewGroup.LayoutParams params;
		if (container != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size.getWidth(), size.getHeight());
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			target = container;
			params = lp;
		} else {
			// The activity's content root is a FrameLayout, hence FrameLayout params with bottom
			// gravity.
			target = ((Activity) context).findViewById(android.R.id.content);
			params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		// When the view is already in the target, only its size and position are updated, which
		// avoids removing and re-adding it.
		if (getParent() == target) {
			setLayoutParams(params);
			return;
		}
		// It must leave its old parent first, because addView throws when a child still has one.
		detach(this);
		target.addView(this, params);
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** A MoPub view, filling this view. */
	public void addViewCustom(View view) {
		// Same reason: a view that still has a parent cannot be added here.
		detach(view);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** An i-mobile view, which sizes itself, centred. */
	public void addViewCustomImobile(View view) {
		detach(view);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Puts this view in the activity's window (hidden while no ad shows) so an i-mobile view can load in it. */
	public void changeParentToImobileLayout() {
		attach();
		// Kept invisible while no ad is active, so the loading i-mobile view is not seen.
		if (activeAdWrapper == null) {
			setVisibility(View.INVISIBLE);
		}
	}

	/** Sets where this view attaches (null: bottom of the activity) and whether it shows. */
	public void resetContainer(RelativeLayout container, boolean show) {
		this.container = container;
		// Re-attaches only when already attached; otherwise the next display attaches to the new
		// container.
		if (getParent() != null) {
			attach();
		}
		setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void scheduleRefresh() {
		AdWrapper adWrapper = activeAdWrapper;
		if (adWrapper == null) {
			return;
		}
		// A new thread is started on each call. onResume checks isAlive so that it does not start
		// a second one.
		refreshThread = new Thread(new RefreshRunner(this, viewHandler, adWrapper.getAdRequestId(), aggregator));
		refreshThread.start();
	}

	public void refreshBanner() {
		AdWrapper adWrapper = activeAdWrapper;
		if (adWrapper == null) {
			return;
		}
		if (AdConfig.DEBUG)
			Log.d(TAG, "Refreshing request " + adWrapper.getAdRequestId());
		// Set before refreshAdFor, so that the displayAd answering it can clear the flag.
		refreshPending = true;
		adWrapper.getAdSupplier().refreshAdFor(adWrapper);
	}

	public boolean lastRefreshCompleted() {
		return !refreshPending;
	}

	public boolean isPaused() {
		return paused;
	}

	public void onPause() {
		paused = true;
		if (xpromoView != null) {
			xpromoView.onPause();
		}
	}

	public void onResume() {
		paused = false;
		if (xpromoView != null) {
			xpromoView.onResume();
		}
		// The refresh thread is restarted only for a visible ad with no live thread.
		if (isAdVisible() && (refreshThread == null || !refreshThread.isAlive())) {
			scheduleRefresh();
		}
	}

	public boolean isAdVisible() {
		return activeAdWrapper != null && getParent() != null && getVisibility() == View.VISIBLE;
	}

	@Override
	public void exit(final String failureReason) {
		// Nulled at once, so pending posts and touch listeners find no active ad before the views
		// are removed.
		activeAdWrapper = null;
		refreshPending = false;
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (xpromoView != null) {
						xpromoView.setAlive(false);
						xpromoView = null;
					}
					removeAllViews();
					detach(BannerView.this);
					// Forgets the container, so the next attach without a container goes to the
					// bottom of the activity.
					container = null;
					if (AdConfig.DEBUG)
						Log.d(TAG, (isSquare ? "Square" : "Banner") + " exited: " + failureReason);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}
}
