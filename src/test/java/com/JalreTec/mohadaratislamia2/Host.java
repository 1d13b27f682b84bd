package com.JalreTec.mohadaratislamia2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The Android host's part under Robolectric, which records started and bound services but runs
 * none: one live instance per service class, as on a device. Each startService (and each fired
 * PendingIntent) reaches that instance's onStartCommand, and the screens' binds get its binder.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Robolectric lists every bind as a start too; these intents are only ever bound. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    /**
     * A fresh process: static state the app keeps between screens starts empty, and the local
     * broadcast manager is made anew, so screens left open by earlier tests hear nothing.
     */
    Host() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio504395_PlaylistManager.setCurrentPlaylist(null);
        Podcast36408_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio504395_cache.dat", null);
        AudioCacheService.registerCache("Podcast36408_cache.dat", null);
        bindable(AudioService.class, "com.example.mohadaratislamia2.audio.action.START");
        bindable(AudioService.class, "com.example.mohadaratislamia2.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.example.mohadaratislamia2.AudioCache.action.START");
        // AudioService.prepare(true) binds the cache with no action, only to reach it.
        bindable(AudioCacheService.class, null);
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create();
            services.put(cls, service);
        }
        return (T) service.get();
    }

    /**
     * Destroys every service, as when the app's process ends: what a worker thread of the ended
     * process sends later reaches no receiver (and no later test).
     */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
            Map<?, ?> receivers = field(broadcasts, "mReceivers");
            synchronized (receivers) {
                receivers.clear();
                this.<Map<?, ?>>field(broadcasts, "mActions").clear();
                this.<List<?>>field(broadcasts, "mPendingBroadcasts").clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(LocalBroadcastManager broadcasts, String name) throws ReflectiveOperationException {
        Field field = LocalBroadcastManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(broadcasts);
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Runs the main looper and hands every started service its intent until nothing is left. */
    void settle() {
        boolean worked = true;
        while (worked) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    deliver(intent);
                }
                worked = true;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds; background threads (services, tasks, HTTP) get time. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Leaves the screen while an earlier cache sync, not the one onStop cancels, is on the list:
     * the cache service connects again twice while the first of those syncs waits for the cache
     * map, then leave runs. Returns that sync; its get() shows how it ended.
     */
    AsyncTask<?, ?, ?> leaveDuringAnEarlierSync(Activity screen, String taskField, Runnable leave) throws Exception {
        waitFor("no sync running", () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(screen, taskField)
                .getStatus() == AsyncTask.Status.FINISHED);
        ServiceConnection connection = ReflectionHelpers.getField(screen, "cacheConnection");
        AudioCacheService cache = service(AudioCacheService.class);
        AsyncTask<?, ?, ?> earlier;
        synchronized (AudioCacheService.getCache("audio_cache.dat")) {
            connection.onServiceConnected(null, cache.onBind(null));
            earlier = ReflectionHelpers.getField(screen, taskField);
            waitFor("the sync waiting for the cache", () -> Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                            && Arrays.toString(e.getValue()).contains("CacheSyncTask")));
            connection.onServiceConnected(null, cache.onBind(null));
            leave.run();
        }
        return earlier;
    }
}
