// Stands in for com.mopub.mobileads.MoPubErrorCode of the MoPub Android SDK.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID, INTERNAL_ERROR
}
