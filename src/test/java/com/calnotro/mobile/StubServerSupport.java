package com.calnotro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.ui.BaseActivity;
import com.calnotro.mobile.ui.BaseYoutubeActivity;
import com.calnotro.mobile.ui.view.BaseView;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.tcp.KeyExchangeHelper;
import com.calnotro.mobile.nets.tcp.TcpClient;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in servers once per sandbox (main server on 53001, where the app connects) and
 * drives the app's own network client against them, idling Robolectric's paused main looper. It also makes
 * what the tests put on the stand-in server: users, contacts, rooms.
 */
public class StubServerSupport {
    /** A JVM-wide slot (System properties are shared by all Robolectric sandboxes) for stopping the running servers. */
    private static final String RUNNING = "stub.servers.stop";

    private static StubServers sServers;
    private static Runnable sStopper;
    private static Application sApplication;
    private static TcpClient sClient;

    /** Call after the application is created (in a test or @Before). */
    public static synchronized StubServers start() throws Exception {
        // Host setup: DH generateSecret needs BouncyCastle ahead of the JDK's provider.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 2);
        // Android's default key store type is BKS (the JVM's is PKCS12, which can't hold the DH key).
        Security.setProperty("keystore.type", "BKS");
        Object running = System.getProperties().get(RUNNING);
        if (sServers == null || running != sStopper) {
            // Another sandbox's servers hold the port: stop them and start this sandbox's own.
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            final StubServers servers = new StubServers(Files.createTempDirectory("stub-servers").toFile());
            servers.start(53001, 0, 0);
            sServers = servers;
            sStopper = servers::stop;
            System.getProperties().put(RUNNING, sStopper);
        }
        // Host setup: a device has an id and grants what the manifest asks for.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Robolectric makes a new Application for each test while the classes stay loaded: the bases
        // that keep the Application in a static field see the current one, as in a real process.
        for (Class<?> base : new Class<?>[] {BaseActivity.class, BaseYoutubeActivity.class, BaseView.class}) {
            Field field = base.getDeclaredField("sApp");
            field.setAccessible(true);
            field.set(null, app);
        }
        if (app != sApplication) {
            // A new test: a real process would start with no activities and no listeners but the
            // application's, while these singletons outlive Robolectric's per-test Application.
            sApplication = app;
            Field activities = ActivityStackManager.class.getDeclaredField("mActivities");
            activities.setAccessible(true);
            ((Map<?, ?>) activities.get(ActivityStackManager.getInstance())).clear();
            Field listeners = MessageManager.class.getDeclaredField("mObserverMap");
            listeners.setAccessible(true);
            ((Map<?, ?>) listeners.get(MessageManager.getInstance())).keySet()
                    .retainAll(Arrays.asList(UIApplication.class.getSimpleName(), FilePeerManager.class.getSimpleName()));
            // The new Application made a new client for the singleton NetworkManager: the previous test's
            // client would have died with its process, socket, thread and pending events, none of which
            // may reach this test (its server session still gets the user's pushes).
            Field client = NetworkManager.class.getDeclaredField("mMainClient");
            client.setAccessible(true);
            TcpClient previous = sClient;
            sClient = (TcpClient) client.get(NetworkManager.getInstance());
            if (previous != null && previous != sClient) {
                previous.disconnect(true);
                Field thread = TcpClient.class.getDeclaredField("mThread");
                thread.setAccessible(true);
                if (thread.get(previous) != null) {
                    ((Thread) thread.get(previous)).join(5000);
                }
                Field handler = TcpClient.class.getDeclaredField("mHandler");
                handler.setAccessible(true);
                ((Handler) handler.get(previous)).removeCallbacksAndMessages(null);
            }
        }
        UserManager.sServerHost = "127.0.0.1";
        KeyExchangeHelper.SERVER_PUBLIC_KEY = sServers.main.getPublicKey();
        // The shared key cached in the singleton outlives the preferences, which each test starts
        // without: forget it, so the client exchanges a new one as a fresh install does.
        Field key = KeyExchangeHelper.class.getDeclaredField("mSharedKey");
        key.setAccessible(true);
        key.set(KeyExchangeHelper.getInstance(), null);
        return sServers;
    }

    /** Connects, exchanges keys (if none is stored) and logs in; true once the state is LOGIN. */
    public static boolean login() throws InterruptedException {
        NetworkManager.getInstance().start();
        return waitFor(() -> NetworkManager.getInstance().getState() == NetworkManager.State.LOGIN, 30000);
    }

    /** Closes the app's connection and lets its network thread finish. */
    public static void disconnect() throws InterruptedException {
        NetworkManager.getInstance().close();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** The server's user with this mid, made with the number when the server has none (as its first login would). */
    public static User user(ServerState state, String mid, String ipn) {
        User user = state.usersByMid.get(mid);
        if (user == null) {
            user = new User();
            user.mid = mid;
            user.ipn = ipn;
            state.addUser(user);
        }
        return user;
    }

    /** Forgets the user's rooms, which another test may have left (they would count in the lists and badges). */
    public static void removeRooms(ServerState state, User user) {
        for (Room room : state.rooms.of(user)) {
            state.rooms.remove(room);
        }
    }

    /** A contact for a user's list on the server, as an earlier upload left it (ContactHandlers' entry). */
    public static JSONObject contact(ServerState state, String name, String ipn, String email) throws Exception {
        JSONObject contact = new JSONObject();
        contact.put("sindex", state.newId());
        contact.put("cindex", "-1");
        contact.put("call_name", name);
        contact.put("ipn", ipn);
        contact.put("email", email);
        contact.put("extra_pns", new JSONArray());
        contact.put("extra_emails", new JSONArray());
        contact.put("some_id", "");
        contact.put("private_flag", 1);
        contact.put("favorite_flag", 0);
        contact.put("block_flag", 0);
        contact.put("update_time", Room.now() - 3 * 86400);
        return contact;
    }

    /** A 1:1 room as an anonymous invitation leaves it: the inviter's message first. */
    public static Room invitation(StubServers servers, User inviter, User invitee, String status) throws Exception {
        ServerState state = servers.state;
        Room room = state.rooms.create(1);
        room.secondType = 1;
        room.status = status;
        room.inviterRelation = "friend";
        room.inviteeCallName = "Alex";
        room.inviteeIpnEmail = invitee.ipn;
        room.inviteMsg = "You did great today";
        room.inviteMsgType = "compliment";
        room.inviteTime = Room.now();
        room.timeOutPeriod = 24 * 3600;
        Room.Member from = room.addMember(state.rooms.newChatterId(), inviter, true);
        Room.Member to = room.addMember(state.rooms.newChatterId(), invitee, false);
        to.enterFlag = "new".equals(status) ? 0 : 1;
        room.say(servers.main, from, room.inviteMsg, new JSONObject().put("type", "invite_1to1_chat_room"));
        return room;
    }

    /** A group room with its host first and an entered member (nicknames Alex and Sam). */
    public static Room group(ServerState state, String title, User host, User member) {
        Room room = state.rooms.create(2);
        room.title = title;
        Room.Member first = room.addMember(state.rooms.newChatterId(), host, true);
        first.enterFlag = 1;
        first.nickName = "Alex";
        Room.Member second = room.addMember(state.rooms.newChatterId(), member, false);
        second.enterFlag = 1;
        second.nickName = "Sam";
        return room;
    }
}
