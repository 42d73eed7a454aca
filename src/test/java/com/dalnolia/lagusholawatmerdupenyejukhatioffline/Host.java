package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, which stands for it here: creates and runs each
 * service that the app starts or binds, and idles the loopers and AsyncTasks until nothing is
 * pending.
 */
final class Host {
    /** The screens that the launcher opens. */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            Audioplayer_1611909761_c0f0f9e6b1.class, Audioplayer_1604014491_5231a3d7a5.class);

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** Starts as a new process of the app: no local receivers and no cache maps yet. */
    Host() {
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // The media decoder: it takes every file, as one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts an activity as the launcher does, and runs what it starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        bindable(AudioCacheService.class);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }

    /** The texts that a view and the views in it show. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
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

    /** Stops and destroys the service of that class. */
    void stop(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
        idle();
    }

    /** Lets the app bind the service of that class with an intent that names only the class. */
    void bindable(Class<? extends Service> type) {
        bindIntents.add(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(new Intent(app, type)));
    }

    /** Hands each intent that the app started to its service; returns whether there was one. */
    boolean deliver() {
        boolean delivered = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            if (isBindIntent(intent)) {
                continue; // Robolectric lists bound services as started too
            }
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

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent) && intent.getExtras() == null) {
                return true;
            }
        }
        return false;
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

    /** Waits, idling the main looper, until the condition holds or ten seconds pass. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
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
