package com.dralatec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.dralatec.app.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone the app runs on, for the start and the tests: Bluetooth LE present and on, network
 * connected, two cameras (Cameras), a microphone (Microphone); it launches the app as Android
 * would (through the manifest), starts the activities the app starts for a result and hands their
 * results back, and lets time pass.
 */
public final class Phone {
    private static ActivityController<MainActivity> main;
    /** The app's own activities started for a result, with the intent that started each. */
    private static final Map<ActivityController<? extends Activity>, Intent> forResult = new LinkedHashMap<>();

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Cameras.install(app);
        Microphone.install(app);
    }

    /**
     * Starts the activity that the manifest gives for the launcher, or for the link when there is one,
     * then creates the services the app started, as Android would once the main thread is free.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch(Uri link) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent intent = link == null ? pm.getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        String activity = pm.resolveActivity(intent, 0).activityInfo.name;
        forResult.clear();
        ActivityController<MainActivity> controller = main = Robolectric.buildActivity((Class<MainActivity>) Class.forName(activity), intent).setup();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
        }
        return controller;
    }

    public static ReactInstanceManager host() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Calls a module as JavaScript would, runs what is due on the main thread; the lines printed meanwhile. */
    public static List<String> call(String module, String method, Object... args) {
        int from = host().getOutput().size();
        host().call(module, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        startActivities();
        return since(from);
    }

    /** Lets ms pass, for the main looper and the app's own threads alike; the lines printed meanwhile. */
    public static List<String> pass(long ms) throws InterruptedException {
        int from = host().getOutput().size();
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(Math.min(10, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            results();
        }
        return since(from);
    }

    /** Android starts the app's own activities that the app started for a result (VideoIDActivity). */
    @SuppressWarnings("unchecked")
    private static void startActivities() {
        IntentForResult asked;
        while ((asked = shadowOf(main.get()).peekNextStartedActivityForResult()) != null && asked.intent.getComponent() != null) {
            shadowOf(main.get()).getNextStartedActivityForResult();
            try {
                Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(asked.intent.getComponent().getClassName());
                forResult.put(Robolectric.buildActivity(activity, asked.intent).setup(), asked.intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Each started activity that has finished hands its result back to the app, as Android does. */
    private static void results() {
        for (Iterator<Map.Entry<ActivityController<? extends Activity>, Intent>> it = forResult.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ActivityController<? extends Activity>, Intent> started = it.next();
            Activity activity = started.getKey().get();
            if (!activity.isFinishing()) continue;
            it.remove();
            started.getKey().pause().stop().destroy();
            shadowOf(main.get()).receiveResult(started.getValue(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    private static List<String> since(int from) {
        List<String> output = host().getOutput();
        return List.copyOf(output.subList(from, output.size()));
    }
}
