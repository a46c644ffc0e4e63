package com.ralralio.yatzygfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import adbackend.BackendServer;

/**
 * The start command (`mvn -q test -Dtest=Start`, excluded from the normal test run): runs the game's
 * Java side on Robolectric against the stand-in ad backend serving stubs/backend.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(new File(System.getProperty("backend.dir", "stubs/backend")));
        server.start();
        try {
            System.setProperty("adlooper.server_url", server.getBaseUrl());
            if (System.getProperty("gms.signed_in_player") == null) {
                System.setProperty("gms.signed_in_player", "Yatzy Player");
            }
            ShadowLog.stream = System.out;
            System.out.println("Start: ad backend at " + server.getBaseUrl());

            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).create().start().resume();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Start: backend requests:");
            for (String request : server.getRequests()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }
}
