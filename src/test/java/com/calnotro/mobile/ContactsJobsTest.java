package com.calnotro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.stub.device.DeviceContactsProvider;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.view.ContactsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Contacts jobs (issue 8), through the app's screens against the stand-in server and a stand-in
 * address book. The servers live as long as the sandbox: each test starts the user's server-side
 * contact list empty and makes its own other users.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private ServerState mState;
    private User mMe;
    private DeviceContactsProvider mBook;

    @Before
    public void setUp() throws Exception {
        StubServers servers = StubServerSupport.start();
        mState = servers.state;
        synchronized (mState) {
            mMe = mState.usersByMid.get(AppHarness.MID);
            if (mMe == null) {
                mMe = new User();
                mMe.mid = AppHarness.MID;
                mMe.ipn = AppHarness.IPN;
                mState.addUser(mMe);
            }
            mMe.contacts.clear();
        }
        mBook = DeviceContactsProvider.install();
    }

    /** Job 1: the address book is copied into the friends, uploaded, and the server's list merged. */
    @Test
    public void syncAddressBook() throws Exception {
        User alice = otherUser("Ali", null);
        mBook.add("Alice Smith", "Alice", "Smith", new String[] {format(alice.ipn)}, new String[0]);
        mBook.add("Bob", null, null, new String[] {"(555) 555-0102"}, new String[] {"bob@example.com"});
        mBook.add("Myself", null, null, new String[] {format(AppHarness.IPN)}, new String[0]);
        mBook.add("Carol", null, null, new String[0], new String[] {"carol@example.com"});

        MainActivity main = AppHarness.launchLoggedIn().get();

        assertTrue(settleUntil(() -> serverNames().size() == 3 && localRows() == 0 && friends().size() == 3));
        assertEquals(names("Alice Smith", "Bob", "Carol"), serverNames());
        for (FriendData friend : friends()) {
            String registered = friend.call_name.equals("Alice Smith") ? alice.mid : "";
            assertEquals(registered, friend.primary_pn.m_id_62bin);
        }
        TextView badge = (TextView) main.findViewById(R.id.txt_menu_contacts_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("N", badge.getText().toString());
    }

    // ---- helpers ----

    private User otherUser(String nickName, String someId) {
        synchronized (mState) {
            User user = new User();
            user.mid = mState.newId();
            user.ipn = "1555555" + user.mid.substring(user.mid.length() - 4);
            user.nickName = nickName;
            user.someId = someId;
            mState.addUser(user);
            return user;
        }
    }

    /** A US number as an address book holds it: "555-555-0101" for 15555550101. */
    private static String format(String ipn) {
        return ipn.substring(1, 4) + "-" + ipn.substring(4, 7) + "-" + ipn.substring(7);
    }

    private List<String> serverNames() {
        synchronized (mState) {
            List<String> names = new ArrayList<String>();
            for (JSONObject contact : mMe.contacts) {
                names.add(contact.optString("call_name"));
            }
            java.util.Collections.sort(names);
            return names;
        }
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    private static FriendDAO friendDao() {
        return DatabaseManager.getInstance().getFriendDAO();
    }

    /** The friends the list shows under Friends (not blocked, hidden or ids). */
    private static List<FriendData> friends() {
        return friendDao().getList();
    }

    /** Friend rows known only on the device (sindex "-1"). */
    private static int localRows() {
        int count = 0;
        for (FriendData friend : friends()) {
            if ("-1".equals(friend.sindex)) {
                count++;
            }
        }
        return count;
    }

    private static ContactsView contactsView(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (ContactsView) pager.findViewWithTag("main_view_0");
    }

    /** The text of the app's last toast (ToastUtils shows a custom view). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    private static boolean settleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            AppHarness.settle(50);
        }
        return condition.getAsBoolean();
    }
}
