/*
 * Tests Eligibility's reading, checking and writing of the eligible value stored for mopub, and
 * how CommonParam's per network global check writes disable flags for every listed location.
 * Digits count from the right as Utilities.getNthDigit counts them: in 1110450 the interstitial
 * status is 0, banner 5 and square 4, and digits 5 to 7 are all 1.
 */
package com.draviria.ads;

import static org.junit.Assert.*;

import com.draviria.ads.suppliers.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

/** Eligible values: digits 1-3 the interstitial/banner/square status, digits 5-7 their key indicators. */
@RunWith(RobolectricTestRunner.class)
public class EligibilityTest {

    @Before
    public void preferences() {
        // Obtains AdPreferences with the test application before any static setString or getString
        // call below.
        AdPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void stored(String eligible) {
        AdPreferences.setString(AdConfig.getAdEligibleKey("mopub"), eligible);
    }

    /**
     * Stores the given value, then asks whether an interstitial status update to status may be
     * written.
     */
    private static boolean mayUpdate(String eligible, int status) {
        stored(eligible);
        return Eligibility.checkForEligibilityBeforeUpdate("mopub", status, AdType.INTERSTITIAL);
    }

    @Test
    public void checksTheTypesThatAreNotServingAds() {
        // With nothing stored, only the interstitial is reported; 5 (interstitial serving) reports
        // nothing; 20005 reports it again because digit 5 is 2, marking changed keys.
        assertEquals(EnumSet.of(AdType.INTERSTITIAL), Eligibility.checkForEligibility("mopub"));
        stored("5");
        assertTrue(Eligibility.checkForEligibility("mopub").isEmpty());
        stored("20005");
        assertEquals(EnumSet.of(AdType.INTERSTITIAL), Eligibility.checkForEligibility("mopub"));
        // interstitial key present, status 0; banner serving (5); square ready (4)
        stored("1110450");
        assertEquals(EnumSet.of(AdType.INTERSTITIAL, AdType.SQUARE), Eligibility.checkForEligibility("mopub"));
        // no interstitial key; banner serving but its keys changed at the server
        stored("1200450");
        // Digit 5 of 1200450 is 0, so the interstitial is dropped; the serving banner is checked
        // because its key digit is 2; the square, at status 4, is checked.
        assertEquals(EnumSet.of(AdType.BANNER, AdType.SQUARE), Eligibility.checkForEligibility("mopub"));
    }

    @Test
    public void keepsReadyAndServingStatusesUnlessKeysChanged() {
        // Taken together, a stored ready (4) or serving (5) status may only be raised, an equal
        // status is not rewritten, and 20005 accepts 3 because digit 5 marks changed keys.
        assertTrue(mayUpdate("0", 3));
        assertFalse(mayUpdate("3", 3));
        assertFalse(mayUpdate("4", 3));
        assertFalse(mayUpdate("5", 4));
        assertTrue(mayUpdate("4", 5));
        assertTrue(mayUpdate("20005", 3));
    }

    @Test
    public void writesTheStatusDigitAndSettlesChangedKeys() {
        stored("1110450");
        // Square is digit 3: 1110450 + (5 - 4) × 100 = 1110550.
        assertEquals(1110550, Eligibility.constructFinalEligible(AdNetworkType.MOPUB, 5, AdType.SQUARE));
        stored("1200450");
        // Banner digit 2 goes from 5 to 3 (-20) and key digit 6 settles from 2 to 1 (-100000):
        // 1200450 becomes 1100430.
        assertEquals(1100430, Eligibility.constructFinalEligible(AdNetworkType.MOPUB, 3, AdType.BANNER));
    }

    @Test
    public void aGlobalCheckOfFalseDisablesTheNetworkEverywhere() {
        // Two locations, a and b, each with a trigger id, and two networks, each with a supplier
        // id.
        AdPreferences.setString("location_list", "a#b");
        AdPreferences.getInstance().cache(AdConfig.getSupplierIdKey("mopub"), "11");
        AdPreferences.getInstance().cache(AdConfig.getSupplierIdKey("tnk"), "12");
        AdPreferences.getInstance().cache(AdConfig.getTriggerIdKey("a"), "3");
        AdPreferences.getInstance().cache(AdConfig.getTriggerIdKey("b"), "4");
        param("tnk_global_check", "true");
        param("mopub_global_check", "false");
        param("selector", "percentage");
        // A global check of false disables mopub at both locations, while true leaves tnk enabled
        // at both.
        for (String location : new String[] {"a", "b"}) {
            assertTrue(disabled("mopub", location));
            assertFalse(disabled("tnk", location));
        }
        // A parameter that is not a global check is stored as an ordinary common parameter.
        assertEquals("percentage", AdPreferences.getString(AdConfig.getCommonParamKey("selector")));
    }

    private static void param(String name, String value) {
        CommonParam param = new CommonParam();
        param.paramName = name;
        param.paramValue = value;
        param.update();
    }

    private static boolean disabled(String network, String location) {
        // Reads the flag under the getAdDisableKey family, the same kind of key
        // BaseAdSupplier.isCachingEnabled checks.
        return AdPreferences.getBoolean(AdConfig.getAdDisableKey(
                CommonParam.getSupplierIdForLocationFromCache(network, location)));
    }
}
