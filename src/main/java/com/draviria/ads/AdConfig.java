/*
 * Builds the backend endpoint URLs and the preference key names that the rest of the library
 * shares. updateUrls must run before any URL field is read; the Aggregator constructor calls it
 * first. Each key helper adds a fixed prefix to a supplier name, a location or a supplier id.
 */
package com.draviria.ads;

import android.util.Log;

/** Static configuration of the Adlooper library: debug switch, sizes, backend endpoints and preference keys. */
public class AdConfig {

	/**
	 * Static, so it applies library-wide; the Aggregator constructor overwrites it, and every
	 * Log.d call in these classes is guarded by it.
	 */
	public static boolean DEBUG = false;

	public static final int BANNER_WIDTH = 320;
	public static final int BANNER_HEIGHT = 50;
	public static final int NATIVEX_INTERSTITIAL_WIDTH_FOR_SCALING = 480;
	public static final int NATIVEX_INTERSTITIAL_HEIGHT_FOR_SCALING = 800;
	/** Seconds between forced re-orderings of the priority algorithm's supplier list. */
	public static final int PRIORITY_UPDATE_INTERVAL = 3600;

	/**
	 * System property that overrides the backend base; when it is unset, DEFAULT_SERVER_URL is
	 * used.
	 */
	private static final String SERVER_URL_PROPERTY = "adlooper.server_url";
	private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

	/**
	 * These stay null until updateUrls runs. SETTINGS_URL ends in "device_id=" and CAMPAIGNS_URL
	 * in "tag=", so callers append that value directly.
	 */
	public static String SETTINGS_URL;
	public static String CAMPAIGNS_URL;
	public static String ASSETS_URL;
	public static String UPDATE_UTM_DETAILS_URL;
	public static String SAVE_CLICK_URL;
	public static String EVENT_URL;

	public static void updateUrls(String pkg) {
		// Paths are appended to the base with no separator, so the base must end with a slash.
		String base = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
		// The package is passed through Utility.encode because it is a query value; fetchSettings
		// appends the device id after "device_id=".
		SETTINGS_URL = base + "settings?package=" + Utility.encode(pkg) + "&device_id=";
		CAMPAIGNS_URL = base + "campaigns?tag=";
		ASSETS_URL = base + "assets/";
		UPDATE_UTM_DETAILS_URL = base + "update_utm_details?";
		SAVE_CLICK_URL = base + "save_click?";
		EVENT_URL = base + "event?";
		if (AdConfig.DEBUG) Log.d("AdConfig", "backend urls built from " + base);
	}

	// Preference keys; each kind has its own prefix so they never collide with plain keys.

	public static String getAdDisableKey(String adSupplierId) {
		return "ad_disable_" + adSupplierId;
	}

	public static String getCommonParamKey(String paramName) {
		return "common_param_" + paramName;
	}

	public static String getSupplierIdKey(String supplierName) {
		return "supplier_id_" + supplierName;
	}

	public static String getTriggerIdKey(String location) {
		return "trigger_id_" + location;
	}

	public static String getAdEligibleKey(String supplierName) {
		return "ad_eligible_" + supplierName;
	}

	/**
	 * Order, allocation and disable keys take an id from AppAdSupplier.getSupplierId(name,
	 * location), so they are per supplier per location; for example, id "x" gives "ad_order_x".
	 */
	public static String getAdOrderKey(String adSupplierId) {
		return "ad_order_" + adSupplierId;
	}

	public static String getAdAllocationKey(String adSupplierId) {
		return "ad_allocation_" + adSupplierId;
	}

	public static String getFetchRetryKey(String supplierName) {
		return "fetch_retry_" + supplierName;
	}

	public static String getAppIdentifierKey(String supplierName) {
		return "app_identifier_" + supplierName;
	}

	public static String getAppSignatureKey(String supplierName) {
		return "app_signature_" + supplierName;
	}

	public static String getAppNetworkKeyAuxKey(String supplierName) {
		return "app_aux_key_" + supplierName;
	}

	public static String getAdUnitTypeKey(String location) {
		return "ad_unit_type_" + location;
	}

	/**
	 * Takes no argument, unlike the other keys: one entry holds all campaigns, while the refresh
	 * time and ad count are kept per tag.
	 */
	public static String kiwiDirectAdCampaignsKey() {
		return "kiwi_direct_campaigns";
	}

	public static String kiwiDirectRefreshTimeKey(String tag) {
		return "kiwi_direct_refresh_time_" + tag;
	}

	public static String kiwiDirectAdCountKey(String tag) {
		return "kiwi_direct_ad_count_" + tag;
	}
}
