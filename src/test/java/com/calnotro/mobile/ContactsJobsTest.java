package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.friendPosition;
import static com.calnotro.mobile.AppHarness.openProfile;
import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.AppHarness.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.stub.device.DeviceContactsProvider;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubClient;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.stub.server.VoteHandlers;
import com.calnotro.mobile.ui.ContactsAddActivity;
import com.calnotro.mobile.ui.ContactsSearchActivity;
import com.calnotro.mobile.ui.ContactsWriteActivity;
import com.calnotro.mobile.ui.ContactsWriteRuleActivity;
import com.calnotro.mobile.ui.ContactsWriteTypeActivity;
import com.calnotro.mobile.ui.SettingsBlockListActivity;
import com.calnotro.mobile.ui.SettingsHideListActivity;
import com.calnotro.mobile.ui.adapter.FriendListAdapter;
import com.calnotro.mobile.ui.custom.IndexableListView;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.view.ContactsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts jobs, through the app's screens against the stand-in server and a stand-in
 * address book. The servers live as long as the sandbox: each test starts the user's server-side
 * contact list empty and makes its own other users.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private ServerState mState;
    /**
     * The app's own user on the server; its contacts list is the server-side copy that the
     * assertions read and that setUp empties.
     */
    private User mMe;
    private DeviceContactsProvider mBook;
    /**
     * Set only by launch(), so it stays null in a test that never opens the main screen and
     * tearDown skips the lifecycle calls.
     */
    private ActivityController<MainActivity> mMain;

    /**
     * Servers outlive the test, so the user's contacts and rooms are cleared here rather than
     * relying on a fresh server per test.
     */
    @Before
    public void setUp() throws Exception {
        StubServers servers = StubServerSupport.start();
        mState = servers.state;
        // The user lookup, the clearing and the room removal happen under one lock, so no server
        // thread sees a half-reset user.
        synchronized (mState) {
            mMe = StubServerSupport.user(mState, AppHarness.MID, AppHarness.IPN);
            mMe.contacts.clear();
            StubServerSupport.removeRooms(mState, mMe);
        }
        // The address book is installed after the server reset; syncAddressBook fills it before
        // launch() so the app reads it at start.
        mBook = DeviceContactsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy before the server connection is
        // dropped.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        StubServerSupport.disconnect();
        mBook.shutdown();
    }

    /** The address book is copied into the friends, uploaded, and the server's list merged. */
    @Test
    public void syncAddressBook() throws Exception {
        // Alice is a registered server user, so her number should resolve to her mid after the
        // sync.
        User alice = otherUser("Ali", null);
        // The book holds Alice's number in dashed form (see format), so the app must normalise it
        // before the server can match it.
        mBook.add("Alice Smith", "Alice", "Smith", new String[] {format(alice.ipn)}, new String[0]);
        // Bob's number belongs to no server user and he also has an e-mail, so he is uploaded
        // without a mid.
        mBook.add("Bob", null, null, new String[] {"(555) 555-0102"}, new String[] {"bob@example.com"});
        // This entry carries the user's own number; the expected server list below has three names
        // without it, so the app must leave it out.
        mBook.add("Myself", null, null, new String[] {format(AppHarness.IPN)}, new String[0]);
        // Carol has an e-mail and no number at all, and is still expected on the server.
        mBook.add("Carol", null, null, new String[0], new String[] {"carol@example.com"});

        MainActivity main = launch();

        // Three conditions together mark the sync as finished: three contacts on the server, no
        // row left with sindex "-1", and three friends listed.
        assertTrue(settleUntil(() -> serverNames().size() == 3 && localRows() == 0 && friends().size() == 3));
        assertEquals(names("Alice Smith", "Bob", "Carol"), serverNames());
        for (FriendData friend : friends()) {
            // Only Alice maps to a server user, so only her primary number carries a mid; Bob's
            // and Carol's hold an empty string.
            String registered = friend.call_name.equals("Alice Smith") ? alice.mid : "";
            assertEquals(registered, friend.primary_pn.m_id_62bin);
        }
        // After the sync the contacts menu shows the "N" badge for new friends.
        TextView badge = (TextView) main.findViewById(R.id.txt_menu_contacts_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("N", badge.getText().toString());
    }

    /** The Favorites / IDs / Friends sections, and the index bar that points into the list. */
    @Test
    public void friendsListSectionsAndIndex() throws Exception {
        // Mixed case on purpose ("anna" beside "Andy") to check the sort; Bill alone gets
        // favorite_flag 1.
        for (String name : new String[] {"Dave", "anna", "Andy", "Chris", "Bill"}) {
            serverContact(name, otherUser(null, null).ipn, null, "Bill".equals(name) ? 1 : 0);
        }
        // Pal has no number, only an account id, so it is expected under the IDs header rather
        // than Friends.
        serverContact("Pal", null, otherUser("Pal", "palseven").someId, 0);

        MainActivity main = launch();
        IndexableListView list = (IndexableListView) contactsView(main).findViewById(R.id.lst_friends);
        FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
        // The adapter builds its sections asynchronously; five of them (★, A, B, C, D) means the
        // list is complete.
        assertTrue(settleUntil(() -> adapter.getSections() != null && adapter.getSections().length == 5));

        // Bill appears twice, once under Favorites and once under Friends; Friends is sorted
        // ignoring case, so "Andy" comes before "anna".
        assertEquals(names("Favorites", "Bill", "IDs", "Pal", "Friends", "Andy", "anna", "Bill", "Chris", "Dave"), rows(adapter));
        assertEquals(names("★", "A", "B", "C", "D"), names((String[]) adapter.getSections()));
        // The ★ section points at position 0, the Favorites header itself.
        assertEquals(0, adapter.getPositionForSection(0));
        // For each letter the position must land on the first friend of that letter: "A" gives
        // position 5 (Andy, after the Friends header at 4), and "B" gives 7 (Bill, after "anna",
        // whose name does not start with B).
        for (int i = 1; i < 5; i++) {
            int position = adapter.getPositionForSection(i);
            String section = (String) adapter.getSections()[i];
            FriendData first = (FriendData) adapter.getItem(position);
            assertEquals(section, first.call_name.substring(0, 1).toUpperCase());
            Object before = adapter.getItem(position - 1);
            assertTrue(!(before instanceof FriendData)
                    || !((FriendData) before).call_name.toUpperCase().startsWith(section));
        }
    }

    /** The search screen filters the friends by name; a row opens the profile. */
    @Test
    public void searchFriends() throws Exception {
        // Two names contain "bill" and Carl does not, so the filter result is two.
        serverContact("Bill Lee", otherUser(null, null).ipn, null, 0);
        serverContact("Billie", otherUser(null, null).ipn, null, 0);
        serverContact("Carl", otherUser(null, null).ipn, null, 0);
        MainActivity main = launch();
        assertTrue(settleUntil(() -> friends().size() == 3));

        // The search bar on the contacts page opens ContactsSearchActivity, which AppHarness.next
        // fetches as the next started activity.
        contactsView(main).findViewById(R.id.rl_search).performClick();
        ContactsSearchActivity search = (ContactsSearchActivity) AppHarness.next(main);
        ListView list = (ListView) search.findViewById(R.id.lst_friends);
        ((EditText) search.findViewById(R.id.edt_search)).setText("bill");
        assertTrue(settleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals(View.GONE, search.findViewById(R.id.v_search_overlay).getVisibility());

        // Position 1 is Billie, the second match; the click closes the search screen and opens
        // that friend's profile on the main screen.
        list.performItemClick(null, 1, 0);
        AppHarness.settle(300);
        assertTrue(search.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_profile_container).getVisibility());
        assertEquals("Billie", text(main, R.id.txt_profile_name));
    }

    /** The empty list's button, an account id found and added, then hello to it: a room on the chats page. */
    @Test
    public void addFriendById() throws Exception {
        // Pal exists on the server with nickname "Pal" and account id "pal420" but is not yet a
        // contact.
        User pal = otherUser("Pal", "pal420");
        MainActivity main = launch();
        ContactsView contacts = contactsView(main);
        // With no contacts the list shows its empty-state button, which opens ContactsAddActivity.
        assertTrue(settleUntil(() -> isShown(contacts, R.id.btn_list_empty)));

        contacts.findViewById(R.id.btn_list_empty).performClick();
        AppHarness.settle(100);
        ContactsAddActivity add = (ContactsAddActivity) AppHarness.next(main);
        ((EditText) add.findViewById(R.id.edt_search)).setText("pal420");
        // The settle lets the text change reach the screen before the header button runs the
        // search.
        AppHarness.settle(100);
        add.findViewById(R.id.btn_header_right).performClick();
        assertTrue(settleUntil(() -> isShown(add, R.id.rl_result)));
        assertEquals("pal420", text(add, R.id.txt_result_id));
        assertEquals("Pal", text(add, R.id.txt_result_nickname));
        // The result button first offers to add; after the add it changes to the say-hello label.
        assertEquals(add.getString(R.string.contact_account_button_add), text(add, R.id.btn_result));

        add.findViewById(R.id.btn_result).performClick();
        // The add is done once the local DB has a friend with that account id; the server contact
        // "Pal" also carries some_id "pal420".
        assertTrue(settleUntil(() -> friendDao().getModelFromSomeId("pal420") != null));
        assertEquals(add.getString(R.string.contact_account_button_say), text(add, R.id.btn_result));
        assertEquals("pal420", serverContact("Pal").optString("some_id"));

        // The second press of the same button creates the room. The add screen then finishes and
        // the main pager moves to page 1, the chats page, and the server holds exactly one room
        // for Pal.
        add.findViewById(R.id.btn_result).performClick();
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getRoomDAO().get(null, null, "pal420") != null));
        assertTrue(add.isFinishing());
        assertTrue(settleUntil(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1));
        assertEquals(1, roomsOf(pal).size());
    }

    /** A friend added by name, number and e-mail is uploaded and listed. */
    @Test
    public void addFriendByPhone() throws Exception {
        // openAddByPhone switches the add screen to its name and number form.
        MainActivity main = launch();
        ContactsAddActivity add = openAddByPhone(main);
        ((EditText) add.findViewById(R.id.edt_name_first)).setText("Dan");
        ((EditText) add.findViewById(R.id.edt_name_last)).setText("Park");
        ((EditText) add.findViewById(R.id.edt_phone)).setText("555-555-0199");
        ((EditText) add.findViewById(R.id.edt_email)).setText("dan@example.com");
        AppHarness.settle(100);
        add.findViewById(R.id.btn_header_right).performClick();

        // Saving uploads the contact and closes the screen; the server stores "555-555-0199" as
        // "15555550199", with the dashes dropped and a leading 1.
        assertTrue(settleUntil(() -> add.isFinishing()));
        JSONObject contact = serverContact("Dan Park");
        assertEquals("15555550199", contact.optString("ipn"));
        assertEquals("dan@example.com", contact.optString("email"));
        assertTrue(settleUntil(() -> friends().size() == 1));
        // The local friend takes the server's sindex, so it is no longer a device-only "-1" row.
        assertEquals(contact.optString("sindex"), friends().get(0).sindex);
        assertTrue(rows((FriendListAdapter) ((ListView) contactsView(main).findViewById(R.id.lst_friends)).getAdapter())
                .contains("Dan Park"));
    }

    /** The profile overlay with the number, the rank line from SB_GET_PROFILE and the write button. */
    @Test
    public void friendProfile() throws Exception {
        // Eve is the profile shown; the voter is a second user whose vote about Eve feeds her rank
        // line.
        User eve = otherUser(null, null);
        User voter = otherUser(null, null);
        // Takes the first question number the vote handlers know; its text is what the rank line
        // must show.
        int no = VoteHandlers.QUESTIONS.keySet().iterator().next();
        // VOTES is server data read by the server's threads, so it is changed under the same lock
        // as the rest of the state.
        synchronized (mState) {
            VoteHandlers.Vote vote = new VoteHandlers.Vote();
            vote.voterMid = voter.mid;
            vote.no = no;
            vote.ipn = eve.ipn;
            vote.day = LocalDate.now();
            VoteHandlers.VOTES.add(vote);
        }
        serverContact("Eve", eve.ipn, null, 0);
        MainActivity main = launch();
        openProfile(main, "Eve");

        assertEquals("Eve", text(main, R.id.txt_profile_name));
        // The number is shown formatted for AppHarness.COUNTRY, through the same StringUtils call
        // the app uses.
        assertEquals(StringUtils.getPhoneNumberString(eve.ipn, AppHarness.COUNTRY), text(main, R.id.txt_profile_phone));
        // Hidden here, before any message to Eve; anonymousMessageToContact shows this view after
        // a message has been sent.
        assertEquals(View.GONE, main.findViewById(R.id.rl_profile_view).getVisibility());
        // The rank line comes from SB_GET_PROFILE after the overlay opens, so the test waits for
        // it; its text is split over two views and joined before comparing.
        assertTrue(settleUntil(() -> main.findViewById(R.id.rl_profile_rank).getVisibility() == View.VISIBLE));
        String rank = text(main, R.id.txt_profile_rank) + text(main, R.id.txt_profile_rank_last);
        assertEquals(main.getString(R.string.contact_profile_rank_text, VoteHandlers.QUESTIONS.get(no)), rank);

        AppHarness.assertProfileWrite(main, "Eve", eve.ipn);
    }

    /** Favorite and block from the profile, hide by long press, then unblock and unhide in the settings. */
    @Test
    public void favoriteBlockAndHide() throws Exception {
        serverContact("Fay", otherUser(null, null).ipn, null, 0);
        serverContact("Gus", otherUser(null, null).ipn, null, 0);
        MainActivity main = launch();

        openProfile(main, "Fay");
        // Favoriting sets favorite_flag 1 on the server and puts Fay in the local favorites.
        main.findViewById(R.id.btn_profile_favorite).performClick();
        assertTrue(settleUntil(() -> serverContact("Fay").optInt("favorite_flag") == 1));
        assertEquals(names("Fay"), names(friendDao().getFavoriteList()));

        openProfile(main, "Gus");
        // Block asks for confirmation first; once it is confirmed Gus leaves the friends list,
        // which leaves Fay.
        main.findViewById(R.id.btn_profile_block).performClick();
        clickYes();
        assertTrue(settleUntil(() -> serverContact("Gus").optInt("block_flag") == 1));
        assertEquals(names("Fay"), names(friends()));

        ListView list = (ListView) contactsView(main).findViewById(R.id.lst_friends);
        int fay = friendPosition(list, "Fay");
        // The long-press listener is called directly with Fay's position; the dialog's first item
        // hides her, which empties the list since Gus is blocked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, fay, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, friends().size());

        // The settings page is the pager child tagged "main_view_4".
        View settings = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("main_view_4");
        settings.findViewById(R.id.rl_block).performClick();
        SettingsBlockListActivity blockList = (SettingsBlockListActivity) AppHarness.next(main);
        // Unblocking one friend needs the yes button; it clears block_flag on the server, shows a
        // toast naming Gus and brings him back to the list.
        row(blockList, "Gus").findViewById(R.id.btn_unblock).performClick();
        clickYes();
        assertTrue(settleUntil(() -> serverContact("Gus").optInt("block_flag") == 0));
        assertEquals(blockList.getString(R.string.setting_block_toast_one, "Gus"), toastText());
        assertEquals(names("Gus"), names(friends()));

        // By now Gus is already unblocked, so only the unblock-all toast is checked here.
        blockList.findViewById(R.id.btn_unblock_all).performClick();
        clickYes();
        assertTrue(settleUntil(() -> blockList.getString(R.string.setting_block_toast_all).equals(toastText())));

        settings.findViewById(R.id.rl_hide).performClick();
        SettingsHideListActivity hideList = (SettingsHideListActivity) AppHarness.next(main);
        // Unhiding Fay shows the one-friend toast and gives back both friends.
        row(hideList, "Fay").findViewById(R.id.btn_unhide).performClick();
        clickYes();
        assertEquals(hideList.getString(R.string.setting_hide_toast_one), toastText());
        assertEquals(names("Fay", "Gus"), names(friends()));
    }

    /** An anonymous message to a contact: type, rules, relation, text; the room opens on the chats page. */
    @Test
    public void anonymousMessageToContact() throws Exception {
        // Hal is logged in as a separate client so the test can receive the notification his app
        // would get.
        User hal = otherUser(null, null);
        StubClient halApp = StubClient.login(StubServerSupport.start(), hal.mid, hal.ipn);
        serverContact("Hal", hal.ipn, null, 0);
        MainActivity main = launch();
        openProfile(main, "Hal");
        main.findViewById(R.id.rl_profile_write).performClick();
        AppHarness.settle(100);
        ContactsWriteTypeActivity type = (ContactsWriteTypeActivity) AppHarness.next(main);

        // txt_ment opens the rules screen, which must be the next activity started; the type
        // screen stays open and its first type is chosen next.
        type.findViewById(R.id.txt_ment).performClick();
        assertTrue(AppHarness.next(type) instanceof ContactsWriteRuleActivity);
        ListView types = (ListView) type.findViewById(R.id.lst_type);
        types.performItemClick(null, 0, 0);
        AppHarness.settle(100);
        ContactsWriteActivity write = (ContactsWriteActivity) AppHarness.next(type);
        // The relation popup's child 1 matches relations[1]; choosing it closes the popup and
        // fills txt_from with that relation.
        String[] relations = write.getResources().getStringArray(R.array.RelationType);
        write.findViewById(R.id.rl_relation).performClick();
        assertEquals(View.VISIBLE, write.findViewById(R.id.rl_relation_popup).getVisibility());
        ((ViewGroup) write.findViewById(R.id.ll_relation_popup)).getChildAt(1).performClick();
        assertEquals(View.GONE, write.findViewById(R.id.rl_relation_popup).getVisibility());
        assertEquals(write.getString(R.string.contact_send_write_relation1, relations[1]), text(write, R.id.txt_from));

        EditText message = (EditText) write.findViewById(R.id.edt_message);
        message.setText("You are a great cook.");
        write.findViewById(R.id.btn_header_right).performClick();

        // Waits up to 10000 ms on Hal's client; the client is closed at once, before any assertion
        // can fail.
        JSONObject noti = halApp.await("SC_ANONYMOUS_CONTACT_TO_REAL_NAME_NOTI", 10000);
        halApp.close();
        assertNotNull(noti);
        // The notification carries keys, not display strings: ChatTypeKey[0] for type position 0
        // and RelationTypeKey[1] for relation 1.
        String key = write.getResources().getStringArray(R.array.ChatTypeKey)[0];
        String relation = write.getResources().getStringArray(R.array.RelationTypeKey)[1];
        assertEquals(key, noti.getJSONObject("room_info").getString("invite_msg_type"));
        assertEquals(relation, noti.getString("inviter_relation"));
        // The room is stored locally under Hal's number, both write screens finish, the pager
        // moves to chats, and the server room keeps the message as inviteMsg.
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getRoomDAO().get(hal.ipn, null, null) != null));
        assertTrue(write.isFinishing());
        assertTrue(type.isFinishing());
        assertTrue(settleUntil(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1));
        assertEquals("You are a great cook.", roomsOf(hal).get(0).inviteMsg);

        // Once the message is sent, the profile shows rl_profile_view and the shorter write label.
        openProfile(main, "Hal");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_profile_view).getVisibility());
        assertEquals(main.getString(R.string.contact_profile_button_write_short), text(main, R.id.txt_profile_write));
    }

    /** Checks: an id with a character outside [A-Za-z0-9] or too short, an empty name or number, the user's own number, a bad e-mail. */
    @Test
    public void addChecks() throws Exception {
        MainActivity main = launch();
        ContactsAddActivity add = openAddByPhone(main);
        Button save = (Button) add.findViewById(R.id.btn_header_right);
        EditText first = (EditText) add.findViewById(R.id.edt_name_first);
        EditText phone = (EditText) add.findViewById(R.id.edt_phone);
        EditText email = (EditText) add.findViewById(R.id.edt_email);

        // A name alone keeps save disabled; adding a number enables it.
        first.setText("Dan");
        AppHarness.settle(100);
        assertFalse(save.isEnabled());
        phone.setText("555-555-0199");
        AppHarness.settle(100);
        assertTrue(save.isEnabled());
        // A name of only spaces shows error1 and the field is emptied, so the name is trimmed
        // before the check.
        first.setText("  ");
        save.performClick();
        assertEquals(add.getString(R.string.contact_address_error1), toastText());
        assertEquals("", first.getText().toString());

        // The user's own number, typed in the book format, shows error2.
        first.setText("Me");
        phone.setText(format(AppHarness.IPN));
        save.performClick();
        assertEquals(add.getString(R.string.contact_address_error2), toastText());

        // A valid name and number with a bad e-mail shows error3.
        phone.setText("555-555-0199");
        email.setText("dan@");
        save.performClick();
        assertEquals(add.getString(R.string.contact_address_error3), toastText());
        // After waiting, the screen is still open and the server holds no contacts, so none of the
        // three saves uploaded anything.
        AppHarness.settle(500);
        assertFalse(add.isFinishing());
        assertEquals(0, serverNames().size());

        ((Button) ((ViewGroup) add.findViewById(R.id.ll_header_menu)).getChildAt(0)).performClick();
        AppHarness.settle(300);
        EditText id = (EditText) add.findViewById(R.id.edt_search);
        // "-" is outside [A-Za-z0-9], so the whole entry is cleared and save stays disabled.
        id.setText("pal-420");
        AppHarness.settle(100);
        assertEquals("", id.getText().toString());
        assertFalse(save.isEnabled());
        // "pal" passes the character filter but is too short, so the save click shows account
        // error1.
        id.setText("pal");
        AppHarness.settle(100);
        save.performClick();
        assertEquals(add.getString(R.string.contact_account_error1), toastText());
    }

    /** Check: unblocking one friend known only on the device leaves the other blocked friends as they are. */
    @Test
    public void unblockTouchesOneRowOnly() throws Exception {
        // Two blocked favorites that exist only on the device, with distinct cindex values.
        insertLocalBlocked("5", "Ivy", "15555550171");
        insertLocalBlocked("6", "Jon", "15555550172");
        MainActivity main = launch();
        View settings = ((ViewPager) main.findViewById(R.id.pager)).findViewWithTag("main_view_4");
        settings.findViewById(R.id.rl_block).performClick();
        SettingsBlockListActivity blockList = (SettingsBlockListActivity) AppHarness.next(main);

        // Unblocking Ivy must change only her row: she returns to the list, while Jon keeps
        // block_flag 1 and favorite_flag 1.
        row(blockList, "Ivy").findViewById(R.id.btn_unblock).performClick();
        clickYes();
        assertEquals(names("Ivy"), names(friends()));
        FriendModel jon = friendDao().getLocalFromIpnEmail("15555550172", null);
        assertEquals(1, jon.block_flag);
        assertEquals(1, jon.favorite_flag);
    }

    // ---- helpers ----

    private MainActivity launch() throws Exception {
        // Kept in mMain so tearDown can end the activity.
        mMain = AppHarness.launchLoggedIn();
        return mMain.get();
    }

    /**
     * A new server user with an id from the server state and a number made from it: a mid ending
     * "0017" gives "15555550017".
     */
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
        // Drops the leading country digit and splits the remaining ten digits 3-3-4; it expects an
        // 11-digit number.
        return ipn.substring(1, 4) + "-" + ipn.substring(4, 7) + "-" + ipn.substring(7);
    }

    /**
     * Sorted, so server order does not matter and the result compares with alphabetical names(...)
     * lists.
     */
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

    /**
     * Keeps the given order; callers pass names already in the order they expect.
     */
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
        // Counts rows still marked "-1", which the app has not yet matched to a server contact.
        int count = 0;
        for (FriendData friend : friends()) {
            if ("-1".equals(friend.sindex)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The contacts page is the pager child tagged "main_view_0".
     */
    private static ContactsView contactsView(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (ContactsView) pager.findViewWithTag("main_view_0");
    }

    /** A contact in the user's list on the server, as an earlier upload left it. */
    private void serverContact(String name, String ipn, String someId, int favorite) throws Exception {
        synchronized (mState) {
            // A missing number is stored as an empty string; the account id and favorite flag are
            // set on the contact afterwards.
            JSONObject contact = StubServerSupport.contact(mState, name, ipn == null ? "" : ipn, "");
            contact.put("some_id", someId == null ? "" : someId);
            contact.put("favorite_flag", favorite);
            mMe.contacts.add(contact);
        }
    }

    /**
     * Returns the first contact with that call_name and throws rather than returning null, so a
     * missing contact fails the test at once.
     */
    private JSONObject serverContact(String name) {
        synchronized (mState) {
            for (JSONObject contact : mMe.contacts) {
                if (name.equals(contact.optString("call_name"))) {
                    return contact;
                }
            }
            throw new AssertionError("no server contact " + name);
        }
    }

    /**
     * Reads the server's rooms for that user under the state lock.
     */
    private List<Room> roomsOf(User user) {
        synchronized (mState) {
            return mState.rooms.of(user);
        }
    }

    /** A blocked favorite the address book copy left on the device only (sindex "-1"). */
    private static void insertLocalBlocked(String cindex, String name, String ipn) {
        // Written straight through FriendDAO with sindex "-1", as a row the server does not know.
        FriendModel model = new FriendModel();
        model.sindex = "-1";
        model.cindex = cindex;
        model.call_name = name;
        model.ipn = ipn;
        model.email = "";
        model.block_flag = 1;
        model.favorite_flag = 1;
        // Sort section is the name's first letter, as the list groups rows.
        model.sort_section = name.substring(0, 1);
        friendDao().insert(model);
    }

    private ContactsAddActivity openAddByPhone(MainActivity main) throws Exception {
        // Opens the add screen and picks header tab 1, the number form; the 300 ms settle lets the
        // form switch finish.
        main.findViewById(R.id.btn_contacts_add).performClick();
        AppHarness.settle(100);
        ContactsAddActivity add = (ContactsAddActivity) AppHarness.next(main);
        ((Button) ((ViewGroup) add.findViewById(R.id.ll_header_menu)).getChildAt(1)).performClick();
        AppHarness.settle(300);
        return add;
    }

    /** The names of the list's rows: header titles and friends' names. */
    private static List<String> rows(FriendListAdapter adapter) {
        // Header rows give their title and friend rows their name, in adapter order.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof FriendHeaderData ? ((FriendHeaderData) item).title : ((FriendData) item).call_name);
        }
        return rows;
    }

    /** The shown row of a settings list whose name is this. */
    private static View row(Activity activity, String name) throws Exception {
        // Polls up to 40 times with 50 ms settles, about 2 s, because rows are laid out after the
        // list's data loads; only rows currently attached are searched.
        ListView list = (ListView) activity.findViewById(R.id.lst_friends);
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView txt = (TextView) list.getChildAt(j).findViewById(R.id.txt_name);
                if (txt != null && name.equals(txt.getText().toString())) {
                    return list.getChildAt(j);
                }
            }
            AppHarness.settle(50);
        }
        throw new AssertionError("no row " + name);
    }

    /** Answers the app's last CommonDialog with its yes button. */
    private static void clickYes() throws Exception {
        // The 300 ms settle lets the confirmed action run before the caller checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        AppHarness.settle(300);
    }

    /**
     * Sorted, so the comparison does not depend on the DAO's order.
     */
    private static List<String> names(List<FriendData> friends) {
        List<String> list = new ArrayList<String>();
        for (FriendData friend : friends) {
            list.add(friend.call_name);
        }
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Takes an Activity or a View as root; isShown also needs every ancestor visible.
     */
    private static boolean isShown(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return view != null && view.isShown();
    }
}
