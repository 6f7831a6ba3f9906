package com.fenvozo.wiserair_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import wisercloud.CloudServer;

/**
 * Shared test support: the cloud replacement, started once per test JVM and pointed at by the
 * wiser.url setting, and waiting for work that runs on background threads (AsyncTask, Volley)
 * and posts back to the main looper.
 */
public final class AppTest {

    private static CloudServer server;

    private AppTest() {
    }

    /** The running cloud replacement, reset to its seed. */
    public static synchronized CloudServer cloud() {
        if (server == null) {
            server = CloudServer.start(0);
            System.setProperty("wiser.url", server.url());
        }
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds; false if it does not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets background work and the main looper run for a while. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }
}
