package com.ralralio.yatzygfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.ads.AdLooperListener;
import com.draviria.ads.AdNetworkSupplier;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.Adlooper;
import com.draviria.ads.Aggregator;
import com.draviria.ads.suppliers.BaseAdSupplier;
import com.torletor.Google.GoogleSocial;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import adbackend.BackendServer;

/** Runs the game as the app joins it: MainActivity, GoogleSocial's Adlooper, the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    /**
     * Static, so one backend is started and shared across every test class in the run.
     */
    private static BackendServer backend;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The AdLooperListener calls heard, in order (onAdRequestFailed with its data after a colon). */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();
    protected AdLooperListener listener;

    protected static BackendServer backend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(new File("stubs/backend"));
            backend.start();
        }
        return backend;
    }

    @Before
    public void startGame() throws Exception {
        // Set before the activity is built, so the app talks to the stub backend from its first
        // request.
        System.setProperty("adlooper.server_url", backend().getBaseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The proxy returns null for every call. A listener method with a primitive return type
        // would throw on unboxing.
        listener = (AdLooperListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdLooperListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Keeps the first argument after a colon, so awaitHeard can match by
                        // prefix.
                        heard.add(method.getName() + (args == null ? "" : ":" + args[0]));
                        return null;
                    }
                });
        adlooper().setAdLooperListener(listener);
    }

    /** Waits until the Aggregator has stored the backend's settings and built its suppliers. */
    protected void awaitSettings() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // networkSupplier stays null until the settings are stored and the suppliers are
                // built.
                return field(aggregator(), "networkSupplier") != null;
            }
        });
    }

    protected void awaitHeard(final String call) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String h : heard) {
                    if (h.startsWith(call)) return true;
                }
                return false;
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails after 10 s rather than hanging a test whose condition never holds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted main-looper work before each check, because callbacks land there.
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // The short sleep lets background threads, such as backend calls, make progress
            // between checks.
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Adlooper adlooper() {
        // adlooper is a static field of GoogleSocial, so the class itself is passed.
        return (Adlooper) field(GoogleSocial.class, "adlooper");
    }

    protected Aggregator aggregator() {
        return (Aggregator) field(adlooper(), "aggregator");
    }

    protected BaseAdSupplier supplier(AdNetworkType type) {
        return ((AdNetworkSupplier) field(aggregator(), "networkSupplier")).getAdSupplier(type);
    }

    /** Reads a field the program keeps to itself (a Class for a static one). */
    protected static Object field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses, since the field may be declared in a base class.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
