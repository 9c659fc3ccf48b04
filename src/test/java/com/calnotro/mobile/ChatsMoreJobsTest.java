/*
 * Drives the app's chat screens under Robolectric against stub servers that setUp starts, and
 * checks the UI together with what the server state and other logged-in users see. setUp seeds
 * three server users and the app user's three contacts while holding the mState monitor. Each test
 * then moves through the screens with helpers that read the intent the app just started and build
 * that activity with Robolectric. Every controller built this way goes into mActivities, and every
 * StubClient login goes into mClients, so tearDown can finish and close them. Server-side checks
 * read mState, the lists recorded by the ChatMoreHandlers area, and the main server's request log
 * starting from mReceivedBefore.
 */
package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.roomPosition;
import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.string;
import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.AppHarness.toastText;
import static com.calnotro.mobile.StubServerSupport.contact;
import static com.calnotro.mobile.StubServerSupport.group;
import static com.calnotro.mobile.StubServerSupport.invitation;
import static com.calnotro.mobile.StubServerSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.stub.device.DeviceMediaProvider;
import com.calnotro.mobile.stub.server.Areas;
import com.calnotro.mobile.stub.server.ChatMoreHandlers;
import com.calnotro.mobile.stub.server.HandlerArea;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubClient;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.ChatsGroupAddActivity;
import com.calnotro.mobile.ui.ChatsInvitedActivity;
import com.calnotro.mobile.ui.ChatsReasonActivity;
import com.calnotro.mobile.ui.ChatsRoomActivity;
import com.calnotro.mobile.ui.ChatsRoomConfigActivity;
import com.calnotro.mobile.ui.CommonFriendSelectActivity;
import com.calnotro.mobile.ui.CommonImageViewActivity;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.GroupMemberData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.dialog.CommonInviteDialog;
import com.calnotro.mobile.ui.dialog.DiscoverDialog;
import com.calnotro.mobile.ui.view.ChatsView;
import com.jess.ui.TwoWayGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * More chat jobs through the app's screens against the stand-in server: a picture in a
 * room, the room's settings, inviting, leaving, reporting, a new group, unread friends and being
 * invited by e-mail. The app is one user (AppHarness.MID); the friends Sam and Kim use the service
 * (StubClient when a test listens for them), Dana does not.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsMoreJobsTest {
    /**
     * Number of the contact Dana, for whom setUp creates no server User, so she stands for someone
     * outside the service in the contact list and in unreadInvitation.
     */
    private static final String DANA_IPN = "15555550199";

    private StubServers mServers;
    private ServerState mState;
    /** How many requests the server had received before the test (it serves every test of the sandbox). */
    private int mReceivedBefore;
    /**
     * The ChatMoreHandlers area taken from Areas.ALL; tests read its reports, invitations and
     * muted collections while holding the mState monitor.
     */
    private ChatMoreHandlers mArea;
    private User mMe;
    private User mSam;
    private User mKim;
    /**
     * Clients logged in by login(); tearDown closes each one.
     */
    private final List<StubClient> mClients = new ArrayList<StubClient>();
    /**
     * Set by openChats; chatsView, and so every footer and list helper, needs openChats to have
     * run first.
     */
    private MainActivity mMain;
    /** The activities a test built, finished after it so that none of them gets the next test's messages. */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();

    /**
     * Order matters: the servers start, the request count is saved before this test sends
     * anything, the handler area is found, and only then is the state seeded.
     */
    @Before
    public void setUp() throws Exception {
        mServers = StubServerSupport.start();
        mState = mServers.state;
        // sent() looks only at requests from this index on, so requests from earlier tests on the
        // same server cannot make a check pass.
        mReceivedBefore = mServers.main.received.size();
        // If more than one area is a ChatMoreHandlers, the last one in Areas.ALL wins.
        for (HandlerArea area : Areas.ALL) {
            if (area instanceof ChatMoreHandlers) {
                mArea = (ChatMoreHandlers) area;
            }
        }
        // Every read and write of the server state in this class happens inside this monitor.
        synchronized (mState) {
            mMe = user(mState, AppHarness.MID, AppHarness.IPN);
            mSam = user(mState, "200021", "15555550131");
            mKim = user(mState, "200022", "15555550132");
            // Only Sam gets a nickname, and reportRoom's block dialog expects the text
            // "Sam(friend)".
            mSam.nickName = "Sam";
            // Rooms left by earlier tests for any of the three users are removed, so the chats
            // list and member counts start empty.
            for (User user : new User[] { mMe, mSam, mKim }) {
                StubServerSupport.removeRooms(mState, user);
            }
            // Clearing before adding leaves exactly three contacts; openGroupAdd waits for three
            // friends in the local database and relies on this count.
            mMe.contacts.clear();
            mMe.contacts.add(contact(mState, "Sam", mSam.ipn, ""));
            mMe.contacts.add(contact(mState, "Kim", mKim.ipn, ""));
            mMe.contacts.add(contact(mState, "Dana", DANA_IPN, "dana@example.com"));
        }
    }

    /**
     * The clients are closed first, then the app's connection is dropped, then the activities are
     * finished, so no screen receives messages meant for the next test.
     */
    @After
    public void tearDown() throws Exception {
        for (StubClient client : mClients) {
            client.close();
        }
        StubServerSupport.disconnect();
        AppHarness.finishAll(mActivities);
    }

    /**
     * A picture from the room's gallery goes to the picture server (after SS_HEART_BEAT) and
     * is said as a picture message; its bubble opens the picture viewer, which saves only where the
     * caller allows it.
     */
    @Test
    public void sendPictureAndViewIt() throws Exception {
        // A 64 by 48 picture; the width 64 is checked later against the message's picture_width.
        File file = picture("room.png", Color.BLUE);
        // Registering the file with the device media provider makes it the picture that the
        // gallery popup shows.
        DeviceMediaProvider.install().add(file.getAbsolutePath());
        Room room;
        synchronized (mState) {
            room = invitation(mServers, mSam, mMe, "chat_stayed");
        }
        // openChats launches the main screen, and openRoom taps the room's row and builds the room
        // screen from the intent this starts.
        ChatsRoomActivity chat = openRoom(openChats(), room.id);

        // The input menu shows the gallery popup, and galleryCell taps its first picture.
        chat.findViewById(R.id.btn_input_menu).performClick();
        galleryCell(chat).performClick();
        // The test waits until the room's last index reaches 2; the picture message is then read
        // from messages index 1.
        assertTrue(settleUntil(() -> room.lastIndex() == 2));
        assertTrue(sent("SS_HEART_BEAT_REQ"));
        // The message body is nested: msg.msg is a JSON string that is parsed again to reach its
        // picture object.
        JSONObject picture = new JSONObject(room.messages.get(1).getJSONObject("msg").getString("msg")).getJSONObject("picture");
        String url = picture.getString("picture");
        assertTrue(url, url.startsWith(mServers.picture.getBaseUrl()));
        // The served byte count equals the file's length, so the upload kept the file's size.
        assertEquals(file.length(), download(url));
        assertEquals(64, picture.getInt("picture_width"));

        ListView messages = chat.findViewById(R.id.lst_message);
        assertTrue(settleUntil(() -> pictureRow(messages) != null));
        pictureRow(messages).findViewById(R.id.img_picture).performClick();
        CommonImageViewActivity viewer = (CommonImageViewActivity) open(CommonImageViewActivity.class);
        // getBooleanExtra returns false here only if the intent carries useSave set to false,
        // since the default passed is true.
        assertFalse(viewer.getIntent().getBooleanExtra("useSave", true));
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_pager)).getAdapter().getCount());
        // If the long press opened a dialog, the latest dialog would be a new object; comparing
        // references shows nothing opened.
        Dialog before = ShadowDialog.getLatestDialog();
        longPress(photo(viewer));
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // Where saving is allowed (a post's pictures), a long press saves the picture to the device.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // The same URL is given twice; with selectIndex 1 the title reads "2/2", the one-based
        // page over the list size.
        ArrayList<String> pictures = new ArrayList<String>();
        pictures.add(url);
        pictures.add(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonImageViewActivity.class)
                .putExtra("imageList", pictures).putExtra("selectIndex", 1).putExtra("useSave", true);
        CommonImageViewActivity saver = (CommonImageViewActivity) build(intent);
        assertEquals("2/2", text(saver, R.id.txt_title));
        longPress(photo(saver));
        assertEquals(string(R.string.image_viewer_save_text), text(ShadowDialog.getLatestDialog(), R.id.txt_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(settleUntil(() -> string(R.string.image_viewer_save_toast).equals(toastText())));
        // Exactly one file in the pictures directory, with the original file's length, shows the
        // save wrote one copy of the picture.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(file.length(), saved[0].length());
    }

    /**
     * The room's settings list its members; alerts go off (after a confirmation); the group's
     * name and picture (from the picture picker) and one's nickname are saved, and the others are told.
     */
    @Test
    public void roomSettings() throws Exception {
        DeviceMediaProvider.install().add(picture("group.png", Color.GREEN).getAbsolutePath());
        Room group;
        synchronized (mState) {
            // A group of the app user and Sam; Sam logs in below so he receives the change
            // notifications.
            group = group(mState, "Hikers", mMe, mSam);
        }
        StubClient sam = login(mSam);
        ChatsRoomConfigActivity config = openSettings(group.id);
        ListView members = config.findViewById(R.id.lst_member);
        // The member list fills asynchronously, so the test waits until both members are listed.
        assertTrue(settleUntil(() -> members.getAdapter().getCount() == 2));
        assertEquals("Hikers", text(config, R.id.edt_group_name));

        // Muting asks for confirmation first; the server records the mute only after yes.
        config.findViewById(R.id.btn_mute).performClick();
        assertEquals(string(R.string.chat_config_alarm_text), text(ShadowDialog.getLatestDialog(), R.id.txt_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // muted() checks the area's muted collection under the state lock for the app user's
        // membership in this group.
        assertTrue(settleUntil(() -> muted(group.memberOf(mMe))));
        assertEquals(string(R.string.chat_config_alarm_on), text(config, R.id.btn_mute));

        // The picker opens on the picture and its close button shuts it.
        config.findViewById(R.id.img_group_photo).performClick();
        // popupView finds the close button only in a window other than the activity's own, which
        // shows the picker is open.
        View close = popupView(config, R.id.btn_close);
        assertNotNull(close);
        close.performClick();
        // After 200 ms of settling, the popup window must be gone from the window manager.
        AppHarness.settle(200);
        assertNull(popupView(config, R.id.btn_close));
        // The picker opens again, and this time a picture is chosen for the group.
        config.findViewById(R.id.img_group_photo).performClick();
        galleryCell(config).performClick();

        ((EditText) config.findViewById(R.id.edt_group_name)).setText("Hikers and friends");
        ((EditText) config.findViewById(R.id.edt_nickname)).setText("Max");
        // Saving finishes the screen once the server has answered, and the test waits for that.
        config.findViewById(R.id.btn_header_right).performClick();
        assertTrue(settleUntil(config::isFinishing));
        assertEquals("Hikers and friends", group.title);
        assertTrue(group.image, group.image.startsWith(mServers.picture.getBaseUrl()));
        assertEquals("Max", group.memberOf(mMe).nickName);
        // Each await waits up to 10000 for Sam to receive that notification and returns its body.
        assertEquals("Hikers and friends", sam.await("SC_CHANGE_ROOM_INFO_NOTI", 10000).getJSONObject("change_list").getString("room_title"));
        assertEquals("Max", sam.await("SC_CHANGE_MY_INFO_NOTI", 10000).getJSONObject("change_list").getString("nick_name"));
        // The local database's copy of the room must show the new title as well.
        assertTrue(settleUntil(() -> "Hikers and friends".equals(room(group.id).toData().room_title)));
    }

    /** Friends picked in the friend list join the group; they get the room, the list shows them. */
    @Test
    public void inviteFriends() throws Exception {
        Room group;
        synchronized (mState) {
            group = group(mState, "Hikers", mMe, mSam);
        }
        StubClient kim = login(mKim);
        ChatsRoomConfigActivity config = openSettings(group.id);
        ListView members = config.findViewById(R.id.lst_member);
        assertTrue(settleUntil(() -> members.getAdapter().getCount() == 2));

        config.findViewById(R.id.btn_invite).performClick();
        CommonFriendSelectActivity select = (CommonFriendSelectActivity) open(CommonFriendSelectActivity.class);
        // which is 0 when friends are picked to join an existing room, and 1 in createGroup when
        // they are picked for a new group.
        assertEquals(0, select.getIntent().getIntExtra("which", -1));
        pickFriends(select, "Kim");
        select.findViewById(R.id.btn_header_right).performClick();
        assertTrue(select.isFinishing());
        // Robolectric does not return results between activities by itself, so the picker's result
        // code and intent are handed to the settings screen's result handling here.
        shadowOf(config).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        JSONObject invited = kim.await("SC_INVITE_NOTI", 10000);
        assertEquals(group.id, invited.getJSONObject("room_info").getString("room_id"));
        // The server now has the two members plus Kim.
        assertEquals(3, group.members.size());
        assertTrue(settleUntil(() -> members.getAdapter().getCount() == 3));
        assertEquals(string(R.string.chat_config_toast_invite), toastText());
    }

    /** Leaving a group takes it off the list; the others are told and the room keeps them. */
    @Test
    public void leaveRoom() throws Exception {
        Room group;
        synchronized (mState) {
            group = group(mState, "Hikers", mMe, mSam);
        }
        StubClient sam = login(mSam);
        ChatsRoomConfigActivity config = openSettings(group.id);
        assertTrue(settleUntil(() -> ((ListView) config.findViewById(R.id.lst_member)).getAdapter().getCount() == 2));
        // The chatter id is read before leaving, because memberOf returns null afterwards.
        String myChatterId = group.memberOf(mMe).chatterId;

        config.findViewById(R.id.btn_exit).performClick();
        assertEquals(myChatterId, sam.await("SC_LEAVE_CHAT_ROOM_NOTI", 10000).getString("chatter_id"));
        assertTrue(settleUntil(config::isFinishing));
        assertEquals(1, group.members.size());
        assertNull(group.memberOf(mMe));
        // The room is removed from the local database as well as from the chats list.
        assertNull(room(group.id));
        assertTrue(settleUntil(() -> roomPosition(chatsList(), group.id) < 0));
    }

    /**
     * The invitee of a 1:1 room blocks the other side with a reason from the list (none
     * picked, nothing can be sent); the room ends for both.
     */
    @Test
    public void reportRoom() throws Exception {
        Room room;
        synchronized (mState) {
            room = invitation(mServers, mSam, mMe, "chat_stayed");
        }
        StubClient sam = login(mSam);
        ChatsRoomConfigActivity config = openSettings(room.id);
        ListView members = config.findViewById(R.id.lst_member);
        assertTrue(settleUntil(() -> members.getAdapter().getCount() == 2));

        // The row order of the members is not assumed: if item 0 is Sam's chatter id, his row is
        // 0, otherwise 1, since there are two members.
        String samChatterId = room.memberOf(mSam).chatterId;
        int at = ((GroupMemberData) members.getAdapter().getItem(0)).chatter_id.equals(samChatterId) ? 0 : 1;
        // getView builds a new row for that position, and the test clicks its block button
        // directly.
        View row = members.getAdapter().getView(at, null, members);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_block).getVisibility());
        row.findViewById(R.id.btn_block).performClick();
        assertEquals("Block Sam(friend) and leave this chat?", text(ShadowDialog.getLatestDialog(), R.id.txt_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ChatsReasonActivity reason = (ChatsReasonActivity) open(ChatsReasonActivity.class);

        Button send = reason.findViewById(R.id.btn_header_right);
        // Sending stays disabled until a reason is picked.
        assertFalse(send.isEnabled());
        ListView reasons = reason.findViewById(R.id.lst_select);
        assertEquals(5, reasons.getAdapter().getCount());
        // The first reason is picked; the report below must carry "Spam or advertising" as its
        // blame_code.
        reasons.performItemClick(null, 0, 0);
        assertTrue(send.isEnabled());
        ((EditText) reason.findViewById(R.id.edt_message)).setText("Keeps sending ads");
        send.performClick();

        assertEquals(room.id, sam.await("SC_BLAME_CHAT_ROOM_NOTI", 10000).getString("room_id"));
        synchronized (mState) {
            // The newest report the area recorded belongs to this block.
            JSONObject report = mArea.reports.get(mArea.reports.size() - 1);
            assertEquals(room.id, report.getString("room_id"));
            assertEquals("Keeps sending ads", report.getString("blame_text"));
            assertEquals("Spam or advertising", report.getString("blame_code"));
        }
        // The server deletes the 1:1 room after the report.
        assertNull(mState.rooms.get(room.id));
        assertTrue(settleUntil(() -> room(room.id) == null && reason.isFinishing()));
        assertEquals(string(R.string.chat_report_toast), toastText());
    }

    /**
     * The header's group button → a name and a picture → two friends picked → the group is
     * made, the picked friends get it and it opens.
     */
    @Test
    public void createGroup() throws Exception {
        DeviceMediaProvider.install().add(picture("icon.png", Color.RED).getAbsolutePath());
        // Both friends are logged in so each can await the new group's notification.
        StubClient sam = login(mSam);
        StubClient kim = login(mKim);
        // openGroupAdd waits until the three contacts are in the local friend list before it opens
        // the screen.
        ChatsGroupAddActivity add = openGroupAdd();
        ((EditText) add.findViewById(R.id.edt_name)).setText("Weekend");
        add.findViewById(R.id.img_photo).performClick();
        galleryCell(add).performClick();
        // With a name set, the header's button moves on to the friend picker.
        add.findViewById(R.id.btn_header_right).performClick();

        CommonFriendSelectActivity select = (CommonFriendSelectActivity) open(CommonFriendSelectActivity.class);
        assertEquals(1, select.getIntent().getIntExtra("which", -1));
        pickFriends(select, "Sam", "Kim");
        select.findViewById(R.id.btn_header_right).performClick();
        // The creation request must reach the server before the friends' notifications are
        // awaited.
        assertTrue(settleUntil(() -> sent("SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ")));

        JSONObject created = sam.await("SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI", 10000);
        kim.await("SC_CREATE_ANONY_GROUP_CHAT_ROOM_NOTI", 10000);
        // The group is looked up by the room id in Sam's notification.
        Room group = mState.rooms.get(created.getString("room_id"));
        assertEquals("Weekend", group.title);
        assertTrue(group.image, group.image.startsWith(mServers.picture.getBaseUrl()));
        assertEquals(3, group.members.size());
        // The creator is recorded as the group's inviter.
        assertTrue(group.memberOf(mMe).inviter);
        Intent opened = started(ChatsRoomActivity.class);
        assertEquals(group.id, opened.getStringExtra("roomId"));
        RoomData mine = room(group.id).toData();
        assertEquals("Weekend", mine.room_title);
        // The local room of the app user has enter_flag 1.
        assertEquals(1, mine.enter_flag);
    }

    /** Checks of a new group: a name (not blank) and at least two friends. */
    @Test
    public void groupNeedsANameAndTwoFriends() throws Exception {
        ChatsGroupAddActivity add = openGroupAdd();
        Button create = add.findViewById(R.id.btn_header_right);
        // The create button starts disabled while the name is empty.
        assertFalse(create.isEnabled());
        ((EditText) add.findViewById(R.id.edt_name)).setText("   ");
        // performClick calls the click listener even on a disabled button, so the blank name's own
        // check is what runs here.
        create.performClick();
        assertEquals(string(R.string.chat_group_create_error), toastText());
        // The blank name is cleared and no other screen starts.
        assertEquals("", text(add, R.id.edt_name));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) add.findViewById(R.id.edt_name)).setText("Weekend");
        create.performClick();
        CommonFriendSelectActivity select = (CommonFriendSelectActivity) open(CommonFriendSelectActivity.class);
        pickFriends(select, "Sam");
        select.findViewById(R.id.btn_header_right).performClick();
        // One friend is refused with a toast; after a second the picker is still open and no
        // creation request was sent.
        assertEquals("Select at least 2 friends.", toastText());
        AppHarness.settle(1000);
        assertFalse(select.isFinishing());
        assertFalse(sent("SC_CREATE_ANONY_GROUP_CHAT_ROOM_REQ"));
    }

    /**
     * A friend who can't read the user's anonymous message yet shows in the chats list's
     * footer (SC_UNREAD_FRIENDS, after the server's SC_DELEGATE_CONTACT_NOTI); the unread friends
     * dialog invites them by e-mail through the server, and then offers no more invitations.
     */
    @Test
    public void discoverAndInviteUnreadFriends() throws Exception {
        synchronized (mState) {
            // Dana's invitation has a timeOutPeriod of 24 * 3600 = 86400, against 5 for Kim in the
            // next test, so hers stays open for the whole test.
            unreadInvitation("Dana", DANA_IPN, 24 * 3600);
        }
        openChats();
        ChatsView chats = chatsView();
        View discover = chats.findViewById(R.id.rl_discover);
        // The footer row stays hidden until the server's notification arrives.
        assertEquals(View.GONE, discover.getVisibility());
        // Pushing SC_DELEGATE_CONTACT_NOTI with the current time leads the app to fetch its unread
        // friends and show the footer.
        mServers.main.push(mMe.mid, "SC_DELEGATE_CONTACT_NOTI", new JSONObject().put("ts", Room.now()));
        assertTrue(settleUntil(() -> discover.getVisibility() == View.VISIBLE));
        // rowText replaces non-breaking spaces, so the text compares with a plain-space string.
        assertEquals("Dana has not read your message yet.", rowText(chats, R.id.rl_discover, R.id.txt_message));

        discover.performClick();
        AppHarness.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DiscoverDialog);
        ListView friends = dialog.findViewById(R.id.lst_friends);
        assertEquals(1, friends.getAdapter().getCount());
        // With one friend not yet invited, inviting everyone is enabled.
        assertTrue(dialog.findViewById(R.id.btn_invite_all).isEnabled());
        View row = friends.getAdapter().getView(0, null, friends);
        assertTrue(((TextView) row.findViewById(R.id.txt_message)).getText().toString().startsWith("Dana"));
        // A row's own invite button opens the invite dialog, and its e-mail choice sends the
        // invitation through the server.
        row.findViewById(R.id.btn_invite).performClick();
        AppHarness.settle(200);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonInviteDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_email).performClick();

        assertTrue(settleUntil(() -> string(R.string.chat_discover_toast1).equals(toastText())));
        synchronized (mState) {
            // The newest invitation the area recorded must go to Dana's e-mail address and come
            // from the app user's mid.
            JSONObject invitation = mArea.invitations.get(mArea.invitations.size() - 1);
            assertEquals("dana@example.com", invitation.getString("email"));
            assertEquals(mMe.mid, invitation.getString("from"));
        }
        // After the invitation, both inviting everyone and the row's own button are disabled; the
        // row is built again to read its current state.
        assertFalse(dialog.findViewById(R.id.btn_invite_all).isEnabled());
        assertFalse(friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_invite).isEnabled());
    }

    /** A friend whose invitation times out while the list is open leaves it when the list is redrawn, and the others still show. */
    @Test
    public void discoverDropsATimedOutFriend() throws Exception {
        synchronized (mState) {
            unreadInvitation("Dana", DANA_IPN, 24 * 3600);
        }
        // The chats screen opens before Kim's invitation exists, so it is created while the app is
        // already running.
        openChats();
        Room kim;
        synchronized (mState) {
            // Kim's invitation has a timeOutPeriod of 5, so it runs out during the test.
            kim = unreadInvitation("Kim", mKim.ipn, 5);
        }
        View discover = chatsView().findViewById(R.id.rl_discover);
        mServers.main.push(mMe.mid, "SC_DELEGATE_CONTACT_NOTI", new JSONObject().put("ts", Room.now()));
        assertTrue(settleUntil(() -> discover.getVisibility() == View.VISIBLE));
        discover.performClick();
        AppHarness.settle(200);
        ListView friends = ShadowDialog.getLatestDialog().findViewById(R.id.lst_friends);
        // Both unread friends are listed when the dialog opens.
        assertEquals(2, friends.getAdapter().getCount());

        // Inviting Dana redraws the list after Kim's invitation has timed out.
        assertTrue(settleUntil(() -> TimeUtils.isTimeout(kim.inviteTime + kim.timeOutPeriod)));
        // The invite button of child row 1 is tapped; after the list is redrawn, only the row
        // starting with "Dana" remains.
        friends.getChildAt(1).findViewById(R.id.btn_invite).performClick();
        AppHarness.settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_email).performClick();
        AppHarness.settle(200);
        assertEquals(1, friends.getAdapter().getCount());
        View row = friends.getChildAt(0);
        // The one remaining row is visible and is Dana's, so the redraw dropped Kim and kept the
        // others.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.txt_message)).getText().toString().startsWith("Dana"));
    }

    /** The footer's "invited by e-mail" row → an address (a wrong one is refused here) → SV_TRY_VERIFY_EMAIL. */
    @Test
    public void invitedByEmail() throws Exception {
        openChats();
        // The footer's invite row opens the e-mail screen.
        chatsView().findViewById(R.id.rl_invite).performClick();
        ChatsInvitedActivity invited = (ChatsInvitedActivity) open(ChatsInvitedActivity.class);
        EditText email = invited.findViewById(R.id.edt_email);

        // An address without "@" is refused with a toast, and a second later the screen is still
        // open with no request sent.
        email.setText("dana.example.com");
        invited.findViewById(R.id.btn_send).performClick();
        assertEquals(string(R.string.chat_invited_error1), toastText());
        AppHarness.settle(1000);
        assertFalse(invited.isFinishing());
        assertFalse(sent("SV_TRY_VERIFY_EMAIL_REQ"));

        // A well-formed address sends SV_TRY_VERIFY_EMAIL_REQ, closes the screen and shows the
        // confirmation toast.
        email.setText("me@example.com");
        invited.findViewById(R.id.btn_send).performClick();
        assertTrue(settleUntil(invited::isFinishing));
        assertTrue(sent("SV_TRY_VERIFY_EMAIL_REQ"));
        assertEquals(string(R.string.chat_invited_toast1), toastText());
    }

    // ---- the app's screens ----

    private ListView openChats() throws Exception {
        // The main activity is launched already logged in; its controller is registered so
        // tearDown finishes it.
        ActivityController<MainActivity> main = AppHarness.launchLoggedIn();
        mActivities.add(main);
        mMain = main.get();
        return chatsList();
    }

    private ListView chatsList() {
        return chatsView().findViewById(R.id.lst_rooms);
    }

    private ChatsView chatsView() {
        ViewPager pager = mMain.findViewById(R.id.pager);
        // The chats page is the view tagged "main_view_1" in the main pager.
        return (ChatsView) pager.findViewWithTag("main_view_1");
    }

    private ChatsRoomActivity openRoom(ListView rooms, String roomId) throws Exception {
        // The room appears in the list asynchronously, so the test waits for its row before
        // reading its position.
        assertTrue(settleUntil(() -> roomPosition(rooms, roomId) >= 0));
        int position = roomPosition(rooms, roomId);
        // The click passes a freshly built row view, the position and the adapter's id, as a tap
        // on the list would.
        rooms.performItemClick(rooms.getAdapter().getView(position, null, rooms), position, rooms.getItemIdAtPosition(position));
        // The room screen is built from the intent the click started, given window focus, and then
        // settled for 500.
        ActivityController<ChatsRoomActivity> room = Robolectric.buildActivity(ChatsRoomActivity.class, started(ChatsRoomActivity.class))
                .setup().windowFocusChanged(true);
        mActivities.add(room);
        AppHarness.settle(500);
        return room.get();
    }

    /** The room's settings, from its menu button. */
    private ChatsRoomConfigActivity openSettings(String roomId) throws Exception {
        // This opens a fresh main screen and room every time, then the room's menu button starts
        // the settings screen.
        ChatsRoomActivity room = openRoom(openChats(), roomId);
        room.findViewById(R.id.btn_menu).performClick();
        return (ChatsRoomConfigActivity) open(ChatsRoomConfigActivity.class);
    }

    /** The new group screen, from the chats header's group button. */
    private ChatsGroupAddActivity openGroupAdd() throws Exception {
        openChats();
        // Group creation lists friends from the local database, so the test waits until all three
        // contacts from setUp are stored there.
        assertTrue(settleUntil(() -> DatabaseManager.getInstance().getFriendDAO().getList().size() == 3));
        mMain.findViewById(R.id.btn_chats_group).performClick();
        return (ChatsGroupAddActivity) open(ChatsGroupAddActivity.class);
    }

    /** Taps the friends' rows in the friend list. */
    private static void pickFriends(CommonFriendSelectActivity select, String... names) {
        ListView friends = select.findViewById(R.id.lst_friends);
        for (String name : names) {
            // Every row whose call_name equals the name is clicked, so a name matching two rows
            // would toggle both.
            for (int i = 0; i < friends.getAdapter().getCount(); i++) {
                if (name.equals(((FriendData) friends.getAdapter().getItem(i)).call_name)) {
                    friends.performItemClick(null, i, 0);
                }
            }
        }
        // The selected count must equal the number of names, which holds only if each name matches
        // exactly one row.
        assertEquals(String.valueOf(names.length), text(select, R.id.txt_count));
    }

    /** The first picture of the gallery popup that the screen shows. */
    private static View galleryCell(Activity activity) throws Exception {
        // A one-element array lets the lambda keep the cell it found.
        View[] cell = new View[1];
        settleUntil(() -> {
            // Each window the activity's window manager holds is searched, since the gallery is
            // shown as a popup window.
            ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
            for (View root : windowManager.getViews()) {
                // The first cell found is kept on later passes and later windows.
                cell[0] = cell[0] != null ? cell[0] : firstCell(root);
            }
            return cell[0] != null;
        });
        // settleUntil's result is ignored here; this assertion reports the failure instead.
        assertNotNull("no picture in the gallery", cell[0]);
        return cell[0];
    }

    /** The first cell of a shown picture grid under the view (the pages of other media have none). */
    private static View firstCell(View view) {
        // A picture grid ends the search: its first child if it has one, otherwise null, so that
        // siblings are searched next.
        if (view instanceof TwoWayGridView) {
            return ((TwoWayGridView) view).getChildCount() > 0 ? ((TwoWayGridView) view).getChildAt(0) : null;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children, returning the first cell found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View cell = firstCell(((ViewGroup) view).getChildAt(i));
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** A view of a popup window shown over the activity, or null. */
    private static View popupView(Activity activity, int id) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View root : windowManager.getViews()) {
            View view = root.findViewById(id);
            // The activity's own decor view is skipped, so only views in other windows, such as
            // popups, count.
            if (view != null && root != activity.getWindow().getDecorView()) {
                return view;
            }
        }
        return null;
    }

    /** A 1:1 room in which the app's user invited a contact who doesn't use the service; the caller holds mState. */
    private Room unreadInvitation(String name, String ipn, int timeOutPeriod) {
        // The caller must hold mState; the room is added straight to the server's room table.
        Room room = mState.rooms.create(1);
        room.secondType = 1;
        room.inviteeCallName = name;
        room.inviteeIpnEmail = ipn;
        room.inviteMsg = "Congratulations!";
        room.inviteMsgType = "compliment";
        // inviteTime and timeOutPeriod together decide when the invitation runs out, which
        // discoverDropsATimedOutFriend checks with TimeUtils.isTimeout.
        room.inviteTime = Room.now();
        room.timeOutPeriod = timeOutPeriod;
        // The app user joins as the inviter; the invitee joins with no User, since that contact
        // does not use the service.
        room.addMember(mState.rooms.newChatterId(), mMe, true);
        room.addMember(mState.rooms.newChatterId(), null, false);
        return room;
    }

    /** The row of the first picture bubble, or null. */
    private static View pictureRow(ListView messages) {
        // The adapter can still be null while the list is set up, which the loop condition checks
        // before each pass.
        ListAdapter adapter = messages.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built new, and the first one whose picture frame is visible is returned.
            View view = adapter.getView(i, null, messages);
            if (view.findViewById(R.id.rl_picture).getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

    /** The picture view of a page the viewer shows. */
    private static View photo(CommonImageViewActivity viewer) throws Exception {
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // Settling first lets the pager lay out its pages before the test reads a child.
        AppHarness.settle(200);
        assertTrue(pager.getChildCount() > 0);
        return pager.getChildAt(0).findViewById(R.id.iv_photo);
    }

    /** A finger held on the view for a second (PhotoView takes long presses from its own gesture detector). */
    private static void longPress(View view) throws Exception {
        // The down and up events share one down time, as a single gesture must.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger stays down for 1000, longer than the platform's long-press timeout, before it
        // is lifted.
        AppHarness.settle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppHarness.settle(100);
    }

    /** The intent of the next started activity of that class (others started before it are skipped). */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        // Once an intent is found, the short-circuit stops further calls to AppHarness.started,
        // which would otherwise skip past the found intent.
        settleUntil(() -> found[0] != null || (found[0] = AppHarness.started(type)) != null);
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** Builds the activity of that class that the app started last, as the system would. */
    private Activity open(Class<? extends Activity> type) throws Exception {
        return build(started(type));
    }

    private Activity build(Intent intent) throws Exception {
        // The activity class comes from the intent's component, so any started intent can be built
        // the way the system would build it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity is set up, given window focus, registered for tearDown and settled for 500
        // before it is returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        mActivities.add(controller);
        AppHarness.settle(500);
        return controller.get();
    }

    private static RoomModel room(String roomId) {
        // The app's local copy of the room; tests expect null once the room has been left or
        // reported.
        return DatabaseManager.getInstance().getRoomDAO().get(roomId);
    }

    private static String rowText(View parent, int rowId, int id) {
        // Non-breaking spaces in the row's text are turned into plain spaces before comparing.
        return ((TextView) parent.findViewById(rowId).findViewById(id)).getText().toString().replace('\u00A0', ' ');
    }

    /** A picture on the device, as the camera leaves one. */
    private static File picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 64 by 48 bitmap filled with one colour, written as a PNG to the app's cache directory;
        // PNG is lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The size of what the URL serves. */
    private static long download(String url) throws Exception {
        long size = 0;
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Bytes are counted in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            while ((read = in.read(buffer)) != -1) {
                size += read;
            }
        }
        return size;
    }

    // ---- the stand-in's users and rooms ----

    /** Whether the server received that request during the test. */
    private boolean sent(String name) {
        // Only requests received after mReceivedBefore are searched, for an exact name match.
        return mServers.main.received.subList(mReceivedBefore, mServers.main.received.size()).contains(name);
    }

    private StubClient login(User user) throws Exception {
        // The client is registered in mClients, so tearDown closes it even when the test fails.
        StubClient client = StubClient.login(mServers, user.mid, user.ipn);
        mClients.add(client);
        return client;
    }

    private boolean muted(Room.Member member) {
        // The muted collection is read under the same monitor the server state uses.
        synchronized (mState) {
            return mArea.muted.contains(member);
        }
    }
}
