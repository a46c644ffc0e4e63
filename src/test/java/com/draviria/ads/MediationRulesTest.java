package com.draviria.ads;

import static com.draviria.ads.AdNetworkType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.draviria.ads.suppliers.BaseAdSupplier;
import com.draviria.ads.suppliers.BaseSupplierDelegate.CachingMode;
import com.ralralio.yatzygfree.GameTest;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The rules the mediation rests on: the selectors' order, the validator's maps, the request queue's expiry. */
public class MediationRulesTest extends GameTest {

    private static final String MENU = "main_menu";
    private AdNetworkSupplier ns;

    @Before
    public void settings() throws Exception {
        awaitSettings();
        // The suppliers exist only once the settings have come, so they are read after
        // awaitSettings.
        ns = (AdNetworkSupplier) field(aggregator(), "networkSupplier");
    }

    /**
     * Order, allocation and disable keys are all made from this per-network, per-location id.
     */
    private static String id(AdNetworkType t, String location) {
        return AppAdSupplier.getSupplierId(t.getSupplierName(), location);
    }

    private static void disable(String key) {
        AdPreferences.getInstance().cache(key, true);
    }

    /** Asks the selector again and again for one request, each answer then failing. */
    private static List<AdNetworkType> walk(BaseSelector selector, AdWrapper w) {
        List<AdNetworkType> order = new ArrayList<AdNetworkType>();
        // Each answer is marked failed before the next ask. The cap of 8 ends the walk if a
        // selector keeps giving a failed supplier back.
        for (BaseAdSupplier s; order.size() < 8 && (s = selector.getAdSupplier(w)) != null; w.addToFailedSuppliers(s)) {
            order.add(s.getAdNetworkType());
        }
        return order;
    }

    @Test
    public void percentageDrawsOnlyNetworksWithWeightLeft() throws Exception {
        // the Timer's request passes over networks with no cached ad, never onto one with no weight left
        BaseAdSupplier playhaven = ns.getAdSupplier(PLAYHAVEN);
        // PlayHaven is the one network with a cached ad. Marking it failed below leaves the forced
        // request with none.
        playhaven.preload(MENU);
        waitUntil(() -> playhaven.isAdCached(MENU));
        AdWrapper timer = new AdWrapper(MENU);
        timer.setForcedAd(true);
        timer.addToFailedSuppliers(playhaven);
        // The draw is random, so 100 draws are needed before the null answer means anything.
        for (int i = 0; i < 100; i++) {
            assertNull(new PercentageBasedSelector(ns.getAdSupplierMap(), ns).getAdSupplier(timer));
        }
        // Zero weight for TNK and the disabled Kiwi should leave only MoPub and AdLooper, with
        // PlayHaven already failed.
        AdPreferences.setString(AdConfig.getAdAllocationKey(id(TNK, MENU)), "0");
        disable(AdConfig.getAdDisableKey(id(KIWI, MENU)));
        PercentageBasedSelector selector = new PercentageBasedSelector(ns.getAdSupplierMap(), ns);
        AdWrapper w = new AdWrapper(MENU);
        w.addToFailedSuppliers(ns.getAdSupplier(PLAYHAVEN));
        // 500 draws make it very unlikely that a network wrongly left in would never be drawn.
        for (int i = 0; i < 500; i++) {
            BaseAdSupplier s = selector.getAdSupplier(w);
            assertTrue(i + ": " + s, s != null && EnumSet.of(MOPUB, ADLOOPER).contains(s.getAdNetworkType()));
        }
        // an allocation that is no number leaves its network out of the draw
        AdPreferences.setString(AdConfig.getAdAllocationKey(id(ADLOOPER, MENU)), "none");
        assertSame(ns.getAdSupplier(MOPUB), new PercentageBasedSelector(ns.getAdSupplierMap(), ns).getAdSupplier(w));
    }

    @Test
    public void priorityGoesUpTheOrderSkippingDisabledFailedAndKiwiOutOfCompetition() {
        // An order of 7 moves MoPub behind every other network.
        AdPreferences.setString(AdConfig.getAdOrderKey(id(MOPUB, MENU)), "7");
        // TNK is disabled, so it never appears in the walk.
        disable(AdConfig.getAdDisableKey(id(TNK, MENU)));
        assertEquals(asList(PLAYHAVEN, KIWI, ADLOOPER, MOPUB),
                walk(new PriorityBasedSelector(ns.getAdSupplierMap(), ns), new AdWrapper(MENU)));

        // With this switch off, Kiwi drops out of the priority order.
        AdPreferences.getInstance().cache("kdd_compete_in_mediation_switch", false);
        assertEquals(asList(PLAYHAVEN, ADLOOPER, MOPUB),
                walk(new PriorityBasedSelector(ns.getAdSupplierMap(), ns), new AdWrapper(MENU)));
    }

    private BaseSelector algo(int optimization, int polling, int kdd) {
        // setOptimzationPercentage is spelled that way in AdPreferences.
        AdPreferences.setOptimzationPercentage(optimization);
        AdPreferences.setPollingPercentage(polling);
        AdPreferences.setKDDPercentage(kdd);
        return new PriorityAlgoBasedSelector(ns.getAdSupplierMap(), ns);
    }

    @Test
    public void priorityAlgoOrdersByPollingOrOptimizationRankAndPutsKiwiFirstForKdd() {
        // polling rank 4, optimization rank 1004
        AdPreferences.setString(AdConfig.getAdOrderKey(id(MOPUB, MENU)), "1004");
        // At 100% polling, MoPub ranks by 4 and comes third. At 100% optimization it ranks by 1004
        // and comes last.
        assertEquals(asList(PLAYHAVEN, TNK, MOPUB, ADLOOPER), walk(algo(0, 100, 0), new AdWrapper(MENU)));
        assertEquals(asList(PLAYHAVEN, TNK, ADLOOPER, MOPUB), walk(algo(100, 0, 0), new AdWrapper(MENU)));

        // At 100% KDD, Kiwi is drawn first.
        BaseSelector kdd = algo(0, 0, 100);
        AdWrapper w = new AdWrapper(MENU);
        BaseAdSupplier first = kdd.getAdSupplier(w);
        assertSame(ns.getAdSupplier(KIWI), first);
        w.addToFailedSuppliers(first);
        // a new draw would now give optimization: the request keeps the state it drew
        AdPreferences.getInstance().cache("kdd_compete_in_mediation_switch", false);
        // The switch is off now, yet the rest of the walk still follows the request's
        // KDD_OPTIMIZATION state rather than a new draw.
        assertEquals(asList(PLAYHAVEN, TNK, ADLOOPER, MOPUB), walk(kdd, w));
        assertEquals(PriorityAlgoPurpose.KDD_OPTIMIZATION, w.getPriorityAlgoState());
    }

    @Test
    public void validatorCountsRetriesAndLimits() {
        AdNetworkValidator v = new AdNetworkValidator(ns.getAdSupplierMap(), ns);
        AdWrapper w = new AdWrapper(MENU);
        assertTrue(v.updateAdLimitExceed(w)); // a failed request that no supplier took
        w.setAdSupplier(ns.getAdSupplier(MOPUB)); // fetch_retry 2
        // With fetch_retry 2, only the second counted retry moves the request on to the next
        // supplier.
        assertFalse(v.shouldGetNextAdSupplier(w));
        v.updateAdFetchRetry(w);
        assertFalse(v.shouldGetNextAdSupplier(w));
        v.updateAdFetchRetry(w);
        assertTrue(v.shouldGetNextAdSupplier(w));
        // resetMaps clears the retry count again.
        v.resetMaps(w);
        assertFalse(v.shouldGetNextAdSupplier(w));

        // A plain fetch failure is not a limit and does not move on.
        w.setFailureReason(AdValidator.getFetchFailed(MOPUB));
        assertFalse(v.updateAdLimitExceed(w));
        assertFalse(v.shouldGetNextAdSupplier(w));
        w.setFailureReason(null);
        assertFalse(v.updateAdLimitExceed(w));
        // The limit, all-installed and lifetime-limit failures each count as a limit and move the
        // request on.
        for (AdNetworkType t : asList(MOPUB, PLAYHAVEN, TNK)) {
            w.setAdSupplier(ns.getAdSupplier(t));
            w.setFailureReason(t == MOPUB ? AdValidator.getLimitExceedError(t) : t == TNK
                    ? AdValidator.getAllAdInstalledErrorType(t) : AdValidator.getLifetimeLimitExceedError(t));
            assertTrue(t.toString(), v.updateAdLimitExceed(w));
            assertTrue(t.toString(), v.shouldGetNextAdSupplier(w));
        }
        v.resetMaps(w);
        w.setFailureReason(null);
        assertFalse(v.updateAdLimitExceed(w));
        assertFalse(v.shouldGetNextAdSupplier(w));

        // After a reset, a disabled network gets 0 in both maps, while AdLooper gets 1 retry.
        disable(AdConfig.getAdDisableKey(id(TNK, MENU)));
        v.resetMaps(w);
        assertEquals(0, (int) v.getAdFetchRetryMap(false, MENU).get(TNK));
        assertEquals(0, (int) v.getAdLimitExceedMap(false, MENU).get(TNK));
        assertEquals(1, (int) v.getAdFetchRetryMap(false, MENU).get(ADLOOPER));
    }

    @Test
    public void requestQueueServesOnlyTheLatestAndExpiresOldRequests() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // Records every listener call as name:reason:request id, then forwards it to the
        // aggregator so the queue's real effects still happen.
        AdRequestQueue q = new AdRequestQueue((IAdSupplierListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAdSupplierListener.class}, (p, m, a) -> {
                    calls.add(m.getName() + ":" + a[0] + ":" + ((AdWrapper) a[1]).getAdRequestId());
                    return m.invoke(aggregator(), a);
                }));
        AdWrapper w1 = new AdWrapper(MENU), w2 = new AdWrapper(MENU), w3 = new AdWrapper(MENU);
        q.add(w1);
        q.add(w2);
        q.add(w3);
        w2.setClosed(true);
        // w1 is logged as expired, the closed w2 is dropped without a call, and only the latest
        // request, w3, is served.
        assertSame(w3, q.fetchSuccessfullExpiryValidation(CachingMode.CACHE_DISABLED));
        assertEquals(asList("logAdFetchFailed:SUPPLIER_RESPONSE_EXPIRED:" + w1.getAdRequestId()), calls);
        assertNull(q.poll());

        q.add(w1);
        // A young request on the failure path is returned as it is, with no call.
        assertSame(w1, q.fetchFailedExpiryValidation());
        assertFalse(w1.isExpired());
        assertEquals(1, calls.size());

        // These test expiry values let a new request become expirable soon. The wait makes sure it
        // is before it is queued.
        aggregator().setAdExpiryTestParam(60000, 30000, 0);
        final AdWrapper old = new AdWrapper(MENU);
        waitUntil(old::canExpireRequest);
        q.add(old);
        assertSame(old, q.fetchSuccessfullExpiryValidation(CachingMode.CACHE_DISABLED));
        assertTrue(old.isExpired());
        String req = ":SUPPLIER_RESPONSE_EXPIRED:" + old.getAdRequestId();
        // On the success path an expired request is logged and reported through
        // onAdRequestExpired. The game then hears a load failure naming the reason and the
        // request.
        assertEquals(asList("logAdFetchSuccessfull" + req, "onAdRequestExpired" + req), calls.subList(1, 3));
        assertEquals(asList("onInterstitialAdLoadFailed"), heard.subList(0, 1));
        assertTrue(heard.get(1), heard.get(1).contains("SUPPLIER_RESPONSE_EXPIRED")
                && heard.get(1).contains(String.valueOf(old.getAdRequestId())));

        q.add(old); // already expired: logged, the client is not told again
        q.fetchFailedExpiryValidation();
        assertEquals("logAdFetchFailed" + req, calls.get(3));
        // Only the failure log was added, with no second onAdRequestExpired.
        assertEquals(4, calls.size());
        assertEquals(2, heard.size());
    }
}
