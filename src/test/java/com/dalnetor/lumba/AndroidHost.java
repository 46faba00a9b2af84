package com.dalnetor.lumba;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the services the app starts: under Robolectric a started service does
 * not run by itself. Each service class gets one instance, created on its first start, which
 * receives every later start command as on a device.
 */
final class AndroidHost {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Runs each service start recorded so far, and those these start in turn. Returns how many.
     */
    int runStartedServices() {
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        int count = 0;
        for (Intent intent; (intent = application.getNextStartedService()) != null; count++) {
            start(intent);
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Runs started services and delivers the main thread's messages until the condition holds, for
     * at most ten seconds.
     */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
