/*
 * Shows a house interstitial for the active request over the activity's whole content. displayAd
 * sets activeAdWrapper and posts the build to viewHandler. The build makes a fresh content view,
 * fills it from the wrapper's campaign, and layers it in a reused frame under a close button and a
 * hidden progress bar. A click runs playAnimationTillResponse while the click is saved, then
 * afterClickHandling opens the campaign URL and reports the click and the close. exit nulls the
 * active request at once and then tears the views down on the handler.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.draviria.ads.events.EventManager;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Full screen house ad: an InterstitialContentView with the campaign, a close button, and a progress
 * bar over it while the click is being saved.
 */
public class InterstitialView extends AdlooperView {

	private static final String TAG = InterstitialView.class.getSimpleName().toUpperCase(Locale.US);

	/**
	 * Reused across displays: addContentToLayout clears and refills it each time, and adds it to
	 * this view only once.
	 */
	private final RelativeLayout frame;
	private final ImageButton closeButton;
	private final ProgressBar progressBar;

	public InterstitialView(Context context, Aggregator aggregator) {
		super(context, aggregator);
		frame = new RelativeLayout(context);
		closeButton = new ImageButton(context);
		closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdWrapper adWrapper = activeAdWrapper;
				if (adWrapper != null) {
					if (AdConfig.DEBUG)
						Log.d(TAG, "Close button clicked");
					InterstitialView.this.aggregator.onAdClosed(adWrapper, "user_closed");
				}
			}
		});
		progressBar = new ProgressBar(context);
	}

	@Override
	public void displayAd(final AdWrapper adWrapper) {
		activeAdWrapper = adWrapper;
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Skips the post when a later displayAd or exit has changed activeAdWrapper.
					if (activeAdWrapper != adWrapper) {
						return;
					}
					// Must run first, because prepareContentView writes into the new content
					// view's title and message.
					setContentView();
					// Without a campaign nothing is attached; the content view just built stays
					// unused.
					if (prepareContentView()) {
						setContentViewDimensions(adWrapper);
						setImgViewDimensions(adWrapper);
						addContentToLayout();
						showAdView();
					} else if (AdConfig.DEBUG) {
						Log.d(TAG, "No campaign on the ad wrapper, nothing to display");
					}
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	@Override
	protected void setContentView() {
		contentView = new InterstitialContentView(context, this, viewHandler);
		contentView.initContentLayout();
	}

	@Override
	protected boolean prepareContentView() {
		JSONObject campaign = activeAdWrapper.getCampaign();
		if (campaign == null) {
			return false;
		}
		// optString gives "" for a missing key, so a campaign without title or message shows empty
		// text.
		contentView.titleView.setText(campaign.optString("title"));
		contentView.messageView.setText(campaign.optString("message"));
		return true;
	}

	@Override
	protected void setContentViewDimensions(AdWrapper adWrapper) {
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void setImgViewDimensions(AdWrapper adWrapper) {
		contentView.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		contentView.imageView.setImageBitmap(adWrapper.getBitmap());
	}

	@Override
	protected void setWebViewParameters(AdWrapper adWrapper) {
		// house interstitials are shown as images, not web pages
	}

	@Override
	protected void addContentToLayout() {
		// Clearing the frame detaches the close button and progress bar, so they can be added
		// again without addView throwing.
		frame.removeAllViews();
		frame.addView(contentView);

		// 40 dp converted to pixels, e.g. 80 px at density 2.
		int closeSize = Math.round(Utility.dpToPxNew(context, 40));
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(closeSize, closeSize);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		frame.addView(closeButton, lpClose);

		RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Stays hidden until playAnimationTillResponse shows it.
		progressBar.setVisibility(View.GONE);
		frame.addView(progressBar, lpProgress);

		if (frame.getParent() != this) {
			addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void showAdView() {
		// The context must be an Activity; the view covers its content root.
		ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
		if (getParent() != content) {
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
			content.addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setVisibility(View.VISIBLE);
		bringToFront();
		if (AdConfig.DEBUG)
			Log.d(TAG, "Interstitial displayed");
	}

	public void playAnimationTillResponse() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
	}

	/**
	 * The progress bar is hidden even when the ad has already exited.
	 */
	public void afterClickHandling() {
		AdWrapper adWrapper = activeAdWrapper;
		progressBar.setVisibility(View.GONE);
		if (adWrapper == null) {
			return;
		}
		openClickUrl(context, adWrapper);
		aggregator.onAdClicked(adWrapper);
		// After a click the ad is closed with the reason "user_clicked".
		aggregator.onAdClosed(adWrapper, "user_clicked");
	}

	/** Opens the campaign's click_url of a house ad (InterstitialView and BannerView). */
	static void openClickUrl(Context context, AdWrapper adWrapper) {
		JSONObject campaign = adWrapper.getCampaign();
		// The URL is null when there is no campaign or the campaign has no click_url.
		String url = campaign == null ? null : campaign.optString("click_url", null);
		if (isNullOrEmpty(url)) {
			if (AdConfig.DEBUG)
				Log.d(TAG, "No click_url in the campaign, nothing to open");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this start from any Context, not only an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (AdConfig.DEBUG)
				Log.d(TAG, "No activity to open " + url);
		}
	}

	public boolean isAdVisible() {
		return activeAdWrapper != null && getParent() != null && getVisibility() == View.VISIBLE;
	}

	@Override
	public void exit(final String failureReason) {
		// Nulled before the post, so the close button and afterClickHandling see no ad right away.
		activeAdWrapper = null;
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					frame.removeAllViews();
					removeAllViews();
					if (getParent() != null) {
						((ViewGroup) getParent()).removeView(InterstitialView.this);
					}
					// Dropped so that the next display builds a fresh content view.
					contentView = null;
					if (AdConfig.DEBUG)
						Log.d(TAG, "Interstitial exited: " + failureReason);
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}
}
