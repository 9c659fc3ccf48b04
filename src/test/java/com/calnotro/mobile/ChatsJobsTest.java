package com.calnotro.mobile;

import static com.calnotro.mobile.AppHarness.roomPosition;
import static com.calnotro.mobile.AppHarness.settleUntil;
import static com.calnotro.mobile.AppHarness.text;
import static com.calnotro.mobile.AppHarness.toastText;
import static com.calnotro.mobile.StubServerSupport.invitation;
import static com.calnotro.mobile.StubServerSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.stub.server.Room;
import com.calnotro.mobile.stub.server.ServerState;
import com.calnotro.mobile.stub.server.StubClient;
import com.calnotro.mobile.stub.server.StubServers;
import com.calnotro.mobile.stub.server.User;
import com.calnotro.mobile.ui.ChatsRoomActivity;
import com.calnotro.mobile.ui.dialog.ChatAcceptDialog;
import com.calnotro.mobile.ui.view.ChatsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Chats page and rooms, through ChatsView and ChatsRoomActivity against the stand-in
 * server. The app is one user (AppHarness.MID); the other user of a room is a StubClient.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsJobsTest {
    private StubServers mServers;
    private ServerState mState;
    private User mMe;
    private User mFriend;
    /**
     * Null unless a test logs the friend in; tearDown skips clients that were never created.
     */
    private StubClient mFriendClient;
    private StubClient mStrangerClient;
    private MainActivity mMain;
    /** The activities a test started, finished after it so that none of them gets the next test's messages. */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void setUp() throws Exception {
        // Started before any user or room is seeded, so that the state object exists to be locked.
        mServers = StubServerSupport.start();
        mState = mServers.state;
        synchronized (mState) {
            mMe = user(mState, AppHarness.MID, AppHarness.IPN);
            mFriend = user(mState, "200002", "15555550111");
            // Clears rooms left by an earlier test, so counts and badges below only reflect what
            // this test creates.
            StubServerSupport.removeRooms(mState, mMe);
        }
    }

    @After
    public void tearDown() throws Exception {
        for (StubClient client : new StubClient[] { mFriendClient, mStrangerClient }) {
            if (client != null) {
                client.close();
            }
        }
        // Finished last-built first, then the app's connection is dropped and this user's rooms
        // are removed again.
        AppHarness.finishAll(mActivities);
        StubServerSupport.disconnect();
        synchronized (mState) {
            StubServerSupport.removeRooms(mState, mMe);
        }
    }

    /** The rooms with their unread counts, "N" for new ones, the tab badge, kept current by new messages. */
    @Test
    public void listRoomsWithCountsAndBadge() throws Exception {
        Room stayed;
        Room group;
        Room invited;
        synchronized (mState) {
            stayed = invitation(mServers, mFriend, mMe, "chat_stayed");
            // Together with the invitation's own message these make three messages; readIndex 1
            // leaves two unread, so the badge below is expected to read "2".
            say(stayed, mFriend, "one");
            say(stayed, mFriend, "two");
            stayed.memberOf(mMe).readIndex = 1;
            group = mState.rooms.create(2);
            group.title = "Hikers";
            // Group rooms take no invitation, so all four messages said below are unread and the
            // expected badge is "4".
            group.addMember(mState.rooms.newChatterId(), mMe, true).enterFlag = 1;
            group.addMember(mState.rooms.newChatterId(), mFriend, false).nickName = "Sam";
            for (int i = 0; i < 4; i++) {
                say(group, mFriend, "hello " + i);
            }
            // Status "new" makes this row show "N" instead of a count, with its timer visible.
            invited = invitation(mServers, mFriend, mMe, "new");
        }
        ListView rooms = openChats();
        // Polled because the list fills only after the app's room list request returns from the
        // server.
        assertTrue(settleUntil(() -> badge(rooms, stayed.id).equals("2") && badge(rooms, group.id).equals("4")));
        assertEquals("N", badge(rooms, invited.id));
        assertEquals(View.VISIBLE, row(rooms, invited.id).findViewById(R.id.txt_timer).getVisibility());
        assertEquals("two", text(row(rooms, stayed.id), R.id.txt_message));
        // The group count reflects the two members added above.
        assertEquals("2", text(row(rooms, group.id), R.id.txt_group_count));
        TextView tab = mMain.findViewById(R.id.txt_menu_chats_new);
        // The tab total 7 is one more than the numeric badges 2 + 4, so the "new" room contributes
        // one unread message to the tab but not a number to its row.
        assertTrue(settleUntil(() -> tab.getText().toString().equals("7")));

        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        // Sent through the server, so the app receives it as a live notification rather than from
        // the room list; stayed goes from 2 to 3 unread and the tab from 7 to 8.
        mFriendClient.send("SC_SAY_CHAT_ROOM_REQ", sayParams(stayed, mFriend, "three"));
        assertTrue(settleUntil(() -> badge(rooms, stayed.id).equals("3") && tab.getText().toString().equals("8")));
        assertEquals("three", text(row(rooms, stayed.id), R.id.txt_message));
        // A sender with no nickname: the message carries no disp_name, and its text still shows.
        synchronized (mState) {
            // Changed under the lock because the server threads read the member while building the
            // next notification.
            stayed.memberOf(mFriend).nickName = null;
        }
        mFriendClient.send("SC_SAY_CHAT_ROOM_REQ", sayParams(stayed, mFriend, "four"));
        assertTrue(settleUntil(() -> text(row(rooms, stayed.id), R.id.txt_message).equals("four")));
    }

    /**
     * Invitations sent through the server show their inviter by nickname, or as anonymous;
     * tapping one asks; accept opens the room under that name and tells the inviter, block removes it.
     */
    @Test
    public void acceptOrBlockInvitation() throws Exception {
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        // Gives the friend a nickname on the server before inviting; the stranger below never sets
        // one and so is listed under Room.ANONYMOUS_NAME.
        mFriendClient.send("SP_UPDATE_PROFILE_REQ", new JSONObject().put("nick_name", "Sam"));
        mFriendClient.await("SP_UPDATE_PROFILE_ACK", 10000);
        mStrangerClient = StubClient.login(mServers, "200003", "15555550112");
        ListView rooms = openChats();
        // Both invitations go through the server request handler, not the seeded state, so the app
        // learns of them only by notification.
        Room first = invite(mFriendClient);
        Room second = invite(mStrangerClient);
        assertTrue(settleUntil(() -> roomPosition(rooms, first.id) >= 0 && roomPosition(rooms, second.id) >= 0));
        assertEquals("Sam", text(row(rooms, first.id), R.id.txt_name));
        assertEquals(Room.ANONYMOUS_NAME, text(row(rooms, second.id), R.id.txt_name));

        Dialog dialog = tapRoom(rooms, first.id);
        // A tap on an invitation from someone else opens the accept dialog instead of the room.
        assertTrue(dialog instanceof ChatAcceptDialog);
        assertEquals("Sam (your friend) sent you a compliment. Start the chat?", text(dialog, R.id.txt_message));
        dialog.findViewById(R.id.btn_yes).performClick();
        // Accepting starts ChatsRoomActivity; the intent is built here by hand because Robolectric
        // only records the start.
        Intent opened = nextRoom();
        assertEquals(first.id, opened.getStringExtra("roomId"));
        ActivityController<ChatsRoomActivity> room = Robolectric.buildActivity(ChatsRoomActivity.class, opened).setup();
        mActivities.add(room);
        assertEquals("Sam", text(room.get(), R.id.txt_title));
        // The inviter is told with accept_or_block 0; the server room and the app's local record
        // both move to invite_accepted.
        JSONObject accepted = mFriendClient.await("SC_ACCEPT_CHAT_NOTI", 10000);
        assertEquals(0, accepted.getInt("accept_or_block"));
        assertEquals("invite_accepted", first.status);
        assertEquals("invite_accepted", room(first.id).toData().room_status);

        // Blocking sends accept_or_block 1, after which the server deletes the room and the app
        // removes both its row and its local record.
        tapRoom(rooms, second.id).findViewById(R.id.btn_no).performClick();
        JSONObject blocked = mStrangerClient.await("SC_ACCEPT_CHAT_NOTI", 10000);
        assertEquals(1, blocked.getInt("accept_or_block"));
        assertEquals(second.id, blocked.getString("room_id"));
        assertNull(mState.rooms.get(second.id));
        assertTrue(settleUntil(() -> roomPosition(rooms, second.id) < 0));
        assertNull(room(second.id));
    }

    /**
     * A row tap and a CHAT_ROOM_JOIN for a room not yet listed here open ChatsRoomActivity;
     * someone entering a group room (SC_ENTER_CHAT_ROOM) shows as one more member.
     */
    @Test
    public void openRooms() throws Exception {
        Room stayed;
        Room group;
        synchronized (mState) {
            stayed = invitation(mServers, mFriend, mMe, "chat_stayed");
            group = mState.rooms.create(2);
            group.title = "Hikers";
            group.addMember(mState.rooms.newChatterId(), mMe, true).enterFlag = 1;
            group.addMember(mState.rooms.newChatterId(), user(mState, "300003", "15555550122"), false);
        }
        ListView rooms = openChats();
        assertTrue(settleUntil(() -> roomPosition(rooms, stayed.id) >= 0 && roomPosition(rooms, group.id) >= 0));

        ChatsRoomActivity opened = openRoom(rooms, stayed.id);
        assertEquals(stayed.id, opened.getIntent().getStringExtra("roomId"));
        // The default passed is true, so this passes only if the row tap put isPush false into the
        // intent.
        assertFalse(opened.getIntent().getBooleanExtra("isPush", true));
        AppHarness.settle(1000);

        Room later;
        synchronized (mState) {
            // Created after the chats list loaded, so the app has no local record of it until the
            // join below.
            later = invitation(mServers, mFriend, mMe, "chat_stayed");
        }
        assertNull(room(later.id));
        // Delivered to ChatsView as if from elsewhere in the app; it must fetch the unknown room,
        // store it and open it.
        MessageManager.getInstance().send(MessageType.CHAT_ROOM_JOIN, later.id, ChatsView.class);
        assertEquals(later.id, nextRoom().getStringExtra("roomId"));
        assertNotNull(room(later.id));

        assertEquals("2", text(row(rooms, group.id), R.id.txt_group_count));
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        mFriendClient.send("SC_ENTER_CHAT_ROOM_REQ", new JSONObject().put("room_id", group.id).put("nick_name", "Sam"));
        JSONObject entered = mFriendClient.await("SC_ENTER_CHAT_ROOM_ACK", 10000);
        assertEquals("ok", entered.getString("opcode"));
        // The two seeded members plus the friend give entry_count 3, and the row's group count
        // must follow.
        assertEquals(3, entered.getInt("entry_count"));
        assertTrue(settleUntil(() -> "3".equals(text(row(rooms, group.id), R.id.txt_group_count))));
    }

    /** Opening a room loads its history into the list, marks it read and clears its badge; the other side is told. */
    @Test
    public void loadHistoryAndReadMarks() throws Exception {
        Room stayed;
        synchronized (mState) {
            stayed = invitation(mServers, mFriend, mMe, "chat_stayed");
            say(stayed, mFriend, "are you there?");
            say(stayed, mFriend, "call me");
        }
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        ListView rooms = openChats();
        // The invitation message plus the two seeded ones give three unread with readIndex left at
        // its starting value.
        assertTrue(settleUntil(() -> badge(rooms, stayed.id).equals("3")));

        ChatsRoomActivity room = openRoom(rooms, stayed.id);
        ListView messages = room.findViewById(R.id.lst_message);
        assertTrue(settleUntil(() -> bubbles(messages).contains("call me")));
        // The invitation text comes first, followed by the seeded messages in the order they were
        // said.
        assertEquals("[You did great today, are you there?, call me]", bubbles(messages).toString());

        JSONObject read = mFriendClient.await("SC_CHECK_READ_NOTI", 10000);
        // Opening the room reports the last read index, 3, which the server stores on the member
        // and relays to the friend; the app then clears the row's badge.
        assertEquals(3, read.getInt("last_read_msg_index"));
        assertEquals(3, stayed.memberOf(mMe).readIndex);
        assertTrue(settleUntil(() -> badge(rooms, stayed.id).isEmpty()));
    }

    /**
     * The invitee's first text stays in the room (SC_STAY_CHAT_ROOM) and is said; both sides
     * get it, and the friend's answer shows.
     */
    @Test
    public void sendAndReceiveText() throws Exception {
        Room accepted;
        synchronized (mState) {
            // invite_accepted rather than chat_stayed, so the app's first send must first make it
            // stay in the room.
            accepted = invitation(mServers, mFriend, mMe, "invite_accepted");
        }
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        ListView rooms = openChats();
        assertTrue(settleUntil(() -> roomPosition(rooms, accepted.id) >= 0));
        ChatsRoomActivity room = openRoom(rooms, accepted.id);
        ListView messages = room.findViewById(R.id.lst_message);

        ((EditText) room.findViewById(R.id.edt_input_message)).setText("Thank you!");
        room.findViewById(R.id.btn_input_send).performClick();
        // The stay request precedes the said message: the friend receives stay_or_block 1 and the
        // room becomes chat_stayed.
        JSONObject stay = mFriendClient.await("SC_STAY_CHAT_ROOM_NOTI", 10000);
        assertEquals(1, stay.getInt("stay_or_block"));
        assertEquals("chat_stayed", accepted.status);
        JSONObject said = mFriendClient.await("SC_NEW_CHAT_MSG_NOTI", 10000);
        // The msg field holds the message JSON as a string, built as textMessage does, so it is
        // parsed a second time to read the text.
        assertEquals("Thank you!", new JSONObject(said.getJSONObject("msg").getString("msg")).getString("text"));
        assertTrue(settleUntil(() -> bubbles(messages).contains("Thank you!")));
        // The input is emptied once the message is sent.
        assertEquals("", text(room, R.id.edt_input_message));

        mFriendClient.send("SC_SAY_CHAT_ROOM_REQ", sayParams(accepted, mFriend, "You're welcome"));
        assertTrue(settleUntil(() -> bubbles(messages).contains("You're welcome")));
        assertEquals("chat_stayed", room(accepted.id).toData().room_status);
    }

    /** The inviter's input stays locked until the invitee has accepted and stayed. */
    @Test
    public void inviterWaitsForTheInviteeToStay() throws Exception {
        Room mine;
        synchronized (mState) {
            // The app's user is the inviter here, so the room screen opens with the lock shown and
            // the input disabled.
            mine = invitation(mServers, mMe, mFriend, "new");
        }
        mFriendClient = StubClient.login(mServers, mFriend.mid, mFriend.ipn);
        ListView rooms = openChats();
        assertTrue(settleUntil(() -> roomPosition(rooms, mine.id) >= 0));
        ChatsRoomActivity room = openRoom(rooms, mine.id);
        ListView messages = room.findViewById(R.id.lst_message);
        assertEquals(View.VISIBLE, room.findViewById(R.id.img_input_lock).getVisibility());
        assertFalse(room.findViewById(R.id.edt_input_message).isEnabled());

        String friendChatter = mine.memberOf(mFriend).chatterId;
        mFriendClient.send("SC_ACCEPT_CHAT_REQ", new JSONObject().put("room_id", mine.id)
                .put("chatter_id", friendChatter).put("accept_or_block", 0));
        // Accepting alone does not unlock the inviter: status becomes invite_accepted while the
        // input stays disabled.
        assertEquals("enter_ok", mFriendClient.await("SC_ACCEPT_CHAT_ACK", 10000).getString("opcode"));
        assertTrue(settleUntil(() -> "invite_accepted".equals(room(mine.id).toData().room_status)));
        assertFalse(room.findViewById(R.id.edt_input_message).isEnabled());

        // Only after the friend stays and says something does the app enable the input and hide
        // the lock.
        mFriendClient.send("SC_STAY_CHAT_ROOM_REQ", new JSONObject().put("room_id", mine.id)
                .put("chatter_id", friendChatter).put("stay_or_block", 1));
        mFriendClient.send("SC_SAY_CHAT_ROOM_REQ", sayParams(mine, mFriend, "Who is this?"));
        assertTrue(settleUntil(() -> bubbles(messages).contains("Who is this?")));
        assertTrue(settleUntil(() -> room.findViewById(R.id.edt_input_message).isEnabled()));
        assertEquals(View.GONE, room.findViewById(R.id.img_input_lock).getVisibility());
    }

    /** A long press on a bubble, confirmed, removes the message here only. */
    @Test
    public void deleteMessage() throws Exception {
        Room stayed;
        synchronized (mState) {
            stayed = invitation(mServers, mFriend, mMe, "chat_stayed");
            say(stayed, mFriend, "delete me");
        }
        ListView rooms = openChats();
        assertTrue(settleUntil(() -> roomPosition(rooms, stayed.id) >= 0));
        ChatsRoomActivity room = openRoom(rooms, stayed.id);
        ListView messages = room.findViewById(R.id.lst_message);
        assertTrue(settleUntil(() -> bubbles(messages).contains("delete me")));

        // Index among text bubbles only; bubblePosition turns it into the adapter position, since
        // other rows may sit between bubbles.
        int at = bubbles(messages).indexOf("delete me");
        View bubble = messages.getAdapter().getView(bubblePosition(messages, at), null, messages).findViewById(R.id.txt_text_message);
        bubble.performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this message?", text(confirm, R.id.txt_message));
        confirm.findViewById(R.id.btn_yes).performClick();

        assertTrue(settleUntil(() -> !bubbles(messages).contains("delete me")));
        assertEquals("[You did great today]", bubbles(messages).toString());
        // The server still ends at index 2 (invitation plus "delete me"), which shows the deletion
        // stayed local.
        assertEquals(2, stayed.lastIndex());
    }

    /** Checks: a blank message is not sent; one past 1000 characters is cut to 1000. */
    @Test
    public void blankAndOverlongMessages() throws Exception {
        Room stayed;
        synchronized (mState) {
            stayed = invitation(mServers, mFriend, mMe, "chat_stayed");
        }
        ListView rooms = openChats();
        assertTrue(settleUntil(() -> roomPosition(rooms, stayed.id) >= 0));
        ChatsRoomActivity room = openRoom(rooms, stayed.id);
        EditText input = room.findViewById(R.id.edt_input_message);
        View send = room.findViewById(R.id.btn_input_send);

        // Whitespace only counts as blank: the send button is disabled, and a click anyway shows a
        // toast and sends nothing, so the server stays at index 1.
        input.setText("   ");
        assertFalse(send.isEnabled());
        send.performClick();
        assertEquals("Please write a message.", toastText());
        AppHarness.settle(1000);
        assertEquals(1, stayed.lastIndex());

        // Characters cycle through a to z so the cut text can be compared exactly; 1001 is one
        // past the limit.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 1001; i++) {
            longText.append((char) ('a' + i % 26));
        }
        input.setText(longText.toString());
        // Setting the text alone triggers the toast and the cut to 1000 characters, before any
        // send.
        assertEquals("A message can be up to 1000 characters.", toastText());
        assertEquals(1000, input.length());
        send.performClick();
        assertTrue(settleUntil(() -> stayed.lastIndex() == 2));
        // Entry 1 is the message just sent, entry 0 being the invitation.
        JSONObject said = new JSONObject(stayed.messages.get(1).getJSONObject("msg").getString("msg"));
        assertEquals(longText.substring(0, 1000), said.getString("text"));
    }

    /** Check: a room missing from ROOM_LIST is not opened; the room screen closes on its own if started. */
    @Test
    public void roomMissingFromRoomList() throws Exception {
        openChats();
        // The join is for an id absent from the room list, so ChatsView must not start a room
        // screen.
        MessageManager.getInstance().send(MessageType.CHAT_ROOM_JOIN, "no-such-room", ChatsView.class);
        AppHarness.settle(2000);
        assertNull(AppHarness.started(ChatsRoomActivity.class));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatsRoomActivity.class)
                .putExtra("roomId", "no-such-room").putExtra("isPush", false);
        // Only created, not resumed: the activity finishes itself during onCreate when its room is
        // unknown.
        ActivityController<ChatsRoomActivity> room = Robolectric.buildActivity(ChatsRoomActivity.class, intent).create();
        assertTrue(room.get().isFinishing());
        room.destroy();
    }

    /** An anonymous compliment from the client's user to the app's user, sent through the server. */
    private Room invite(StubClient from) throws Exception {
        // The target is the app's user by phone number; the client user's relation and message
        // type decide the text the accept dialog shows.
        from.send("SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ", new JSONObject().put("target_ipn", mMe.ipn)
                .put("inviter_relation", "friend").put("invitee_call_name", "Alex")
                .put("invite_msg", "You did great today").put("invite_msg_type", "compliment"));
        JSONObject sent = from.await("SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK", 10000);
        // The ack's first chatter entry carries the new room's id, used to look up the server's
        // own Room object.
        return mState.rooms.get(sent.getJSONArray("room_chatters").getJSONObject(0).getJSONObject("room_info").getString("room_id"));
    }

    // ---- the app's screens ----

    private ListView openChats() throws Exception {
        // Each call launches a fresh logged-in MainActivity and records it for tearDown.
        ActivityController<MainActivity> main = AppHarness.launchLoggedIn();
        mActivities.add(main);
        mMain = main.get();
        ViewPager pager = mMain.findViewById(R.id.pager);
        // The chats page is the pager view tagged main_view_1; the contacts page is main_view_0.
        ChatsView chats = (ChatsView) pager.findViewWithTag("main_view_1");
        return chats.findViewById(R.id.lst_rooms);
    }

    private static View row(ListView rooms, String roomId) {
        // A fresh view from the adapter for the current data; callers first make sure the room is
        // listed, as roomPosition returns -1 otherwise.
        return rooms.getAdapter().getView(roomPosition(rooms, roomId), null, rooms);
    }

    /** The row's badge ("" when hidden). */
    private static String badge(ListView rooms, String roomId) {
        // A room not yet listed reads as no badge, which lets the settleUntil conditions above be
        // polled before the list fills.
        if (roomPosition(rooms, roomId) < 0) {
            return "";
        }
        TextView txt_new = row(rooms, roomId).findViewById(R.id.txt_new);
        return txt_new.getVisibility() == View.VISIBLE ? txt_new.getText().toString() : "";
    }

    /** Taps the room's row; returns the dialog it opened, if any. */
    private static Dialog tapRoom(ListView rooms, String roomId) throws Exception {
        // Dialogs are told apart by identity: if the latest dialog is the same object after the
        // tap, no new one opened and null is returned.
        Dialog before = ShadowDialog.getLatestDialog();
        int position = roomPosition(rooms, roomId);
        rooms.performItemClick(row(rooms, roomId), position, rooms.getItemIdAtPosition(position));
        AppHarness.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    private static Intent nextRoom() throws Exception {
        // A one-element array because the lambda cannot assign a local; once found, the check
        // short-circuits so started, which drops the intents it reads, is not called again.
        Intent[] found = new Intent[1];
        settleUntil(() -> found[0] != null || (found[0] = AppHarness.started(ChatsRoomActivity.class)) != null);
        assertNotNull("ChatsRoomActivity not started", found[0]);
        return found[0];
    }

    private ChatsRoomActivity openRoom(ListView rooms, String roomId) throws Exception {
        tapRoom(rooms, roomId);
        // Window focus is given as on a device, then the looper runs so the room's history request
        // can return.
        ActivityController<ChatsRoomActivity> room = Robolectric.buildActivity(ChatsRoomActivity.class, nextRoom()).setup().windowFocusChanged(true);
        mActivities.add(room);
        AppHarness.settle(500);
        return room.get();
    }

    /** The texts of the room's text bubbles, in order. */
    private static List<String> bubbles(ListView messages) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = messages.getAdapter();
        // A null adapter, before the room screen sets one, yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, messages);
            // Rows whose text layout is hidden are some other kind of entry and are skipped, so
            // only text bubbles are compared.
            if (view.findViewById(R.id.rl_text).getVisibility() == View.VISIBLE) {
                texts.add(text(view, R.id.txt_text_message));
            }
        }
        return texts;
    }

    /** The list position of the n-th text bubble. */
    private static int bubblePosition(ListView messages, int n) {
        ListAdapter adapter = messages.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Counts down over visible text bubbles; for n = 1 the first bubble makes n 0 and the
            // second returns its position.
            if (adapter.getView(i, null, messages).findViewById(R.id.rl_text).getVisibility() == View.VISIBLE && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static RoomModel room(String roomId) {
        // Reads the app's local database, which is how tests check what the app stored, apart from
        // the server state.
        return DatabaseManager.getInstance().getRoomDAO().get(roomId);
    }

    // ---- the stand-in's rooms ----

    private void say(Room room, User user, String text) throws Exception {
        // Said directly on the server's room, bypassing any client, for seeding before the app
        // connects.
        room.say(mServers.main, room.memberOf(user), textMessage(text), null);
    }

    private static JSONObject sayParams(Room room, User user, String text) throws Exception {
        // The request body a StubClient sends to say something, naming the user's chatter id in
        // that room.
        return new JSONObject().put("room_id", room.id).put("chatter_id", room.memberOf(user).chatterId).put("msg", textMessage(text));
    }

    /** A text message as ChatsRoomActivity sends it. */
    private static String textMessage(String text) throws Exception {
        // Serialized to a string, so the message travels as JSON text inside the msg field.
        return new JSONObject().put("text", text).toString();
    }
}
