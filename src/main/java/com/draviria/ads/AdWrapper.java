package com.draviria.ads;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.draviria.ads.suppliers.BaseAdSupplier;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** One ad request: where it is shown, who serves it, and how far it got. */
public class AdWrapper implements Cloneable {

	private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(System.currentTimeMillis());

	private long adRequestId;
	private int id;
	private int extraId;
	private String gameName;
	private String location;
	private long creationTime;
	private AdUnitType adUnitType;

	private BaseAdSupplier adSupplier;
	private BaseAdSupplier requestedSupplier;
	private List<BaseAdSupplier> failedSuppliers = new ArrayList<BaseAdSupplier>();

	private boolean forcedAd;
	private boolean adAlreadyReceived;
	private boolean allAdnetworksTried;
	private boolean xpromoUnitAd;
	private boolean closed;
	private boolean expired;

	private String failureReason;
	private String impressionPurpose;
	private int fetchretry;
	private int level;
	private PriorityAlgoPurpose priorityAlgoState;

	private RelativeLayout container;
	private Bitmap bitmap;
	private JSONObject campaign;

	/**
	 * A new request for a placement. Its id is the location's trigger id; the extra id is the id of the
	 * house-ad campaign it shows, once there is one.
	 */
	public AdWrapper(String locationCategory) {
		this(NEXT_REQUEST_ID.incrementAndGet(),
				AdPreferences.getIntWithExceptionHandling(AdConfig.getTriggerIdKey(locationCategory)),
				-1, AdPreferences.getString("game_tag"), null, locationCategory);
	}

	/** A request rebuilt from its parts (e.g. a request saved before leaving the app). */
	public AdWrapper(long adRequestId, int id, int extraId, String gameName, BaseAdSupplier adSupplier, String location) {
		this.adRequestId = adRequestId;
		this.id = id;
		this.extraId = extraId;
		this.gameName = gameName;
		this.adSupplier = adSupplier;
		this.location = location;
		this.creationTime = System.currentTimeMillis();
		this.adUnitType = AdUnitType.getAdUnitTypeByName(AdPreferences.getString(AdConfig.getAdUnitTypeKey(location)));
	}

	@Override
	public AdWrapper clone() {
		try {
			AdWrapper copy = (AdWrapper) super.clone();
			copy.failedSuppliers = new ArrayList<BaseAdSupplier>(failedSuppliers);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public long getAdRequestId() {
		return adRequestId;
	}

	public int getId() {
		return id;
	}

	public int getExtraId() {
		return extraId;
	}

	public String getGameName() {
		return gameName;
	}

	public String getLocationCategory() {
		return location;
	}

	public String getLocation() {
		return location;
	}

	public AdUnitType getAdUnitType() {
		return adUnitType;
	}

	public void setAdUnitType(AdUnitType adUnitType) {
		this.adUnitType = adUnitType;
	}

	public boolean isInterstitialAd() {
		return adUnitType == AdUnitType.INTERSTITIAL;
	}

	public boolean isBannerAd() {
		return adUnitType == AdUnitType.BANNER;
	}

	public boolean isSquareAd() {
		return adUnitType == AdUnitType.SQUARE;
	}

	public BaseAdSupplier getAdSupplier() {
		return adSupplier;
	}

	public void setAdSupplier(BaseAdSupplier adSupplier) {
		this.adSupplier = adSupplier;
	}

	/** The supplier a showAdBySupplier / showCachedAd request is limited to; null for mediation. */
	public BaseAdSupplier getRequestedSupplier() {
		return requestedSupplier;
	}

	public void setRequestedSupplier(BaseAdSupplier requestedSupplier) {
		this.requestedSupplier = requestedSupplier;
	}

	public List<BaseAdSupplier> getFailedNetworkList() {
		return failedSuppliers;
	}

	public void addToFailedSuppliers(BaseAdSupplier supplier) {
		if (supplier != null && !failedSuppliers.contains(supplier)) {
			failedSuppliers.add(supplier);
		}
	}

	public boolean isForcedAd() {
		return forcedAd;
	}

	public void setForcedAd(boolean forcedAd) {
		this.forcedAd = forcedAd;
	}

	public boolean isAdAlreadyReceived() {
		return adAlreadyReceived;
	}

	public void setAdAlreadyReceived(boolean adAlreadyReceived) {
		this.adAlreadyReceived = adAlreadyReceived;
	}

	public boolean isAllAdnetworksTried() {
		return allAdnetworksTried;
	}

	public void setAllAdnetworksTried(boolean allAdnetworksTried) {
		this.allAdnetworksTried = allAdnetworksTried;
	}

	public boolean isXpromoUnitAd() {
		return xpromoUnitAd;
	}

	public void setXpromoUnitAd(boolean xpromoUnitAd) {
		this.xpromoUnitAd = xpromoUnitAd;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** True once the request is older than the expire interval. */
	public boolean canExpireRequest() {
		return System.currentTimeMillis() - creationTime > AdPreferences.getInstance().getAdrequestedExpireInterval();
	}

	public boolean isExpired() {
		return expired;
	}

	public void setIsExpired(boolean expired) {
		this.expired = expired;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public void setFetchretry(int fetchretry) {
		this.fetchretry = fetchretry;
	}

	public PriorityAlgoPurpose getPriorityAlgoState() {
		return priorityAlgoState;
	}

	public void setPriorityAlgoState(PriorityAlgoPurpose priorityAlgoState) {
		this.priorityAlgoState = priorityAlgoState;
	}

	public void setImpressionPurpose(String impressionPurpose) {
		this.impressionPurpose = impressionPurpose;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public RelativeLayout getContainer() {
		return container;
	}

	public void setContainer(RelativeLayout container) {
		this.container = container;
	}

	/** The house-ad image; null when a network shows its own view. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The house-ad campaign (id, title, message, image, package, click_url, limit). */
	public JSONObject getCampaign() {
		return campaign;
	}

	public void setCampaign(JSONObject campaign) {
		this.campaign = campaign;
		this.extraId = campaign == null ? -1 : campaign.optInt("id", -1);
	}

	/**
	 * Called with true when a network's own view serves this request: the request then carries no
	 * house-ad image or campaign (a refreshed banner may have shown one before).
	 */
	public void setViewType(boolean networkView) {
		if (networkView) {
			this.bitmap = null;
			setCampaign(null);
		}
	}
}
