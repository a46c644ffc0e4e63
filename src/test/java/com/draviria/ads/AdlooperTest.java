/*
 * Drives the ad library end to end inside a Robolectric MainActivity. Each test waits for the
 * settings, asks the Adlooper for ads, and then checks the listener calls collected in heard, by
 * count and by order. It also checks the views placed in ad containers, the activities started and
 * the requests the test backend received. Some tests reach into suppliers and delegates by
 * reflection to fire network callbacks directly. restartOffline rebuilds the activity against an
 * unreachable server, so that only settings already stored can serve.
 */
package com.draviria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.draviria.ads.suppliers.CustomMopubDelegate;
import com.draviria.extras.FiveStarView;
import com.mopub.mobileads.MoPubInterstitial;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;
import com.ralralio.yatzygfree.GameTest;
import com.ralralio.yatzygfree.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Every call of Adlooper, made on the Adlooper that MainActivity's GoogleSocial holds. */
public class AdlooperTest extends GameTest {

    /**
     * Counts the heard entries that begin with call, so entries carrying detail after the callback
     * name are counted too; with heard holding onBannerAdDisplay, onSquareAdDisplay,
     * onBannerAdDisplay, count("onBannerAdDisplay") is 2.
     */
    private int count(String call) {
        int n = 0;
        for (String h : heard) {
            if (h.startsWith(call)) n++;
        }
        return n;
    }

    /**
     * Writes a common parameter through the AdPreferences cache under its common parameter key,
     * the same store BaseAdSupplier.isSaveClickEnabled reads with getStringFromCache.
     */
    private void setParam(String name, String value) {
        AdPreferences.getInstance().cache(AdConfig.getCommonParamKey(name), value);
    }

    /**
     * Sends a single ACTION_UP at the view's origin with no ACTION_DOWN before it; the xpromo test
     * below expects that alone to dismiss the unit.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The game starts again while the backend cannot be reached: the stored settings serve. */
    private void restartOffline(boolean awaitStoredSettings) throws Exception {
        // The old activity is taken through pause, stop and destroy before the new one is built,
        // so it is finished before its replacement starts.
        controller.pause().stop().destroy();
        // Port 1 on localhost has no backend, so the new activity cannot reach the server.
        System.setProperty("adlooper.server_url", "http://localhost:1/");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Calls heard during the restart are dropped and the listener is attached to the new
        // activity's Adlooper, so assertions see only what follows.
        heard.clear();
        adlooper().setAdLooperListener(listener);
        // Callers pass false after clearPrefs, when there are no stored settings to wait for.
        if (awaitStoredSettings) {
            awaitSettings();
        }
    }

    @Test
    public void interstitialShowsClicksAndDismisses() throws Exception {
        awaitSettings();
        adlooper().showAd("main_menu", 2);
        awaitHeard("onInterstitialAdDisplay");
        CustomMopubDelegate mopub = (CustomMopubDelegate) field(supplier(AdNetworkType.MOPUB), "supplierDelegate");
        // The MoPub delegate's click callback is fired by hand with a null argument; the dismiss
        // that follows comes without the test closing anything.
        mopub.onInterstitialClicked(null);
        awaitHeard("onInterstitialAdDismiss");
        // The exact list also proves that nothing besides display, click and dismiss was reported.
        assertEquals(Arrays.asList("onInterstitialAdDisplay", "onInterstitalAdClick", "onInterstitialAdDismiss"), heard);
    }

    @Test
    public void failingNetworksGiveWayToTheNextUntilNoneIsLeft() throws Exception {
        awaitSettings();
        // Blanking MoPub's app identifier and restarting offline keeps the other stored settings,
        // so game_over falls through to the next network; the started FullScreen activity shows
        // PlayHaven served it.
        AdPreferences.setString(AdConfig.getAppIdentifierKey("mopub"), "");
        restartOffline(true);
        adlooper().showAd("game_over", 0);
        awaitHeard("onInterstitialAdDisplay");
        assertEquals(FullScreen.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With PlayHaven blanked too, no network is left: the interstitial load fails first, then
        // the request as a whole fails with a reason containing adlooper_fetch_failed.
        AdPreferences.setString(AdConfig.getAppIdentifierKey("playhaven"), "");
        restartOffline(true);
        adlooper().showAd("game_over", 0);
        awaitHeard("onAdRequestFailed");
        assertEquals("onInterstitialAdLoadFailed", heard.get(0));
        assertTrue(heard.get(1).contains("adlooper_fetch_failed"));
    }

    @Test
    public void unknownPlacementAndMissingSettingsFailTheRequest() throws Exception {
        awaitSettings();
        // An unknown placement fails at once, with no wait before the assertion.
        adlooper().showAd("nowhere", 0);
        assertEquals("onInterstitialAdLoadFailed", heard.get(0));
        // After clearPrefs and an offline restart without waiting, no settings exist, so showAd()
        // with no arguments must produce exactly the two failure calls.
        adlooper().clearPrefs();
        restartOffline(false);
        adlooper().showAd();
        assertEquals(2, heard.size());
        assertEquals("onInterstitialAdLoadFailed", heard.get(0));
        assertTrue(heard.get(1).startsWith("onAdRequestFailed:"));
    }

    @Test
    public void bannerAndSquareShowInTheirContainersRefreshAndClose() throws Exception {
        awaitSettings();
        // A refresh interval of one makes both slots refresh repeatedly within the test's waits.
        setParam("refresh_interval", "1");
        RelativeLayout bannerBox = new RelativeLayout(activity);
        RelativeLayout squareBox = new RelativeLayout(activity);
        adlooper().showAd("bottom_banner", 0, bannerBox);
        awaitHeard("onBannerAdDisplay");
        Thread.sleep(500); // the two slots' refreshes half an interval apart
        adlooper().showAd("square_box", 0, squareBox);
        awaitHeard("onSquareAdDisplay");
        assertTrue(bannerBox.getChildAt(0) instanceof BannerView);
        assertTrue(squareBox.getChildAt(0) instanceof BannerView);
        // both on MoPub: each slot's refresh is answered in its own slot, again and again
        waitUntil(() -> count("onBannerAdDisplay") >= 4 && count("onSquareAdDisplay") >= 4);

        // Closing the banner dismisses it once and empties only its own container; the square slot
        // keeps its view.
        adlooper().onBannerCloseButtonClick();
        idle();
        assertEquals(1, count("onBannerAdDismiss"));
        assertEquals(0, bannerBox.getChildCount());
        assertEquals(1, squareBox.getChildCount());
    }

    @Test
    public void aBannerClosedWhileItsRefreshLoadsStaysClosed() throws Exception {
        awaitSettings();
        RelativeLayout box = new RelativeLayout(activity);
        // The banner is asked of the adlooper supplier directly, with supplier id 1 as given.
        adlooper().showAdBySupplier("adlooper", "bottom_banner", "1", 0, box);
        awaitHeard("onBannerAdDisplay");
        BannerView banner = aggregator().getBannerView();
        banner.refreshBanner(); // RefreshRunner's call at each interval: the next campaign
        waitUntil(() -> count("onBannerAdDisplay") == 2);
        // This refresh is still loading when closeAd(false) runs; the expected list has only two
        // displays before the dismiss, so a refresh answered after the close must not show the
        // banner again.
        banner.refreshBanner();
        adlooper().closeAd(false);
        idle();
        assertEquals(0, box.getChildCount());
        assertEquals(Arrays.asList("onBannerAdDisplay", "onBannerAdDisplay", "onBannerAdDismiss"), heard);
    }

    @Test
    public void adsShowAgainAfterAStopAndStart() throws Exception {
        awaitSettings();
        // The activity goes through a full stop and start before any request; interstitial, banner
        // and square must each still display afterwards.
        controller.pause().stop().start().resume();
        adlooper().showAd("main_menu", 0);
        awaitHeard("onInterstitialAdDisplay");
        adlooper().showAd("bottom_banner", 0);
        awaitHeard("onBannerAdDisplay");
        adlooper().showAd("square_box", 0, new RelativeLayout(activity));
        awaitHeard("onSquareAdDisplay");
    }

    @Test
    public void backPressAndCloseAdCloseWhatShows() throws Exception {
        awaitSettings();
        // Back press reports false when nothing shows, true when it hides the visible
        // interstitial, and false again once it is gone.
        assertFalse(adlooper().onBackPressed());
        adlooper().showAdBySupplier("adlooper", "main_menu", "1", 0, null);
        awaitHeard("onInterstitialAdDisplay");
        InterstitialView interstitial = aggregator().getInterstitialView();
        assertTrue(interstitial.isAdVisible());
        assertTrue(adlooper().onBackPressed());
        idle();
        assertFalse(interstitial.isAdVisible());
        assertFalse(adlooper().onBackPressed());

        adlooper().showAd("bottom_banner", 0);
        awaitHeard("onBannerAdDisplay");
        // closeAd(true) hides the banner and reports its dismiss, completing the exact sequence
        // asserted below.
        adlooper().closeAd(true);
        idle();
        assertFalse(aggregator().getBannerView().isAdVisible());
        assertEquals(Arrays.asList("onInterstitialAdDisplay", "onInterstitialAdDismiss", "onBannerAdDisplay",
                "onBannerAdDismiss"), heard);
    }

    @Test
    public void showAdBySupplierAsksOnlyThatNetwork() throws Exception {
        awaitSettings();
        // Requests made before this call are skipped by starting the check at this index.
        int before = backend().getRequests().size();
        adlooper().showAdBySupplier("tnk", "main_menu", "12", 0, null);
        awaitHeard("onInterstitialAdDisplay");
        for (String request : backend().getRequests().subList(before, backend().getRequests().size())) {
            // Any network_requested request made for this call must name tnk; other kinds of
            // request are not checked.
            assertFalse(request, request.contains("network_requested") && !request.contains("network=tnk"));
        }
    }

    @Test
    public void preloadCachedAdsAndTheTimer() throws Exception {
        awaitSettings();
        // No interstitial is ready before the first show.
        assertFalse(adlooper().isAdReady("main_menu"));
        adlooper().showAd("main_menu", 0);
        awaitHeard("onInterstitialAdDisplay");
        CustomMopubDelegate mopub = (CustomMopubDelegate) field(supplier(AdNetworkType.MOPUB), "supplierDelegate");
        // Dismissing MoPub's interstitial through its delegate is followed by a new main_menu ad
        // being preloaded, which isAdReady then reports.
        mopub.onInterstitialDismissed(null);
        waitUntil(() -> adlooper().isAdReady("main_menu"));

        // at game_over the house ads are asked first; the Timer shows MoPub's cached ad while they are slow
        AdPreferences.setString(AdConfig.getAdOrderKey(AppAdSupplier.getSupplierId("adlooper", "game_over")), "0");
        setParam("timer_offset", "300");
        adlooper().setAdExpiryTestParam(60000, 30000, 600);
        heard.clear();
        adlooper().showAd("game_over", 0);
        Thread.sleep(1000);
        waitUntil(() -> count("onInterstitialAdDisplay") == 1);
        // MoPub's interstitial is no longer ready, which shows its cached ad was the one
        // displayed.
        assertFalse(((MoPubInterstitial) field(supplier(AdNetworkType.MOPUB), "mInterstitial")).isReady());
        Thread.sleep(300);
        idle();
        // After a further wait, a late answer for the same request must not add a second display.
        assertEquals(1, count("onInterstitialAdDisplay"));

        // showCachedAd for kiwi with id 101 must show an interstitial whose title comes from that
        // campaign.
        adlooper().showCachedAd("kiwi", 101);
        waitUntil(() -> aggregator().getInterstitialView().isAdVisible());
        assertEquals("Farkle Dice", aggregator().getInterstitialView().contentView.titleView.getText().toString());
    }

    @Test
    public void xpromoUnitShowsItsCloseButtonAfterItsInterval() throws Exception {
        awaitSettings();
        // The close button joins the xpromo view only after its interval passes, hence the wait
        // for it to have a parent.
        setParam("xpromo_unit_interval", "1");
        adlooper().showXpromoAd(2);
        awaitHeard("onSquareAdDisplay");
        final BannerView square = aggregator().getSquareView();
        waitUntil(() -> square.getChildAt(0) instanceof XpromoContentView);
        final XpromoContentView xpromo = (XpromoContentView) square.getChildAt(0);
        waitUntil(() -> xpromo.closeButton.getParent() != null);
        touch(xpromo.closeButton);
        assertEquals(Arrays.asList("onSquareAdDisplay", "onSquareAdDismiss"), heard);
    }

    @Test
    public void ratingPopupShowsOnceItsAssetsArePresentAndFiveStarsOpenTheMarket() throws Exception {
        awaitSettings();
        // The popup cannot show before its assets are downloaded, so the test waits for the asset
        // request and then for the view to report them ready.
        waitUntil(() -> backend().getRequests().contains("/assets/popup_ok_button.png"));
        final FiveStarView popup = (FiveStarView) field(aggregator(), "fiveStarView");
        waitUntil(() -> popup.arePopupAssetsReady());
        adlooper().requestRating("level_end", 3, null);
        waitUntil(() -> popup.isPopupActive());
        // Back press closes an active rating popup and reports true.
        assertTrue(adlooper().onBackPressed());
        idle();
        assertFalse(popup.isPopupActive());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // A Play Store activity is registered for the market intent, so the ok button has
        // something to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        adlooper().requestRating(4);
        waitUntil(() -> popup.isPopupActive());
        ((RatingBar) field(popup, "ratingBar")).setRating(5);
        ((Button) field(popup, "okButton")).performClick();
        idle();
        // Five stars and ok open the market page for this package and close the popup.
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(popup.isPopupActive());
        // The rate_app_clicked event must carry an empty trigger_name, since requestRating(4) gave
        // none: "/event?type=rate_app_clicked&trigger_name=&x=1" matches, one with
        // trigger_name=level_end does not.
        waitUntil(() -> backend().getRequests().stream().anyMatch(r -> r.startsWith("/event?type=rate_app_clicked")
                && r.matches(".*trigger_name=(&.*|$)")));
    }

    @Test
    public void playHavenResultReachesItsAdThroughTheActivity() throws Exception {
        awaitSettings();
        // An accepted full screen with a Launch dismiss counts as a click before the dismiss; the
        // cancelled NoThanks one reports only display and dismiss.
        showPlayHavenAndAnswer(1, Activity.RESULT_OK, PlayHavenView.DismissType.Launch);
        awaitHeard("onInterstitialAdDismiss");
        showPlayHavenAndAnswer(2, Activity.RESULT_CANCELED, PlayHavenView.DismissType.NoThanks);
        waitUntil(() -> count("onInterstitialAdDismiss") == 2);
        assertEquals(Arrays.asList("onInterstitialAdDisplay", "onInterstitalAdClick", "onInterstitialAdDismiss",
                "onInterstitialAdDisplay", "onInterstitialAdDismiss"), heard);
    }

    /** Shows PlayHaven's ad (the shown-th display) and delivers its full screen result as Android does. */
    private void showPlayHavenAndAnswer(int shown, int resultCode, PlayHavenView.DismissType dismissType)
            throws Exception {
        // PlayHaven is asked directly, with supplier id 14 as given.
        adlooper().showAdBySupplier("playhaven", "main_menu", "14", 0, null);
        waitUntil(() -> count("onInterstitialAdDisplay") == shown);
        Intent fullScreen;
        // Started intents without a component are passed over until the explicit full screen
        // intent is reached.
        do {
            fullScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (fullScreen.getComponent() == null);
        // The result and its dismiss type are delivered to the activity as Android would, so
        // PlayHaven's ad learns the outcome only through the activity.
        shadowOf(activity).receiveResult(fullScreen, resultCode,
                new Intent().putExtra(PlayHavenView.BUNDLE_DISMISS_TYPE, dismissType));
    }

    @Test
    public void placementTypesLifecycleAndOrientation() throws Exception {
        awaitSettings();
        // A known placement gives its unit type; an unknown one gives null.
        assertEquals(AdUnitType.BANNER, adlooper().getAdUnitTypeFromPlacement("bottom_banner"));
        assertNull(adlooper().getAdUnitTypeFromPlacement("nowhere"));
        adlooper().showAd("bottom_banner", 0);
        awaitHeard("onBannerAdDisplay");
        BannerView banner = aggregator().getBannerView();
        View mopubBanner = banner.getChildAt(0);
        // Pausing the activity pauses the banner and hides MoPub's view; resuming restores both.
        controller.pause();
        assertTrue(banner.isPaused());
        assertEquals(View.GONE, mopubBanner.getVisibility());
        controller.resume();
        assertFalse(banner.isPaused());
        assertEquals(View.VISIBLE, mopubBanner.getVisibility());
        // After an orientation change the banner is still visible.
        adlooper().onOrientationChange();
        assertTrue(banner.isAdVisible());
    }
}
