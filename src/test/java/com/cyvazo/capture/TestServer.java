package com.cyvazo.capture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The stand-in server for the tests: one port per JVM, fresh seed data on each start. */
public final class TestServer {

    private static int port;

    private TestServer() {
    }

    public static synchronized int fresh() {
        if (port != 0) {
            StubServer.stop();
        }
        port = StubServer.start(port);
        StubServer.pointAppAt(port);
        return port;
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks finish on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
