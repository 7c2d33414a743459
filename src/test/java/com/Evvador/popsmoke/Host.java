/*
 * Test helper that stands in for the Android system around services: it launches an IntentService
 * for an explicit intent, runs its worker looper to completion and then flushes the main looper so
 * the service's broadcasts reach registered receivers. Tests can also drain every service started
 * through the application, or poll the main looper until a condition holds.
 */
package com.Evvador.popsmoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Plays Android's part for the tests: starts the services the code asked for and runs their work. */
final class Host {
    /** Starts the intent's IntentService, runs its worker to the end, then delivers the broadcasts. */
    static Service run(Intent intent) throws ClassNotFoundException {
        // The intent must name its service class explicitly, because the class is resolved from
        // the intent's component.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // The IntentService keeps its worker looper in the private mServiceLooper field, and
        // onHandleIntent runs only when that looper is idled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Local broadcasts sent by the worker are delivered on the main looper, so this step must
        // come after the worker finishes.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs every service started with startService or startForegroundService until none is left. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // The loop stops only when no started intent is left, so services started by a service run
        // in this loop are picked up as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Waits for background work (AsyncTask) whose result comes through the main looper. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 10 ms, about two seconds, without failing, so the caller
        // must assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
