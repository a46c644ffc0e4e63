package com.draviria.ads.service;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.draviria.ads.AdPreferences;
import com.ralralio.yatzygfree.GameTest;
import com.ralralio.yatzygfree.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The receiver alone, as Android runs it, against the backend stand-in (no game started). */
public class InstallReferrerReceiverTest extends GameTest {

    private static final String[] UTM = {"utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_other"};
    private final Context context = RuntimeEnvironment.getApplication();
    private int seen;

    @Before
    @Override
    public void startGame() throws Exception {
        // Replaces GameTest's start: no activity is built, only the server URL and the
        // preferences.
        System.setProperty("adlooper.server_url", backend().getBaseUrl());
        AdPreferences.getInstance(context);
        // The backend is shared by every test, so only requests made after this count are looked
        // at.
        seen = backend().getRequests().size();
    }

    private void receive(String action) {
        Intent intent = new Intent(action).putExtra("referrer", "utm_source=news&utm_medium=mail&utm_campaign=spring");
        new InstallReferrerReceiver().onReceive(context, intent);
    }

    /** The requests made since the test began whose path and query start with prefix. */
    private static List<String> sent(String prefix, int from) throws Exception {
        List<String> all = backend().getRequests(), found = new ArrayList<String>();
        for (String r : all.subList(from, all.size())) {
            if (r.startsWith(prefix)) found.add(r);
        }
        return found;
    }

    private void awaitSent(final String prefix, final int count) throws Exception {
        waitUntil(() -> sent(prefix, seen).size() >= count);
    }

    @Test
    public void storesTheUtmDetailsAndSendsThemOncePerInstall() throws Exception {
        AdPreferences.setString("user_id", "user-7");
        receive("com.android.vending.INSTALL_REFERRER");
        // Content and other are absent from the referrer and are stored as "organic".
        String[] expected = {"news", "mail", "spring", "organic", "organic"};
        for (int i = 0; i < UTM.length; i++) {
            assertEquals(expected[i], AdPreferences.getString(UTM[i]));
        }
        awaitSent("/event?type=app_install&user_id=user-7", 1);
        awaitSent("/update_utm_details?user_id=user-7&", 1);
        assertEquals(1, sent("/update_utm_details?", seen).size());
        // The query lists source, campaign, medium, content and other in that order, not in the
        // referrer's order.
        assertTrue(sent("/update_utm_details?", seen).get(0).endsWith("&utm_source=news&utm_campaign=spring"
                + "&utm_medium=mail&utm_content=organic&utm_other=organic"));
        // a reinstall brings the referrer again: the receiver sends the details again
        receive("com.android.vending.INSTALL_REFERRER");
        awaitSent("/update_utm_details?", 2);
    }

    @Test
    public void anUnknownUsersUtmDetailsGoOnceTheFirstSettingsBringTheUserId() throws Exception {
        receive("com.android.vending.INSTALL_REFERRER");
        // With no user id yet, the install event carries -1 and the UTM details wait.
        awaitSent("/event?type=app_install&user_id=-1", 1);
        assertTrue(sent("/update_utm_details?", seen).isEmpty());
        // The first start brings user-1001 and sends the details. The second start, after 500 ms,
        // must not send them again.
        for (int start = 1; start <= 2; start++) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            awaitSettings();
            if (start == 1) awaitSent("/update_utm_details?user_id=user-1001&", 1);
            Thread.sleep(500);
            controller.pause().stop().destroy();
        }
        List<String> updates = sent("/update_utm_details?", seen);
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).endsWith("&utm_source=news&utm_campaign=spring&utm_medium=mail"
                + "&utm_content=organic&utm_other=organic"));
    }

    @Test
    public void anotherActionStoresNothing() throws Exception {
        AdPreferences.setString("user_id", "user-7");
        receive("android.intent.action.PACKAGE_ADDED");
        for (String key : UTM) {
            assertNull(AdPreferences.getString(key));
        }
        // A wrong action stores nothing and is reported as an exception event.
        awaitSent("/event?type=exception&comments=install_referrer_action_incorrect", 1);
        assertTrue(sent("/update_utm_details?", seen).isEmpty());
    }
}
