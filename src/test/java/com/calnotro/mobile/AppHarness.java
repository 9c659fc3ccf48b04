package com.calnotro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.ui.ContactsWriteTypeActivity;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.RoomData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test and start helper: the host's part of starting the app. It starts the stand-in servers, points the app
 * at them, launches MainActivity from the launcher's intent, gives it window focus and runs the main looper
 * (and its clock) while the app waits for the servers. The tests' shared steps on the app's screens are here
 * too: waiting for a condition, the started activities, the texts shown, a friend's profile.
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

    /** The intent of the next activity of that class the app started (those started before it are dropped), or null. */
    public static Intent started(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Finishes and destroys the activities a test built, the last one first. */
    public static void finishAll(List<ActivityController<? extends Activity>> controllers) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).get().finish();
            controllers.get(i).pause().stop().destroy();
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

    /** Settles (see settle) until the condition holds, for up to 20 s of the app's clock; returns whether it holds. */
    public static boolean settleUntil(BooleanSupplier condition) throws InterruptedException {
        return settleUntil(condition, 20000);
    }

    /** Settles (see settle) until the condition holds, for up to the given time of the app's clock; returns whether it holds. */
    public static boolean settleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long done = 0; done < millis && !condition.getAsBoolean(); done += 50) {
            settle(50);
        }
        return condition.getAsBoolean();
    }

    /** The position of a room's row in the chats page's list, or -1. */
    public static int roomPosition(ListView rooms, String roomId) {
        for (int i = 0; i < rooms.getCount(); i++) {
            Object item = rooms.getItemAtPosition(i);
            if (item instanceof RoomData && roomId.equals(((RoomData) item).room_id)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the friend's row on the contacts page; its profile shows over the page. */
    public static void openProfile(MainActivity main, String name) throws Exception {
        ListView list = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("main_view_0").findViewById(R.id.lst_friends);
        assertTrue(settleUntil(() -> friendPosition(list, name) >= 0));
        list.performItemClick(null, friendPosition(list, name), 0);
        settle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_profile_container).getVisibility());
    }

    /** The position of the friend's row in a friend list (the last row with that name), or -1. */
    public static int friendPosition(ListView list, String name) {
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FriendData && name.equals(((FriendData) item).call_name)) {
                found = i;
            }
        }
        return found;
    }

    /** The write button of the profile shown over the screen opens the message screen for the friend and closes the profile. */
    public static void assertProfileWrite(Activity screen, String name, String ipn) throws Exception {
        screen.findViewById(R.id.rl_profile_write).performClick();
        settle(100);
        Intent write = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsWriteTypeActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(name, write.getStringExtra("name"));
        assertEquals(ipn, write.getStringExtra("ipn"));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_profile_container).getVisibility());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of the app's last toast (ToastUtils shows its own view and writes spaces as no-break spaces), or null. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString().replace('\u00A0', ' ');
    }
}
