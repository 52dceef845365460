package com.quavitro.adventisttranslator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.velredor.tools.dialog.DialogAlert;

import com.quavitro.adventisttranslator.services.AdventistTranslatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, shared by the start (AppStart) and the tests: it
 * creates the app's service on its first startService and hands its binder to waiting binds,
 * delivers every started intent to it, ends it on stopSelf/stopService, follows startActivity,
 * answers the microphone prompt (the screen under it pauses meanwhile) and keeps the device's
 * headset and Wi-Fi state.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ComponentName component = new ComponentName(app, AdventistTranslatorService.class);
    public ServiceController<AdventistTranslatorService> service;
    public ActivityController<? extends Activity> activity;
    public boolean grantMicrophone = true;
    private ShadowActivity.PermissionsRequest mAnswered;
    private int mStartId;

    public Host(String host, int port) {
        shadowOf(app).declareComponentUnbindable(component);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ip", host).putString("ip_port", String.valueOf(port)).commit();
        try {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        setHeadset(true);
        setWifi(true);
    }

    /** A wired headset plugged in (state 1) or out, as Android's sticky broadcast says. */
    public void setHeadset(boolean plugged) {
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
    }

    public void setWifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Launches an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller;
        return controller.get();
    }

    /** Opens the activity the current one started: it resumes, then the old one stops or, when finished, is destroyed. */
    public Activity follow() {
        Intent intent = shadowOf(activity.get()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started by " + activity.get());
        }
        ActivityController<? extends Activity> previous = activity;
        previous.pause();
        try {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        previous.stop();
        if (previous.get().isFinishing()) {
            previous.destroy();
        }
        return activity.get();
    }

    /** Runs what is due on the main thread and does the host's part for what it asked. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity.get()).getLastRequestedPermission();
        if (request != null && request != mAnswered) {
            mAnswered = request;
            shadowOf(activity.get()).getNextStartedActivity(); // the system's prompt
            activity.pause();
            if (grantMicrophone) {
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            }
            ReflectionHelpers.setField(activity.get(), "mHasCurrentPermissionsRequest", false); // the prompt's answer
            activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grantMicrophone ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            activity.resume();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null) {
                continue; // a bind, queued here by Robolectric
            }
            if (service == null) {
                createService();
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            shadowOf(app).setComponentNameAndServiceForBindService(null, null);
            shadowOf(app).declareComponentUnbindable(component);
        }
    }

    private void createService() {
        service = Robolectric.buildService(AdventistTranslatorService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, AdventistTranslatorService.class));
        List<?> unbindable = ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "unbindableComponents");
        unbindable.remove(component);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceConnected(component, binder);
        }
    }

    /** Pumps until the condition holds, at most 20 s. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the host run for a while, e.g. the splash's delay. */
    public void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** Answers the question on the server's certificate, as the user does. */
    public void trustServer(boolean trust) {
        waitUntil("the question on the server's certificate", () -> ShadowDialog.getLatestDialog() instanceof DialogAlert
                && ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_barButton)).getChildAt(trust ? 1 : 0).performClick();
    }

    /**
     * The user's way in: the launcher opens the splash, the microphone is granted, the tutorial
     * is gone through on first use, the server's certificate is trusted, and the main screen
     * lists the languages.
     */
    public MainActivity start() {
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()));
        waitUntil("the splash to open the next screen", () -> activity.get().isFinishing());
        if (follow() instanceof com.quavitro.adventisttranslator.tutorial.TutorialActivity) {
            for (int page = 0; page < 3; page++) {
                activity.get().findViewById(R.id.tv_next).performClick();
                pump();
            }
            activity.get().findViewById(R.id.b_start).performClick();
            follow();
        }
        MainActivity main = (MainActivity) activity.get();
        trustServer(true);
        waitUntil("the languages", () -> languages(main).size() > 0);
        return main;
    }

    /** The labels of the language rows on screen. */
    public static List<String> languages(Activity main) {
        RecyclerView list = main.findViewById(R.id.rv_languages);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_language)).getText().toString());
        }
        return labels;
    }
}
