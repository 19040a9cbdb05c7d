package com.cyvazo.capture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvazo.capture.aws.AWSUtil;
import com.cyvazo.capture.utils.MyPreferences;

import java.lang.reflect.Field;
import java.util.Map;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The stand-in server for the tests: one port per JVM, fresh seed data on each start. The app's
 * singletons outlive a Robolectric test's application, so a fresh start forgets them too.
 */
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
        try {
            Field preferences = MyPreferences.class.getDeclaredField("sharedInstance");
            preferences.setAccessible(true);
            preferences.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AWSUtil.sCredProvider = null;
        AWSUtil.sS3Client = null;
        AWSUtil.sTransferUtility = null;
        return port;
    }

    /** The server down, as when it can't be reached. */
    public static void stop() {
        StubServer.stop();
    }

    /** The last position the user sent to the stand-in (Kotlin tests can't see stubs/server's sources). */
    public static Map<String, Object> userLocation(String login) {
        return StubServer.userLocation(login);
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks finish on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
