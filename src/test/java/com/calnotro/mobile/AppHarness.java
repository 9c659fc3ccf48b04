package com.calnotro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.server.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Test and start helper: the host's part of starting the app. It starts the stand-in servers, points the app
 * at them, launches MainActivity from the launcher's intent, gives it window focus and runs the main looper
 * (and its clock) while the app waits for the servers.
 */
public class AppHarness {
    public static final String COUNTRY = "US";
    public static final String IPN = "15555550100";
    public static final String MID = "100001";

    /** Leaves the user registered in the app's preferences, as RegisterPhoneAuthActivity does. */
    public static void register(String countryCode, String ipn, String mid) {
        UserManager user = UserManager.getInstance();
        user.setCountryCode(countryCode);
        user.setGlobalPhoneNumber(ipn);
        user.setMid(mid);
        user.setRegistered(true);
    }

    /** Starts the servers and MainActivity as the launcher does; returns once the app has settled. */
    public static ActivityController<MainActivity> launch() throws Exception {
        StubServerSupport.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        settle(3000);
        return controller;
    }

    /** As launch, for a registered user; returns once it is logged in and the pages are built. */
    public static ActivityController<MainActivity> launchLoggedIn() throws Exception {
        register(COUNTRY, IPN, MID);
        ActivityController<MainActivity> controller = launch();
        StubServerSupport.waitFor(() -> NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN, 30000);
        settle(1000);
        return controller;
    }

    /** Builds the activity that the given one started last (null if none), as the system would. */
    public static Activity next(Activity from) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper and advances its clock by the given time, at half real-time pace, letting the network
     * threads work (the app gives up on a request that waits 15 s on that clock).
     */
    public static void settle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
