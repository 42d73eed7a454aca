package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Android host's part under Robolectric, which stands for it here: creates and runs each
 * service that the app starts or binds, and idles the loopers and AsyncTasks until nothing is
 * pending.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    /** The running service of that class, created as Android creates it when it is missing. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets the app bind the service of that class. */
    void bindable(Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(new Intent(app, type)));
    }

    /** Hands each intent that the app started to its service; returns whether there was one. */
    boolean deliver() {
        boolean delivered = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            String name = intent.getComponent().getClassName();
            try {
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(name, startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    /** Runs services, background loopers and tasks until nothing is pending. */
    void idle() {
        for (boolean busy = true; busy; ) {
            busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            try {
                asyncTasks.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            for (String name : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(name).get());
                if (shadow.isStoppedBySelf() && lastStartIds.get(name) != null
                        && shadow.getStopSelfId() == lastStartIds.get(name)) {
                    services.remove(name).destroy();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }
}
