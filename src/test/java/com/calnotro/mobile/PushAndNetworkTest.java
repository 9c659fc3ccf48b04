/*
 * Checks push handling and network-state handling with MainActivity driven against the stub
 * server. A push is broadcast as a GCM RECEIVE intent; the services the app starts are then run by
 * hand, and the posted notification's tap intent is fed back to an activity. Network loss and
 * return are simulated through the shadow ConnectivityManager plus a CONNECTIVITY_ACTION
 * broadcast. The popups are then found among the views of the windows. Each test starts from a
 * fresh server start and a SettingsSupport.forgetUser call on its state.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.SettingsSupport.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.app.GCMIntentService;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.ChatsRoomActivity;
import com.calnotro.mobile.ui.dialog.NetworkPopup;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Push registration and messages, and the network state. */
@RunWith(RobolectricTestRunner.class)
public class PushAndNetworkTest {
    /**
     * Server-side state shared with the stub server. Tests read the user's pushId and create rooms
     * directly on it.
     */
    private ServerState mState;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The state comes from this test's start call and is reset through SettingsSupport before
        // anything is launched.
        mState = StubServerSupport.start().state;
        SettingsSupport.forgetUser(mState);
        mApp = RuntimeEnvironment.getApplication();
    }

    /** GCM hands out a registration id, which the app sends with SB_UPDATE_PUSH_ID. */
    @Test
    public void pushRegistration() throws Exception {
        AppHarness.launchLoggedIn();
        // Launching must have queued at least one service intent; runPushService asserts that and
        // runs each one so GCMRegistrar gets an id.
        runPushService();
        String registrationId = GCMRegistrar.getRegistrationId(mApp);
        assertFalse(registrationId.isEmpty());
        // The wait ends once the id has reached the server's record of this user; the local copy
        // is checked after that.
        assertTrue(settleUntil(() -> registrationId.equals(me(mState).pushId)));
        assertEquals(registrationId, UserManager.getInstance().getPushId());
    }

    /** A push in the foreground notifies and reloads the rooms; tapping it opens its room. */
    @Test
    public void pushInForeground_tapOpensRoom() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launchLoggedIn();
        MainActivity main = controller.get();
        Room room = room();
        // The room exists only on the server, so the local database must not hold it before the
        // push.
        assertNull(DatabaseManager.getInstance().getRoomDAO().get(room.id));

        // Data "sc" with the room id must produce a notification whose ticker is the alert, and
        // must then pull the room into the local database.
        Notification notification = push("You have a new message.", new JSONObject().put("t", "sc").put("r", room.id));
        assertEquals("You have a new message.", notification.tickerText.toString());
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getRoomDAO().get(room.id) != null));

        // newIntent hands the tap to the running MainActivity, as a tap in the foreground would.
        // The room screen must then start with roomId, and the pager must sit on page 1.
        controller.newIntent(tap(notification));
        AppHarness.settle(1500);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatsRoomActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room.id, open.getStringExtra("roomId"));
        assertEquals(1, page(main));
    }

    /** A tapped push starts the app on the page its data names (page 0 for "dc"), not the default page 2. */
    @Test
    public void tappedPushStartsAppOnItsPage() throws Exception {
        // Registered but not launched, so the tap intent becomes MainActivity's starting intent.
        AppHarness.register(AppHarness.COUNTRY, AppHarness.IPN, AppHarness.MID);
        Notification notification = push("Your friend joined.", new JSONObject().put("t", "dc"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap(notification)).setup();
        controller.windowFocusChanged(true);
        AppHarness.settle(3000);
        // The page is read only after login, which is waited for up to 30 s, plus one more second
        // of settling.
        assertTrue(StubServerSupport.waitFor(() -> NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN, 30000));
        AppHarness.settle(1000);
        assertEquals(0, page(controller.get()));
    }

    /** Check: a push whose data names no page still notifies, reloads nothing, and its tap leaves the app as it is. */
    @Test
    public void pushNamingNoPage() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launchLoggedIn();
        MainActivity main = controller.get();
        // The page before the push is kept to compare against after the tap.
        int before = page(main);

        // The data carries only "r" and no "t".
        Notification notification = push("Hello.", new JSONObject().put("r", "1234"));
        assertEquals("Hello.", notification.tickerText.toString());
        controller.newIntent(tap(notification));
        AppHarness.settle(1500);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(before, page(main));
    }

    /** Offline, every screen shows the network popup and a request shows the unavailable message; online hides it. */
    @Test
    public void networkChange() throws Exception {
        MainActivity main = AppHarness.launchLoggedIn().get();
        Activity alarm = SettingsSupport.openRow(main, R.id.rl_alarm);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is how the shadow reports no connection, and the broadcast makes
        // the app's receivers notice it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.settle(500);
        // Only popups owned by main and the alarm screen are counted. There must be one per
        // screen, each showing the unavailable text.
        List<NetworkPopup> popups = networkPopups(main, main, alarm);
        assertEquals(2, popups.size());
        for (NetworkPopup popup : popups) {
            assertEquals(string(R.string.network_error_unavailable),
                    ((TextView) popup.findViewById(R.id.txt_state)).getText().toString());
        }

        // Opening the account row makes a request while offline, and that request must end in the
        // unavailable toast.
        SettingsSupport.openRow(main, R.id.rl_account);
        AppHarness.settle(500);
        assertEquals(string(R.string.network_error_unavailable), AppHarness.toastText());

        // A connected Wi-Fi network is reported and broadcast, which must remove the popups from
        // both screens.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.settle(500);
        assertTrue(networkPopups(main, main, alarm).isEmpty());
    }

    // ---- helpers ----

    /** Runs the push service with each intent the push receiver started it with, as the system would. */
    private void runPushService() throws Exception {
        // Service intents are taken off the shadow's queue one at a time. The loop also runs any
        // that running an earlier one leaves queued.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertNotNull(intent);
        while (intent != null) {
            // The service is created and given the intent with flags 0 and start id 1, then the
            // looper settles for 500 ms.
            Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
            AppHarness.settle(500);
            intent = shadowOf(mApp).getNextStartedService();
        }
    }

    /** Delivers a GCM message as the GCM service does and returns the notification it made. */
    private Notification push(String alert, JSONObject data) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The broadcast is limited to this package and carries the package as its category, as a
        // GCM delivery does.
        intent.setPackage(mApp.getPackageName());
        intent.addCategory(mApp.getPackageName());
        intent.putExtra("alert", alert);
        intent.putExtra("sound", "default");
        intent.putExtra("badge", "1");
        // The data object travels as a JSON string extra, next to the alert, sound and badge
        // strings.
        intent.putExtra("data", data.toString());
        mApp.sendBroadcast(intent);
        // Idling the main looper lets the receiver run and queue the push service before
        // runPushService drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 0 with no tag. The test fails if none appears before
        // settleUntil gives up.
        assertTrue(settleUntil(() -> shadowOf(notifications).getNotification(0) != null));
        return shadowOf(notifications).getNotification(0);
    }

    /** The intent that tapping the notification delivers. */
    private static Intent tap(Notification notification) {
        // The PendingIntent's saved Intent is what the system would deliver when the notification
        // is tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** A 1:1 room another user opened with the test user, on the server only. */
    private Room room() {
        User other = SettingsSupport.otherUser(mState, "");
        // The room is built while holding the state's lock, so code synchronizing on the same
        // state only sees it complete.
        synchronized (mState) {
            Room room = mState.rooms.create(1);
            room.inviteeCallName = "Me";
            room.inviteMsg = "Hi!";
            room.inviteMsgType = "none";
            room.inviteTime = Room.now();
            // 24 * 3600 is 86,400, one day counted in seconds.
            room.timeOutPeriod = 24 * 3600;
            // The other user is added first, with true, and the test user second, with false. Each
            // gets a new chatter id from the server's rooms.
            room.addMember(mState.rooms.newChatterId(), other, true);
            room.addMember(mState.rooms.newChatterId(), me(mState), false);
            return room;
        }
    }

    private static int page(MainActivity main) {
        // The pager's current item is the page index the tests compare.
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /** The network popups the given screens show. */
    private static List<NetworkPopup> networkPopups(Activity activity, Activity... screens) {
        // Views are gathered from the first activity's windows and kept when they are
        // NetworkPopups whose context is one of the screens. contains compares with equals, which
        // for activities means the same instance.
        List<Activity> owners = Arrays.asList(screens);
        List<NetworkPopup> popups = new ArrayList<NetworkPopup>();
        for (View view : SettingsSupport.windowViews(activity)) {
            // A popup owned by any screen not listed is skipped, so one screen's popups are never
            // counted for another.
            if (view instanceof NetworkPopup && owners.contains(view.getContext())) {
                popups.add((NetworkPopup) view);
            }
        }
        return popups;
    }
}
