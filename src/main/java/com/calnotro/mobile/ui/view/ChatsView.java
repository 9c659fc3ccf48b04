/*
 * Shows the user's chat rooms from the local room table and keeps that table in step with the
 * server. onMessageReceive is the single entry point: a login or reload sends the room-list
 * request, whose ack rewrites the table and then asks for the message and read indexes, which come
 * back as a separate notification. Every change to the table ends in refresh(), which reloads the
 * adapter, posts the unread count as the tab badge and updates the footer's discover row. Opening
 * a room always goes through joinRoom, guarded by mIsJoining and, for rooms not yet stored,
 * deferred through mPendingJoinRoomId until the next list answer. A one-second timer redraws
 * countdowns only while the view is attached.
 */
package com.calnotro.mobile.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.BadgeUpdateData;
import com.calnotro.mobile.common.message.args.MainPageChangeData;
import com.calnotro.mobile.common.utils.CommonUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.db.dao.DiscoverDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.DiscoverModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_ACCEPT_CHAT_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_ACCEPT_CHAT_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_CHECK_READ_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_CHECK_READ_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_GET_CHAT_ROOMS_MSG_INDEX_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_LIST_CHAT_ROOMS_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_LIST_CHAT_ROOMS_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_NEW_CHAT_MSG_NOTI;
import com.calnotro.mobile.nets.tcp.message.SC_UNREAD_FRIENDS_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_UNREAD_FRIENDS_REQ;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;
import com.calnotro.mobile.ui.ChatsGroupAddActivity;
import com.calnotro.mobile.ui.ChatsInvitedActivity;
import com.calnotro.mobile.ui.ChatsRoomActivity;
import com.calnotro.mobile.ui.adapter.RoomListAdapter;
import com.calnotro.mobile.ui.data.DiscoverData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.dialog.ChatAcceptDialog;
import com.calnotro.mobile.ui.dialog.DiscoverDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chats page (main page 1). Lists the visible rooms of ROOM_LIST, newest first, above a footer
 * with the discover, invite and chat rows. It keeps the rooms, their message and read indexes and
 * the tab badge in step with the server, and it is the one place that opens ChatsRoomActivity.
 */
public class ChatsView extends MainBaseView {

    /**
     * Null until onFinishInflate finds it, or if that setup fails; onTimer checks for this.
     */
    private ListView lst_rooms;

    /**
     * Built on RoomDAO.getListCursor(); its count covers only the room rows, so a position equal
     * to getCount() is the footer.
     */
    private RoomListAdapter mAdapter;

    /**
     * Null until initListView runs; refresh() and responseUnreadFriends() check before using it.
     */
    private RoomFooterView mFooter;

    /**
     * Set while a room is being opened, so a second tap or join does not open it twice. Cleared by
     * CHAT_ROOM_JOIN_COMPLETE, or when this window gets the focus back.
     */
    private boolean mIsJoining;

    /**
     * A room asked for before it is in ROOM_LIST; it is opened after the server's room list.
     */
    private String mPendingJoinRoomId;

    /**
     * Whether the deferred room came from a push; handed to joinRoom together with the room when
     * the list answer arrives.
     */
    private boolean mIsPendingJoinPush;

    /**
     * Runs its task on its own thread; a new one is made on each attach and cancelled on detach.
     */
    private Timer mTimer;

    /**
     * Created in startTimer on the thread that calls it, the UI thread when called from
     * onAttachedToWindow, so each tick runs onTimer there and not on the Timer thread.
     */
    private Handler mHandler;

    /**
     * Only resets the join flag; the list itself is set up in onFinishInflate, which runs when the
     * view is inflated from XML.
     */
    public ChatsView(Context context) {
        super(context);
        initialize();
    }

    public ChatsView(Context context, AttributeSet attrs) {
        // Passes defStyle 0 so both XML constructors reach initialize().
        this(context, attrs, 0);
    }

    public ChatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
            // If this throws, lst_rooms or mAdapter may stay null; refresh() and onTimer() test
            // for null before using them.
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        mIsJoining = false;
    }

    private void initComponents() {
        initListView();
        // The adapter must exist before refresh() so the first refresh loads its data.
        refresh();
    }

    private void initListView() {
        lst_rooms = (ListView) findViewById(R.id.lst_rooms);

        // The footer goes in before the adapter; it is not a list item, its rows take their own
        // clicks.
        mFooter = (RoomFooterView) LayoutInflater.from(getContext()).inflate(R.layout.cell_room_footer, lst_rooms, false);
        mFooter.setListener(mFooterListener);
        // After this call ListView wraps mAdapter in a header/footer adapter, and the null data
        // with isSelectable false keeps the footer from being selected as a row.
        lst_rooms.addFooterView(mFooter, null, false);

        RoomDAO dao = sDb.getRoomDAO();
        mAdapter = new RoomListAdapter(getContext(), dao.getListCursor());

        lst_rooms.setAdapter(mAdapter);
        lst_rooms.setOnItemClickListener(mItemClickListener);
        lst_rooms.setOnItemLongClickListener(mItemLongClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ticks only while attached, paired with stopTimer in onDetachedFromWindow.
        startTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is cancelled before the superclass detaches the view, so no new ticks are
        // scheduled after this point.
        stopTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Back on the main screen: a room that closed before completing its join (for example
        // one that was deleted meanwhile) must not keep blocking the next one.
        if (hasWindowFocus) {
            mIsJoining = false;
        }
    }

    @Override
    protected void onMainPageChange(MainPageChangeData args) {
        // args.in is the page being entered; 1 is this page, so switching to it reloads the list,
        // the badge and the footer.
        if (args.in == 1) {
            refresh();
        }
    }

    private void refresh() {
        if (mAdapter != null) {
            // Each view step is skipped when setup failed; the badge is posted even then, since it
            // only reads the database.
            mAdapter.refresh();
        }

        updateMainBadge();

        if (mFooter != null) {
            mFooter.updateDiscover();
        }
    }

    /**
     * ROOM_LIST rows changed (status, members, deleted rooms): the list is refreshed and an open
     * room re-reads its own row.
     */
    private void onRoomListChanged() {
        // The list, badge and footer are reloaded before the open room is told to re-read its row.
        refresh();

        sMessage.send(MessageType.CHAT_ROOM_STATUS_UPDATE, null, ChatsRoomActivity.class);
    }

    private void updateMainBadge() {
        RoomDAO dao = sDb.getRoomDAO();
        // Unread messages of the visible rooms; above 99 shows "99+", none hides the badge.
        int newCount = dao.getNewMessageCount();

        String value = null;
        if (newCount > 99) {
            value = "99+";
        }
        else if (newCount > 0) {
            // Example: 150 unread gives "99+", 7 gives "7", and 0 leaves value null.
            value = String.valueOf(newCount);
        }

        BadgeUpdateData args = new BadgeUpdateData(1, value);
        sMessage.post(MessageType.MAIN_UPDATE_BADGE, args, MainActivity.class);
    }

    /*============================================================================*
     *                                Timer                                       *
     *============================================================================*/
    private void startTimer() {
        // Cancelling first means a second attach cannot leave two timers running.
        stopTimer();

        mHandler = new Handler();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTimer();
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            // Once cancelled, a Timer cannot schedule again, so startTimer always builds a new
            // one; clearing the field lets stopTimer run twice without effect.
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Pending 1:1 invitations show a countdown, so the list is redrawn every second while one of
     * them is on screen.
     */
    private void onTimer() {
        if (lst_rooms == null || mAdapter == null) {
            return;
        }

        int firstVisibleRow = lst_rooms.getFirstVisiblePosition();
        // getLastVisiblePosition also counts the footer, so the end is clamped to the last room;
        // with no rooms it is -1 and the loop does not run.
        int lastVisibleRow = Math.min(lst_rooms.getLastVisiblePosition(), mAdapter.getCount() - 1);

        for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
            RoomData room = mAdapter.getItem(i);

            // Only 1:1 rooms not yet in chat_stayed carry a countdown; one invalidateViews()
            // redraws every visible row, so the loop stops at the first match.
            if (room != null && room.room_type == 1 && !"chat_stayed".equals(room.room_status)) {
                lst_rooms.invalidateViews();
                break;
            }
        }
    }

    /*============================================================================*
     *                                Rooms                                       *
     *============================================================================*/
    private void joinRoom(String roomId, boolean isPush) {
        // Covers both null and "", as message.data may hold either.
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        // Already opening a room, or this room is the one on screen.
        if (mIsJoining || roomId.equals(sData.getCurrentRoomId())) {
            return;
        }

        RoomDAO dao = sDb.getRoomDAO();
        // Only one room waits at a time: a second unknown room asked for before the answer
        // replaces the first.
        if (dao.get(roomId) == null) {
            // Not known here yet (for example a push for a new room): ask the server for the room
            // list and open it from there.
            mPendingJoinRoomId = roomId;
            mIsPendingJoinPush = isPush;
            requestListChatRooms();
            return;
        }

        // Set before starting the activity so a tap or push arriving before the room reports back
        // returns early.
        mIsJoining = true;

        Context context = getContext();
        Intent intent = new Intent(context, ChatsRoomActivity.class);
        intent.putExtra("roomId", roomId);
        // Tells ChatsRoomActivity whether the open came from a push notification.
        intent.putExtra("isPush", isPush);
        context.startActivity(intent);
    }

    private void onRoomClick(RoomData room) {
        String status = room.room_status;

        // A 1:1 invitation not answered yet (this user is the invitee) asks first.
        if (room.room_type == 1 && room.is_inviter == 0
                && (TextUtils.isEmpty(status) || "new".equals(status))) {
            showAcceptDialog(room);
        }
        else {
            joinRoom(room.room_id, false);
        }
    }

    private void showAcceptDialog(final RoomData room) {
        ChatAcceptDialog dialog = new ChatAcceptDialog(getContext());
        dialog.setRoomData(room);
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which) {
                // 0 accepts, any other value blocks; close does nothing.
                if (which == ChatAcceptDialog.BUTTON_YES) {
                    // The room is kept in the listener because the dialog only reports which
                    // button was pressed.
                    requestAcceptChat(room, 0);
                }
                else if (which == ChatAcceptDialog.BUTTON_NO) {
                    requestAcceptChat(room, 1);
                }
            }
        });
        dialog.show();
    }

    private void onDismissRoom(RoomData room) {
        // The room only leaves the list; its next message brings it back.
        RoomDAO dao = sDb.getRoomDAO();
        // hidden is set to 1 rather than deleting the row, so the indexes and last message stay
        // stored.
        dao.updateHidden(room.room_id, 1);

        refresh();
    }

    /**
     * Stores one room of the server's list. Returns its id, or null when it has none.
     */
    private String saveRoom(RoomDAO dao, JSONObject json) {
        RoomData data = new RoomData();
        // Fields are filled from the same JSON that is stored below in model.data.
        ReflectionUtils.jsonToObject(data, json.toString());

        if (TextUtils.isEmpty(data.room_id)) {
            return null;
        }

        // Group rooms order by members_change_time, 1:1 rooms by invite_time.
        data.updateTime = (data.room_type == 2) ? data.members_change_time : data.invite_time;

        RoomModel model = new RoomModel();
        model.roomId = data.room_id;
        model.chatterId = data.chatter_id;
        model.invitee = data.invitee_ipn_email;
        model.status = data.room_status;
        model.updateTime = data.updateTime;

        // Example: a stored updateTime of 500, an invite_time of 300 in the list and a latest ts
        // of 800 give 500 here and 800 below, so a room never moves back in the ordering.
        RoomModel oldModel = dao.get(data.room_id);
        if (oldModel != null) {
            // Kept from the local row: what the list does not carry.
            RoomData oldData = oldModel.toData();
            try {
                // Only when the list omits enter_flag are both keys copied from the old row; the
                // merged JSON is what model.data stores below.
                if (!json.has("enter_flag")) {
                    json.put("enter_flag", oldData.enter_flag);
                    json.put("enter_time", oldData.enter_time);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Message and read indexes, last text and the hidden flag belong to this device, not
            // to the list, so they carry over.
            model.lastIndex = oldModel.lastIndex;
            model.readIndex = oldModel.readIndex;
            model.lastMessage = oldModel.lastMessage;
            model.hidden = oldModel.hidden;
            model.updateTime = Math.max(oldModel.updateTime, model.updateTime);
        }

        JSONObject latest = json.optJSONObject("latest_message");
        if (latest != null) {
            // Null or empty text keeps lastMessage from the old row, or none for a room seen for
            // the first time.
            String message = CommonUtils.getNewChatMessage(getContext(), latest, data.room_type == 2);
            if (!TextUtils.isEmpty(message)) {
                model.lastMessage = message;
            }

            // optLong returns 0 when ts is missing, so only a later timestamp moves the room up.
            long ts = latest.optLong("ts");
            if (ts > model.updateTime) {
                model.updateTime = ts;
            }
        }

        model.data = json.toString();

        // The presence of a stored row decides between update and insert, so sending the same room
        // twice keeps one row.
        if (oldModel != null) {
            dao.update(model);
        }
        else {
            dao.insert(model);
        }

        return data.room_id;
    }

    private void onUpdateReadIndex(SC_CHECK_READ_REQ req) {
        RoomDAO dao = sDb.getRoomDAO();
        // Unlike the index notification, this writes the open room's value without comparing it
        // with the stored one.
        dao.updateReadIndex(req.room_id, req.last_read_index);

        refresh();
    }

    /*============================================================================*
     *                                Actions                                     *
     *============================================================================*/
    private void doFileInfo() {
        Context context = getContext();
        Intent intent = new Intent(context, ChatsFileInfoActivity.class);
        // The activity is told it is opened as a full screen, not as a popup.
        intent.putExtra("isPopup", false);
        context.startActivity(intent);
    }

    private void doCreateGroup() {
        Context context = getContext();
        Intent intent = new Intent(context, ChatsGroupAddActivity.class);
        context.startActivity(intent);
    }

    /*============================================================================*
     *                                TCP 부분 오버레이                              *
     *============================================================================*/
    private boolean requestListChatRooms() {
        SC_LIST_CHAT_ROOMS_REQ req = new SC_LIST_CHAT_ROOMS_REQ();
        // The ack is handled in onMessageReceive under NETWORK_RESPONSE, which calls
        // responseListChatRooms.
        return sNetwork.sendWithTarget(req, getClass(), SC_LIST_CHAT_ROOMS_ACK.class);
    }

    private void responseListChatRooms(SC_LIST_CHAT_ROOMS_ACK res) {
        RoomDAO dao = sDb.getRoomDAO();

        // On failure the table is not touched, but the list is still refreshed, a pending room is
        // still checked and the indexes are still requested.
        if (res.isSuccess()) {
            List<String> roomIdList = new ArrayList<String>();

            if (res.room_list != null) {
                for (int i = 0; i < res.room_list.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, and those are
                    // skipped.
                    JSONObject json = res.room_list.optJSONObject(i);
                    if (json != null) {
                        String roomId = saveRoom(dao, json);
                        if (roomId != null) {
                            roomIdList.add(roomId);
                        }
                    }
                }
            }

            // Rooms the server no longer lists are gone (left, blocked or timed out).
            for (String roomId : dao.getRoomIdList()) {
                if (!roomIdList.contains(roomId)) {
                    dao.delete(roomId);
                }
            }
        }

        onRoomListChanged();

        if (mPendingJoinRoomId != null) {
            String roomId = mPendingJoinRoomId;
            // Cleared before joining so this answer serves the waiting room only once; joinRoom
            // may then still return early if another room is opening.
            mPendingJoinRoomId = null;

            // Still unknown after the list: the room is not this user's, nothing opens.
            if (dao.get(roomId) != null) {
                joinRoom(roomId, mIsPendingJoinPush);
            }
        }

        // The indexes come once the rooms are in place.
        requestChatRoomsMsgIndex();
    }

    private boolean requestChatRoomsMsgIndex() {
        // Without a time the server answers with the indexes of every room. The answer is the
        // NOTI below, so no ack is awaited.
        SC_GET_CHAT_ROOMS_MSG_INDEX_REQ req = new SC_GET_CHAT_ROOMS_MSG_INDEX_REQ();
        // Returns whether the request went out; the indexes arrive later through
        // notificationChatRoomsMsgIndex.
        return sNetwork.sendWithTarget(req, getClass(), null);
    }

    private void notificationChatRoomsMsgIndex(SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI noti) {
        RoomDAO dao = sDb.getRoomDAO();
        // Read once so the open room can be told to reload if its own index moved.
        String currentRoomId = sData.getCurrentRoomId();
        boolean isCurrentRoomUpdated = false;

        JSONArray lastList = noti.last_msg_list;
        if (lastList != null) {
            for (int i = 0; i < lastList.length(); i++) {
                JSONObject item = lastList.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                String roomId = item.optString("room_id");
                // optInt returns 0 when index is missing, which cannot exceed a stored index, so
                // such entries change nothing.
                int index = item.optInt("index");

                RoomModel model = dao.get(roomId);
                // Indexes only move forward. Example: stored 40, notified 42, so the room is
                // updated; notified 40 or lower, so it is left alone. The current updateTime and a
                // null message are passed so only the index changes.
                if (model != null && index > model.lastIndex) {
                    // New messages also bring a dismissed room back into the list.
                    dao.updateLastIndex(roomId, index, model.updateTime, null, true);

                    if (roomId.equals(currentRoomId)) {
                        isCurrentRoomUpdated = true;
                    }
                }
            }
        }

        JSONArray readList = noti.check_read_list;
        if (readList != null) {
            for (int i = 0; i < readList.length(); i++) {
                JSONObject item = readList.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                String roomId = item.optString("room_id");
                int index = item.optInt("index");

                RoomModel model = dao.get(roomId);
                // Read indexes likewise only move forward, so an older answer cannot undo a newer
                // read.
                if (model != null && index > model.readIndex) {
                    dao.updateReadIndex(roomId, index);
                }
            }
        }

        // One refresh after the whole batch instead of one per room.
        refresh();

        // The open room loads what it missed.
        if (isCurrentRoomUpdated) {
            sMessage.send(MessageType.CHAT_ROOM_HISTORY_UPDATE, null, ChatsRoomActivity.class);
        }
    }

    private void notificationNewChatMessage(SC_NEW_CHAT_MSG_NOTI res) {
        RoomDAO dao = sDb.getRoomDAO();
        RoomModel model = dao.get(res.msg.room_id);

        // Messages for rooms not stored yet are dropped here; such rooms come in with the next
        // room list.
        if (model != null) {
            RoomData room = model.toData();

            // Group rooms show who wrote; null (no text, e.g. a system message) keeps the old one.
            String message = CommonUtils.getNewChatMessage(getContext(), res.msg, room.room_type == 2);
            // msg_index becomes the room's last index and the message time its sort time, so the
            // room rises to the top.
            dao.updateLastIndex(res.msg.room_id, res.msg_index, res.msg.ts, message, true);

            refresh();
        }
    }

    private void notificationCheckRead(SC_CHECK_READ_NOTI noti) {
        RoomDAO dao = sDb.getRoomDAO();

        // Only this user's own reads (from another device) move the room's read index.
        if (dao.isExist(noti.room_id, noti.chatter_id)) {
            // Unlike the batch notification, this sets the index without comparing it with the
            // stored one.
            dao.updateReadIndex(noti.room_id, noti.last_read_msg_index);

            refresh();
        }
    }

    private boolean requestAcceptChat(RoomData room, int acceptOrBlock) {
        SC_ACCEPT_CHAT_REQ req = new SC_ACCEPT_CHAT_REQ();
        req.room_id = room.room_id;
        req.chatter_id = room.chatter_id;
        // 0 accepts and 1 blocks, as chosen in showAcceptDialog.
        req.accept_or_block = acceptOrBlock;

        // The request comes back with the ack, which tells accept from block.
        return sNetwork.sendWithTarget(req, getClass(), SC_ACCEPT_CHAT_ACK.class, req);
    }

    private void responseAcceptChat(SC_ACCEPT_CHAT_ACK res) {
        // The extra data is the request passed to sendWithTarget; without it the answer cannot be
        // told apart and is ignored.
        SC_ACCEPT_CHAT_REQ req = (SC_ACCEPT_CHAT_REQ) res.getExtraData();
        if (req == null) {
            return;
        }

        RoomDAO dao = sDb.getRoomDAO();

        if (req.accept_or_block == 0) {
            // A failed accept leaves the room as it was, so the invitation can be answered again.
            if (res.isSuccess()) {
                dao.updateStatus(req.room_id, "invite_accepted");
                onRoomListChanged();

                // An accepted invitation opens straight away.
                joinRoom(req.room_id, false);
            }
        }
        else {
            // A blocked invitation leaves the list whatever the server answered.
            dao.delete(req.room_id);
            onRoomListChanged();
        }
    }

    private boolean requestUnreadFriends() {
        SC_UNREAD_FRIENDS_REQ req = new SC_UNREAD_FRIENDS_REQ();
        // The ack is handled by responseUnreadFriends through onMessageReceive.
        return sNetwork.sendWithTarget(req, getClass(), SC_UNREAD_FRIENDS_ACK.class);
    }

    private void responseUnreadFriends(SC_UNREAD_FRIENDS_ACK res) {
        // The footer is updated even when the answer failed or had no list.
        if (res.isSuccess() && res.list != null) {
            List<DiscoverData> list = new ArrayList<DiscoverData>();
            // Fills list with DiscoverData objects built from each element of res.list.
            ReflectionUtils.jsonArrayToList(res.list, list, DiscoverData.class);

            DiscoverDAO dao = sDb.getDiscoverDAO();

            for (Object object : list) {
                if (!(object instanceof DiscoverData)) {
                    continue;
                }

                DiscoverData data = (DiscoverData) object;

                // lastTime is when the last unread message expires; the friend is shown until
                // then.
                data.lastTime = data.anony_contact.last_time;

                // sindex is the key that matches a friend to its stored row.
                DiscoverModel oldModel = dao.get(data.sindex);
                if (oldModel != null) {
                    // Invites already sent stay marked.
                    data.disableTime = oldModel.disableTime;
                    // Other fields are replaced by the server's copy.
                    dao.update(new DiscoverModel(data));
                }
                else {
                    dao.insert(new DiscoverModel(data));
                }
            }
        }

        if (mFooter != null) {
            mFooter.updateDiscover();
        }
    }

    /*============================================================================*
     *                                Receiver 부분 오버레이                       *
     *============================================================================*/
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);

        if (message.type == MessageType.LOGIN_COMPLETE) {
            // Every (re)login: rooms first, then their message indexes.
            requestListChatRooms();
        }
        else if (message.type == MessageType.CHATS_LIST_RELOAD) {
            requestListChatRooms();
        }
        else if (message.type == MessageType.CHATS_LIST_REFRESH) {
            onRoomListChanged();
        }
        else if (message.type == MessageType.DISCOVER_LIST_RELOAD) {
            requestUnreadFriends();
        }
        else if (message.type == MessageType.CHAT_ROOM_JOIN) {
            // message.data holds the room id; joinRoom ignores null or empty ids.
            joinRoom((String) message.data, false);
        }
        else if (message.type == MessageType.CHAT_ROOM_PUSH_JOIN) {
            joinRoom((String) message.data, true);
        }
        else if (message.type == MessageType.CHAT_ROOM_JOIN_COMPLETE) {
            // The room reports that it has opened, so the next join may go ahead.
            mIsJoining = false;
        }
        else if (message.type == MessageType.CHAT_ROOM_UPDATE_READINDEX) {
            onUpdateReadIndex((SC_CHECK_READ_REQ) message.data);
        }
        else if (message.type == MessageType.CHAT_ROOM_FILE_INFO_CLICK) {
            doFileInfo();
        }
        else if (message.type == MessageType.CHAT_ROOM_CREATE_GROUP_CLICK) {
            doCreateGroup();
        }
        else if (message.type == MessageType.NETWORK_RESPONSE) {
            // Network answers arrive here and are passed on by response class; classes not listed
            // are ignored.
            BaseTcpResponse res = (BaseTcpResponse) message.data;

            if (res instanceof SC_LIST_CHAT_ROOMS_ACK) {
                responseListChatRooms((SC_LIST_CHAT_ROOMS_ACK) res);
            }
            else if (res instanceof SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI) {
                notificationChatRoomsMsgIndex((SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI) res);
            }
            else if (res instanceof SC_NEW_CHAT_MSG_NOTI) {
                notificationNewChatMessage((SC_NEW_CHAT_MSG_NOTI) res);
            }
            else if (res instanceof SC_CHECK_READ_NOTI) {
                notificationCheckRead((SC_CHECK_READ_NOTI) res);
            }
            else if (res instanceof SC_ACCEPT_CHAT_ACK) {
                responseAcceptChat((SC_ACCEPT_CHAT_ACK) res);
            }
            else if (res instanceof SC_UNREAD_FRIENDS_ACK) {
                responseUnreadFriends((SC_UNREAD_FRIENDS_ACK) res);
            }
        }
    }

    /*============================================================================*
     *                                Listener 부분 오버레이                       *
     *============================================================================*/
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the rooms belong to the footer.
            if (position < mAdapter.getCount()) {
                // Rows without a room are ignored.
                RoomData room = mAdapter.getItem(position);
                if (room != null) {
                    onRoomClick(room);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Like clicks, footer positions are skipped, and true is returned in all cases so the
            // long press is always consumed.
            if (position < mAdapter.getCount()) {
                final RoomData room = mAdapter.getItem(position);
                if (room != null) {
                    CharSequence[] items = {
                        getContext().getString(R.string.chat_list_menu_dismiss)
                    };

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The menu has one item, dismiss, at index 0.
                            if (which == 0) {
                                onDismissRoom(room);
                            }
                        }
                    });
                    alert.show();
                }
            }
            return true;
        }
    };

    private RoomFooterView.OnRoomFooterListener mFooterListener = new RoomFooterView.OnRoomFooterListener() {
        @Override
        public void onDiscoverItemClick() {
            // Shows the discover dialog for the friends kept by responseUnreadFriends.
            new DiscoverDialog(getContext()).show();
        }

        @Override
        public void onInviteItemClick() {
            Context context = getContext();
            // Opens the invitations screen.
            Intent intent = new Intent(context, ChatsInvitedActivity.class);
            context.startActivity(intent);
        }

        @Override
        public void onChatItemClick() {
            // Sent to AdviceView with no data.
            sMessage.send(MessageType.ADVICE_MOVE_CHAT_CATEGORY, null, AdviceView.class);
        }
    };
}
