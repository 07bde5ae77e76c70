package com.lordelia.jefactotymp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, where startService and
 * bindService are only recorded: each service is created once, started intents reach its
 * onStartCommand, and a bind made with a served intent gets that service's binder.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric records each bind among the started services too: those are not starts
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    ServiceHost() {
        // LocalBroadcastManager keeps one instance for the whole run: a new one keeps the screens
        // and services that earlier tests left running from answering this test's broadcasts
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = this.services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            this.services.put(type, service);
        }
        return (T) service;
    }

    /** Every bind made with an intent equal to this one (action, data, component) gets the service's binder. */
    <T extends Service> T serveBind(Intent intent, Class<T> type) {
        T service = service(type);
        this.bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this.app, type), service.onBind(intent));
        return service;
    }

    /**
     * Serves the binds the screen and the player make: the cache service first, since the player
     * binds it when created, then the player's START intent.
     */
    void serveAppBinds() {
        serveBind(new Intent(this.app, AudioCacheService.class), AudioCacheService.class);
        serveBind(new Intent("com.lordelia.jefactotymp3.audio.action.START", null, this.app, AudioService.class), AudioService.class);
    }

    /** Hands every intent started so far to its service, then idles the main looper. */
    int deliverStarted() {
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            if (this.bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++this.startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /**
     * Delivers started intents and idles, letting background threads run, until the condition
     * holds; fails after the timeout.
     */
    void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
