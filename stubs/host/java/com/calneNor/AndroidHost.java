package com.calneNor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the part of Android that runs the app's services, used by the tests and the
 * start under Robolectric. Robolectric records a startService call without running it; this
 * host creates each service once, hands it the intents the app sent, binds the bound services
 * and waits for the services' own worker threads to finish.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartIds = new LinkedHashMap<>();
    /** Robolectric records a bind as a start too; this bind is not handed on as one. */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private int startId;

    /**
     * Starts the app's process afresh: the broadcast registry left by an earlier run goes, as it
     * would with a new process; then AudioService and AudioCacheService, the services that the
     * app binds, are created and answer the app's binds.
     */
    public AndroidHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        IBinder binder = service(AudioService.class).onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                cacheBind.getComponent(), service(AudioCacheService.class).onBind(cacheBind));
    }

    /**
     * Ends a service, as Android does once its last client unbinds and nothing started it, and
     * runs what it starts on its way out.
     */
    public void end(Class<? extends Service> type) {
        // The service is destroyed even while clients are still bound or it was started; Android
        // would keep such a service alive.
        services.remove(type).destroy();
        runUntilIdle(10000);
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every intent that the app started to its service and lets the main thread and the
     * services' worker threads run until nothing is left to do, or until the time is up.
     */
    public void runUntilIdle(long timeoutMillis) {
        long wallEnd = System.currentTimeMillis() + timeoutMillis;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < wallEnd) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Start intents reach their service only inside this loop, with flags 0 and rising
            // start ids; Android delivers each intent on the main thread by itself, as soon as it
            // is sent.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!intent.filterEquals(cacheBind)) {
                    start(intent);
                }
                busy = true;
            }
            for (Map.Entry<Service, Integer> started : lastStartIds.entrySet()) {
                if (started.getKey() instanceof android.app.IntentService
                        && shadowOf(started.getKey()).getStopSelfId() != started.getValue()) {
                    busy = true;
                }
            }
            if (busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
