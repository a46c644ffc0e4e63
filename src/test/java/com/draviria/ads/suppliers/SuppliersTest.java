package com.draviria.ads.suppliers;

import static com.draviria.ads.AdNetworkType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdLooperListener;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.InterstitialView;
import com.mopub.mobileads.MoPubInterstitial;
import com.ralralio.yatzygfree.GameTest;
import com.tnkfactory.ad.TnkSession;

import jp.co.imobile.android.AdRequestResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class SuppliersTest extends GameTest {

    /** Asks the supplier alone (as showAdBySupplier does) and returns the failure the request ends with. */
    private String fail(BaseAdSupplier s, String placement) throws Exception {
        AdWrapper w = new AdWrapper(placement);
        w.setRequestedSupplier(s);
        s.requestAd(w);
        waitUntil(w::isAllAdnetworksTried);
        return w.getFailureReason();
    }

    private static boolean sent(String... parts) throws Exception {
        // Path and query are split at '?' and '&', so each part must match a whole segment, in any
        // order.
        return backend().getRequests().stream()
                .anyMatch(r -> Arrays.asList(r.split("[?&]")).containsAll(Arrays.asList(parts)));
    }

    /** The TNK SDK's ad calls so far. */
    private static long tnkLoads() {
        // Each TNK load logs a message starting with showCpc, so the count is the number of loads.
        return ShadowLog.getLogsForTag("TnkSession").stream().filter(l -> l.msg.startsWith("showCpc")).count();
    }

    @Test
    public void aRunningFetchQueuesRequestsUntilItsLockExpires() throws Exception {
        awaitSettings();
        BaseAdSupplier tnk = supplier(TNK);
        tnk.requestAd(new AdWrapper("main_menu"));
        tnk.requestAd(new AdWrapper("main_menu"));
        idle();
        // The second request came while the first fetch held the lock: it waits, and nothing is
        // loaded for it.
        assertEquals(1, tnkLoads());
        assertEquals(Arrays.asList("onInterstitialAdDisplay"), heard);

        tnk.requestAd(new AdWrapper("main_menu"));
        // A 1 ms lock and the 5 ms sleep let the lock expire, so both later requests load: 3 in
        // all.
        aggregator().setAdExpiryTestParam(60000, 1, 30000);
        Thread.sleep(5);
        tnk.requestAd(new AdWrapper("main_menu"));
        idle();
        assertEquals(3, tnkLoads());
    }

    @Test
    public void eachNetworkAnswersItsFailure() throws Exception {
        awaitSettings();
        // no i-mobile ids: the validity check refuses the request before any load
        AdPreferences.setString(AdConfig.getAppIdentifierKey("imobile"), "");
        assertEquals(AdValidator.getFetchFailed(IMOBILE),
                fail(new ImobileAdSupplier(activity, aggregator(), IMOBILE), "bottom_banner"));

        // An empty MoPub signature fails the request before any load.
        AdPreferences.setString(AdConfig.getAppSignatureKey("mopub"), "");
        MopubAdSupplier mopub = new MopubAdSupplier(activity, aggregator(), MOPUB);
        assertEquals(AdValidator.getFetchFailed(MOPUB), fail(mopub, "bottom_banner"));
        // MoPub refuses the interstitial's ad unit: its error code is appended
        mopub.mInterstitial = new MoPubInterstitial(activity, "");
        mopub.mInterstitial.setInterstitialAdListener(mopub.getDelegate());
        assertEquals(AdValidator.getFetchFailed(MOPUB) + ", MoPub error code: MISSING_AD_UNIT_ID",
                fail(mopub, "main_menu"));
        // the game finished: onStop destroyed the interstitial, a late request still gets its answer
        mopub.onStop();
        assertEquals(AdValidator.getFetchFailed(MOPUB) + ", MoPub error code: INTERNAL_ERROR",
                fail(mopub, "main_menu"));

        // TNK started with an empty id fails its fetch.
        TnkSession.initInstance(activity, "");
        assertEquals(AdValidator.getFetchFailed(TNK), fail(supplier(TNK), "main_menu"));
        // a PlayHaven placement with no tag
        AdPreferences.setString(AdConfig.getAppNetworkKeyAuxKey("playhaven"), "");
        assertEquals(AdValidator.getFetchFailed(PLAYHAVEN), fail(supplier(PLAYHAVEN), ""));
    }

    @Test
    public void iMobileFreesItsFetchLockWhenTheGamesListenerThrows() throws Exception {
        awaitSettings();
        idle();
        // Every listener call throws. The fetch lock must still be freed after display and after
        // failure.
        adlooper().setAdLooperListener((AdLooperListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdLooperListener.class}, (p, m, a) -> {
                    heard.add(m.getName());
                    throw new IllegalStateException(m.getName());
                }));
        BaseAdSupplier imobile = supplier(IMOBILE);
        adlooper().showAdBySupplier("imobile", "bottom_banner", "13", 0, null);
        awaitHeard("onBannerAdDisplay");
        assertFalse((Boolean) field(imobile, "adFetchLock"));

        adlooper().showAdBySupplier("imobile", "bottom_banner", "13", 0, null);
        ((CustomIMobileDelegate) field(imobile, "supplierDelegate"))
                .onFailed(new AdRequestResult(AdRequestResult.ResultType.FAILED), null);
        // Runs one main-looper task at a time. The isIdle check turns a missing failure callback
        // into a failed test instead of an endless loop.
        while (!heard.contains("onBannerAdLoadFailed")) {
            assertFalse(shadowOf(Looper.getMainLooper()).isIdle()); // an empty queue fails, not hangs
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse((Boolean) field(imobile, "adFetchLock"));
    }

    @Test
    public void houseAdsStopAtTheLimitAndWhenAllAreInstalled() throws Exception {
        awaitSettings();
        BaseAdSupplier kiwi = supplier(KIWI);
        // A shown count of 2 for house ad 101 puts Kiwi at its limit.
        AdPreferences.setString(AdConfig.kiwiDirectAdCountKey("101"), "2");
        assertEquals(AdValidator.getLimitExceedError(KIWI), fail(kiwi, "main_menu"));

        // Installing this package leaves no house ad whose app is not installed.
        PackageInfo farkle = new PackageInfo();
        farkle.packageName = "com.example.farkle";
        shadowOf(activity.getPackageManager()).installPackage(farkle);
        assertEquals(AdValidator.getAllAdInstalledErrorType(KIWI), fail(kiwi, "main_menu"));
    }

    @Test
    public void houseInterstitialInstallSavesTheClickAndOpensTheCampaign() throws Exception {
        awaitSettings();
        adlooper().showAdBySupplier("adlooper", "main_menu", null, 0, null);
        InterstitialView view = aggregator().getInterstitialView();
        waitUntil(view::isAdVisible);
        Object content = field(view, "contentView");
        assertEquals("Solitaire Classic", ((TextView) field(content, "titleView")).getText().toString());
        String id = "request_id=" + view.getActiveAdWrapper().getAdRequestId();

        // Clears what was heard, so only the click and the dismiss remain.
        heard.clear();
        ((Button) field(content, "installButton")).performClick();
        awaitHeard("onInterstitialAdDismiss");
        // onInterstitalAdClick is spelled that way in AdLooperListener.
        assertEquals(Arrays.asList("onInterstitalAdClick", "onInterstitialAdDismiss"), heard);
        assertTrue(sent("/save_click", "campaign_id=1", id));
        assertEquals("http://example.com/install/solitaire", shadowOf(activity).getNextStartedActivity().getDataString());
        // The close event may arrive after the click's callbacks, so it is awaited.
        waitUntil(() -> sent("type=ad_closed", id, "detail=user_clicked"));
    }
}
