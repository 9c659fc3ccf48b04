/*
 * Shows the user's friends in an indexed list and keeps it in sync between the device's contacts,
 * the local friend table and the server. Device contacts are copied into the friend table as
 * local-only rows in batches of 100. Changed contacts are uploaded in batches of 100, and the
 * server's per-item results write back server indexes. The server's full list is then merged into
 * the friend table. Shared flags (mIsFirstLoad, mIsUploading, mIsPending, mIsCopyUpdate,
 * mIsExtractUpdate, mIsClose) chain these background tasks and network replies, which arrive
 * through onMessageReceive.
 */
package com.calnotro.mobile.ui.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;

import com.kakao.kakaolink.AppActionBuilder;
import com.kakao.kakaolink.AppActionInfoBuilder;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.contact.ContactHelper;
import com.calnotro.mobile.common.contact.ContactLocaleUtils;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.BadgeUpdateData;
import com.calnotro.mobile.common.message.args.MainPageChangeData;
import com.calnotro.mobile.common.task.BaseBackgroundTask;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.dao.ContactDAO;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.ContactModel;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_GET_CONTACT_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_GET_CONTACT_LIST_REQ;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_ACK_NOTI;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_REQ;
import com.calnotro.mobile.ui.CommonFriendSelectActivity;
import com.calnotro.mobile.ui.ContactsAddActivity;
import com.calnotro.mobile.ui.ContactsSearchActivity;
import com.calnotro.mobile.ui.ContactsWriteTypeActivity;
import com.calnotro.mobile.ui.adapter.FriendListAdapter;
import com.calnotro.mobile.ui.custom.IndexableListView;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.HeaderListItemData;
import com.calnotro.mobile.ui.dialog.CommonMemberInviteDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsView extends MainBaseView implements View.OnClickListener {
    
    /**
     * Adapter over the friend table cursor; refresh() reloads it, and the click and long-click
     * handlers read rows from it by position.
     */
    private FriendListAdapter mAdapter;
    
    /**
     * Inflated once from the list's ViewStub in initListView, and attached as the list's empty
     * view only after the first server list has been merged.
     */
    private View mEmptyView;
    
    private View mMemberEmptyView;
    
    private FriendListAdapter mMemberAdapter;
    
    private int mMemberCount = 0;
    
    /**
     * Non-null while a copy batch runs; copyContactToFriend uses it as its busy guard, and
     * CopyContactTask clears it in onPostExecute.
     */
    private CopyContactTask mCopyContactTask;
    
    /**
     * Non-null from start until UploadContactTask.onPostExecute; together with mIsUploading it
     * keeps uploadContactList from starting a second batch.
     */
    private UploadContactTask mUploadContactTask;
    
    /**
     * True until the first GetContactListTask finishes. While it is true the empty view stays
     * hidden and extract completion starts no upload, because that task starts the first one.
     */
    private boolean mIsFirstLoad;
    
    /**
     * Set on detach and never reset; every background loop checks it per item and stops, and the
     * post-execute steps use it or the -1 result to skip follow-up work.
     */
    private boolean mIsClose;
    
    /**
     * True from requestUploadContactList until a failed reply arrives or UploadContactResultTask
     * finishes applying the results.
     */
    private boolean mIsUploading;
    
    /**
     * Set when an upload reply carries "bulk_upload_pending"; uploadLastContactList then checks it
     * before any other step and uploads again.
     */
    private boolean mIsPending;
    
    /**
     * Set when a copy was asked for while a batch was running, so the running CopyContactTask runs
     * one more batch instead of a second task starting.
     */
    private boolean mIsCopyUpdate;
    
    /**
     * Set when extraction finished while an upload was busy, so uploadLastContactList starts
     * another upload once the current cycle ends.
     */
    private boolean mIsExtractUpdate;
    
    private IndexableListView lst_friends;
    
    private IndexableListView lst_member_address;
    
    /**
     * Tracks whether the empty view is currently attached, so onDataChange calls setEmptyView only
     * when the state changes.
     */
    private boolean isEmpty;
    
    private boolean isMemberEmpty;
    
    View rl_header;
    
    public ContactsView(Context context) {
        super(context);
        initialize();
    }
    
    public ContactsView(Context context, AttributeSet attrs) {
        // Delegates with default style 0, so initialize runs once, through the three-argument
        // constructor.
        this(context, attrs, 0);
    }
    
    public ContactsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * Components are wired only once the layout's children exist; an exception during setup is
     * printed, and the view stays partly wired.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        try {
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initialize() {
        // mIsFirstLoad starts true, so the empty view and the first upload wait for the first
        // server list.
        mIsFirstLoad = true;
        mIsClose = false;
        mIsPending = false;
        mIsUploading = false;
    }
    
    private void initComponents() {
        // Order: header and the copy start, then the list and adapter, then the search row, then
        // the badge from the current friend table.
        initCommonView();
        initListView();
        initSearchView();
        updateMainBadge();
    }
    
    private void initCommonView() {
        rl_header = findViewById(R.id.rl_header);
        
        // Copying is retried on every inflate until CopyContactTask marks setup complete after its
        // last batch, once extraction is complete.
        if (sUser.isContactsSetup() == false) {
            copyContactToFriend();
        }
    }
    
    private void initListView() {
        final FriendDAO dao = sDb.getFriendDAO();

        lst_friends = (IndexableListView) findViewById(R.id.lst_friends);
        mAdapter = new FriendListAdapter(lst_friends, getContext(), dao.getListCursor(null));
        
        ViewStub vs = (ViewStub) findViewById(R.id.vs_list_empty);
        // inflate replaces the stub in the layout, so this runs once per inflate; the view starts
        // hidden and shows only through setEmptyView.
        mEmptyView = vs.inflate();
        mEmptyView.setVisibility(View.GONE);
        
        Button btn_list_empty = (Button) mEmptyView.findViewById(R.id.btn_list_empty);
        btn_list_empty.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Posted as a message to this class instead of calling onAdd directly;
                // onMessageReceive's CONTACTS_ADD_CLICK branch opens the add screen.
                sMessage.post(MessageType.CONTACTS_ADD_CLICK, null, ContactsView.class);
            }
        });
        
        mAdapter.setListener(new FriendListAdapter.OnFriendAdapterListener() {
            @Override
            public void onDataChange(int count) {
                // The empty view is attached only when the list is empty after the first load. For
                // example, count 0 while mIsFirstLoad is true clears it instead, so no empty
                // prompt shows during the first sync.
                if (count == 0 && mIsFirstLoad == false) {
                    if (isEmpty == false) {
                        isEmpty = true;
                        lst_friends.setEmptyView(mEmptyView);
                    }
                }
                else {
                    isEmpty = false;
                    lst_friends.setEmptyView(null);
                }
            }
        });
        
        lst_friends.setAdapter(mAdapter);
        lst_friends.setFastScrollEnabled(true);
        lst_friends.setOnItemClickListener(mItemClickListener);
        lst_friends.setOnItemLongClickListener(mItemLongClickListener);
    }
    
    private void initSearchView() {
        View rl_search = findViewById(R.id.rl_search);
        rl_search.setOnClickListener(mClickListener);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Running tasks check this flag per item, so their loops stop at the next item once the
        // view leaves the window.
        mIsClose = true;
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onMainPageChange(MainPageChangeData args) {
    }
    
    private void refresh() {
        // mAdapter is null if initComponents failed before initListView; the badge still updates.
        if (mAdapter != null) {
            mAdapter.refresh();
        }
        
        updateMainBadge();
    }
    
    private void updateMainBadge() {
        FriendDAO dao = sDb.getFriendDAO();
        // getNewCount counts friends within Constants.FRIENDS_NEW_EXPIRE. Any count above 0 shows
        // "N", and null is sent otherwise; the message goes to MainActivity with 0 as the first
        // argument.
        int newCount = dao.getNewCount(Constants.FRIENDS_NEW_EXPIRE);
        
        String value = null;
        if (newCount > 0) {
            value = "N";
        }
        
        BadgeUpdateData args = new BadgeUpdateData(0, value);
        sMessage.post(MessageType.MAIN_UPDATE_BADGE, args, MainActivity.class);
    }
    
    private boolean copyContactToFriend() {
        // Returns false while a batch runs, so callers can set mIsCopyUpdate and have the running
        // task repeat, rather than two tasks working on the same rows.
        if (mCopyContactTask != null) {
            return false;
        }
        
        mCopyContactTask = new CopyContactTask();
        mCopyContactTask.start();
        
        return true;
    }
    
    private void __showInviteDialog() {
        CommonMemberInviteDialog dialog = new CommonMemberInviteDialog(getContext());
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which) {
                // Option 1 sends an invite through the chat SDK link; option 2 opens the
                // friend-select screen with extra "which" set to 2; any other value does nothing.
                switch(which) {
                case 1:
                    __doInviteWithKaKaoTalk();
                break;
                case 2:
                    Intent intent = new Intent(getContext(), CommonFriendSelectActivity.class);
                    intent.putExtra("which", 2);
                    getContext().startActivity(intent);
                break;
                }
            }
        });
        dialog.show();
    }
    
    private void __doInviteWithKaKaoTalk() {
        String message = getContext().getString(R.string.contact_some_share_text);
        String appButtonText = getContext().getString(R.string.app_display_name);
        
        // Builds a message with the share text and an app button carrying Android and iOS actions;
        // a KakaoParameterException is printed and the invite is dropped.
        try {
            KakaoLink kakaoLink = KakaoLink.getKakaoLink(getContext());
            KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
            
            // Add Text
            kakaoTalkLinkMessageBuilder.addText(message);
            
            // Add Button
            kakaoTalkLinkMessageBuilder.addAppButton(appButtonText, new AppActionBuilder()
                    .addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
                    .setMarketParam("referrer=kakaotalklink").build())
                    .addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder().build())
                    .build());
            
            // Send Message
            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), getContext());
        } catch(KakaoParameterException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View v) {
        
    }
    
    private void onContactExtractCompleted(boolean isCopy) {
        // During the first load no upload starts here, because GetContactListTask starts the first
        // upload after the server list is merged.
        if (mIsFirstLoad == false) {
            if (uploadContactList() == false) {
                // Upload busy: uploadLastContactList sees this flag and starts another upload
                // after the current cycle.
                mIsExtractUpdate = true;
            }
        }
        
        if (copyContactToFriend() == false) {
            // Copy busy: the running CopyContactTask sees this flag in onPostExecute and runs
            // another batch.
            mIsCopyUpdate = true;
        }
    }
    
    private void onAdd() {
        Context context = getContext();
        Intent intent = new Intent(context, ContactsAddActivity.class);
        context.startActivity(intent);
    }
    
    private void onWrite(final boolean isWrite, final FriendData friend) {
        RoomDAO dao = sDb.getRoomDAO();
        // Looks up an existing chat room by the friend's ipn, email and some_id.
        RoomModel room = dao.get(friend.getIpn(), friend.getEmail(), friend.some_id);
        
        // A view click with an existing room joins it and then, after the activity animation time,
        // asks MainActivity to move to page 1. A write click, or a missing room, opens
        // ContactsWriteTypeActivity with name, ipn and email.
        if (room != null && isWrite == false) {
            sMessage.send(MessageType.CHAT_ROOM_JOIN, room.roomId, ChatsView.class);
            
            int animationTime = getResources().getInteger(R.integer.animationActivityDefaultTime);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    sMessage.post(MessageType.MAIN_MOVE_PAGE, Integer.valueOf(1), MainActivity.class);
                }
            }, animationTime);
        }
        else {
            Context context = getContext();
            Intent intent = new Intent(context, ContactsWriteTypeActivity.class);
            intent.putExtra("name", friend.call_name);
            intent.putExtra("ipn", friend.getIpn());
            intent.putExtra("email", friend.getEmail());
            context.startActivity(intent);
        }
    }
    
    private void onBlock(FriendData friend) {
        // Toggle: 0 becomes 1, and any other value becomes 0.
        friend.block_flag = friend.block_flag == 0 ? 1 : 0;
        
        FriendDAO dao = sDb.getFriendDAO();
        // sindex "-1" marks a row that CopyContactTask created without a server index, so it is
        // updated with updateLocal from the friend's fields instead of by server index.
        if ("-1".equals(friend.sindex)) {
            ContentValues values = new ContentValues();
            values.put("block_flag", friend.block_flag);
            dao.updateLocal(friend, values);
        }
        else {
            dao.updateStatus(friend.sindex, "block_flag", friend.block_flag);
        }
        refresh();
        
        // json 변환
        JSONObject json = new JSONObject();
        // An exception while filling the fields, such as a null primary_pn, is printed, and the
        // partly filled object is still sent.
        try {
            json.put("name", friend.call_name);
            json.put("int_pn", friend.primary_pn.int_pn);
            json.put("pn", friend.primary_pn.pn);
            json.put("email", friend.primary_email.email);
            json.put("cmd", "block");
            json.put("sindex", friend.sindex);
            json.put("cindex", friend.cindex);
            json.put("block_flag", friend.block_flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json);
        
        // Sent to the server as a one-item list, not through UploadContactTask; it sets
        // mIsUploading, so uploadContactList starts no new batch until the reply is handled.
        requestUploadContactList(jsonArray);
    }
    
    private void onFavorite(FriendData friend) {
        // Same flow as onBlock, using favorite_flag and cmd "favorite".
        friend.favorite_flag = friend.favorite_flag == 0 ? 1 : 0;
        
        FriendDAO dao = sDb.getFriendDAO();
        if ("-1".equals(friend.sindex)) {
            ContentValues values = new ContentValues();
            values.put("favorite_flag", friend.favorite_flag);
            dao.updateLocal(friend, values);
        }
        else {
            dao.updateStatus(friend.sindex, "favorite_flag", friend.favorite_flag);
        }
        refresh();
        
        // json 변환
        JSONObject json = new JSONObject();
        try {
            json.put("name", friend.call_name);
            json.put("int_pn", friend.primary_pn.int_pn);
            json.put("pn", friend.primary_pn.pn);
            json.put("email", friend.primary_email.email);
            json.put("cmd", "favorite");
            json.put("sindex", friend.sindex);
            json.put("cindex", friend.cindex);
            json.put("favorite_flag", friend.favorite_flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json);
        
        requestUploadContactList(jsonArray);
    }
    
    private void doSearch() {
        Context context = getContext();
        Intent intent = new Intent(context, ContactsSearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
    
    /*============================================================================*
     *                              과정 부분 오버레이                              *
     *============================================================================*/
    // 대용량 업로드
    private boolean uploadContactList() {
        // Starts one batch of at most 100 changed contacts. It returns false while a batch task
        // runs or an upload awaits its reply, so callers can set a retry flag.
        if (mIsUploading || mUploadContactTask != null) {
            return false;
        }
        
        mUploadContactTask = new UploadContactTask();
        mUploadContactTask.start();
        
        return true;
    }
    
    private void uploadLastContactList() {
        // Chooses the next sync step after an upload cycle, in this order: a server-pending
        // upload, an extract-triggered upload, remaining changed contacts, and then, once
        // extraction is complete, fetching the server list. Otherwise it polls every second.
        if (mIsPending) {
            mIsPending = false;
            
            uploadContactList();
        }
        else if (mIsExtractUpdate) {
            mIsExtractUpdate = false;
            
            uploadContactList();
        }
        else {
            ContactDAO dao = sDb.getContactDAO();
            int updateCount = dao.getUpdateCount();
            
            if (updateCount > 0) {
                uploadContactList();
            }
            else {
                ContactHelper helper = ContactHelper.getInstance(getContext());
                boolean isComplete = helper.isExtractComplete();
                
                if (isComplete) {
                    // The first upload time is recorded only once, as now plus 60; while it is
                    // still 0, an upload notification also merges the server list.
                    if (sUser.getContactsFirstUploadTime() == 0) {
                        long now = TimeUtils.getNow();
                        sUser.setContactsFirstUploadTime(now + 60L);
                    }
                    
                    requestGetContactList();
                }
                else {
                    // Extraction is still running, so this whole decision is retried after 1000
                    // ms.
                    postDelayed(new Runnable() {
                        public void run() {
                            uploadLastContactList();
                        }
                    }, 1000L);
                }
            }
        }
    }
    
    /*============================================================================*
     *                                내부 클래스                                   *
     *============================================================================*/
    public class CopyContactTask extends BaseBackgroundTask<Void, Void, Integer> {
        /**
         * Copies one batch of up to 100 not-yet-copied contacts into the friend table and returns
         * how many rows were inserted, or null if the view closes mid-batch.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            ContactDAO contactDao = sDb.getContactDAO();
            FriendDAO friendDao = sDb.getFriendDAO();
            
            final String COPY_LIMIT = String.valueOf(100); // 한번에 100개 씩만 복사
            
            List<ContactModel> copyList = contactDao.getCopyList(COPY_LIMIT);
            if (copyList != null) {
                int copyCount = 0;
                
                final String countryCode = UserManager.getInstance().getCountryCode();
                final ContactLocaleUtils contactUtils = ContactLocaleUtils.getInstance(null);
                
                for (ContactModel contact : copyList) {
                    if (mIsClose) {
                        return null;
                    }
                    
                    /* 로컬 국가번호로 글로벌 번호로 변환 */
                    String myIpn = sUser.getGlobalPhoneNumber();
                    // Converts the contact's phone to global form with the user's country code;
                    // empty results and the user's own number are skipped, but those contacts are
                    // still marked copied.
                    String ipn = DeviceUtils.getGlobalPhoneNumber(getContext(), contact.phone, countryCode);
                    
                    if (TextUtils.isEmpty(ipn) == false && ipn.equals(myIpn) == false) {
                        // 시스템 로컬 데이터 중에서 번호와 이메일로 체크함
                        FriendModel model = friendDao.getLocalFromIpnEmail(ipn, contact.email);
                        // A new friend row is created only when no row matches this ipn and email,
                        // so copying the same contact again adds no duplicate.
                        if (model == null) {
                            model = new FriendModel();
                            model.sindex = "-1";
                            model.cindex = contact.cindex;
                            model.call_name = contact.name;
                            model.ipn = ipn;
                            model.email = contact.email;
                            model.update_time = (int)TimeUtils.getNow();
                            /* 소팅을 위한 소팅 설정 */
                            model.sort_section = contactUtils.getLabel(model.call_name);
                            model.sort_key = contactUtils.getBucketIndex(model.call_name);
                            model.search_text = contactUtils.getSortKey(model.call_name);
                            
                            friendDao.insert(model);
                            copyCount++;
                        }
                    }
                    
                    // Every processed contact is marked copied, whether inserted or not, so
                    // getCopyList moves on and the batch loop ends.
                    contact.copy = 1;
                    contactDao.update(contact);
                }
                
                return copyCount;
            }
            
            return 0;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // A null result only comes when mIsClose is set, and this check catches that before
            // result is unboxed.
            if (mIsClose == false) {
                if (result > 0) {
                    refresh();
                }
                
                // Cleared before the next-batch check, so the posted copyContactToFriend call
                // passes its guard.
                mCopyContactTask = null;
                
                ContactDAO contactDao = sDb.getContactDAO();
                int copyCount = contactDao.getCopyCount();
                
                // Runs batch by batch. For example, 250 uncopied contacts go as 100, 100 and 50;
                // after the third batch getCopyCount is 0, and if extraction is complete, setup is
                // marked done so initCommonView stops starting copies.
                if (mIsCopyUpdate || copyCount > 0) {
                    mIsCopyUpdate = false;
                    // Posted, so the next batch starts after this callback returns.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            copyContactToFriend();
                        }
                    });
                }
                else {
                    boolean isSetupComplete;
                    
                    ContactHelper contactHelper = ContactHelper.getInstance(getContext());
                    isSetupComplete = contactHelper.isExtractComplete();
                    if (isSetupComplete) {
                        sUser.setContactsSetup(true);
                    }
                }
            }
        }
    }
    public class UploadContactTask extends BaseBackgroundTask<Void, JSONArray, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... params) {
            ContactHelper helper = ContactHelper.getInstance(getContext());
            JSONArray items = new JSONArray();
            
            final String UPLOAD_LIMIT = String.valueOf(100); // 한번에 100개 씩만 처리
            
            ContactDAO dao = sDb.getContactDAO();
            List<ContactModel> list = dao.getUpdateList(UPLOAD_LIMIT);
            
            if (list != null) {
                final String countryCode = UserManager.getInstance().getCountryCode();
                final String myIpn = sUser.getGlobalPhoneNumber();
                
                for (ContactModel contact : list) {
                    if (mIsClose) {
                        return null;
                    }
                    
                    if (contact != null) {
                        String ipn = DeviceUtils.getGlobalPhoneNumber(getContext(), contact.phone, countryCode);
                        // The user's own number is never uploaded; its status is set to 0 and it
                        // is skipped.
                        if (TextUtils.isEmpty(ipn) == false && ipn.equals(myIpn)) {
                            // 내번호 등록 x
                            dao.updateStatus(contact.cindex, 0);
                            continue;
                        }
                        
                        // Commands 1, 2 and 3 (add, del, modify) are stored as 11, 12 and 13 after
                        // queuing. For example, a new contact with command 1 goes up as "add" and
                        // stays 11 until UploadContactResultTask writes its server index with
                        // status 0. Other values are written back unchanged.
                        if (contact.command == 1) {
                            JSONObject json = helper.makeUploadJson(contact, "add");
                            items.put(json);
                            contact.command = 11;
                        }
                        else if (contact.command == 2) {
                            JSONObject json = helper.makeUploadJson(contact, "del");
                            items.put(json);
                            contact.command = 12;
                        }
                        else if (contact.command == 3) {
                            JSONObject json = helper.makeUploadJson(contact, "modify");
                            items.put(json);
                            contact.command = 13;
                        }
                        
                        dao.updateStatus(contact.cindex, contact.command);
                    }
                }
                
                return items;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(JSONArray result) {
            if (mIsClose == false) {
                // Cleared first so that a step chosen by uploadLastContactList can start a new
                // task; requestUploadContactList sets mIsUploading, which keeps the
                // uploadContactList guard closed until the server answers.
                mUploadContactTask = null;
                
                // An empty batch, for example one where every row was the user's own number,
                // uploads nothing and moves on to the next sync step.
                if (result != null && result.length() > 0) {
                    requestUploadContactList(result);
                }
                else {
                    uploadLastContactList();
                }
            }
        }
    }
    
    public class UploadContactResultTask extends BaseBackgroundTask<JSONArray, Void, Integer> {
        /**
         * Applies the server's per-item results: add and modify store the server index with status
         * 0, and del removes the contact row. Returns the item count, or -1 if the view closes.
         */
        @Override
        protected Integer doInBackground(JSONArray... params) {
            JSONArray operations = params[0];
            
            ContactDAO dao = sDb.getContactDAO();
            int count = 0;
            
            // Null operations (an unparseable reply) apply nothing and return 0, but onPostExecute
            // still clears mIsUploading and continues the cycle.
            if (operations != null) {
                count = operations.length();
                
                for (int i = 0; i < count; i++) {
                    if (mIsClose) {
                        return -1;
                    }
                    
                    JSONObject jsonObject = null;
                    String cmd = null;
                    long cIndex = -1;
                    long sIndex = -1;
                    
                    try {
                        jsonObject = operations.getJSONObject(i);
                        cmd = jsonObject.getString("cmd");
                        cIndex = jsonObject.getLong("cindex");
                        sIndex = jsonObject.getLong("sindex");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // An item whose cmd could not be read is printed and skipped.
                    if (cmd != null) {
                        if (cmd.equalsIgnoreCase("add")) {
                            dao.updateServerIndex(cIndex, sIndex, 0);
                        }
                        else if (cmd.equalsIgnoreCase("modify")) {
                            dao.updateServerIndex(cIndex, sIndex, 0);
                        }
                        else if (cmd.equalsIgnoreCase("del")) {
                            dao.delete(cIndex);
                        }
                    }
                }
            }
            
            return count;
        }
        
        @Override
        protected void onPostExecute(Integer count) {
            if (mIsClose == false) {
                // The upload cycle ends here: the guard reopens, and uploadLastContactList picks
                // the next step.
                mIsUploading = false;
                uploadLastContactList();
            }
        }
    }
    
    public class GetContactListTask extends BaseBackgroundTask<JSONArray, Void, Integer> {
        @Override
        protected Integer doInBackground(JSONArray... jsonArray) {
            JSONArray operations = jsonArray[0];
            
            int count = operations.length();
            FriendDAO dao = sDb.getFriendDAO();
            
            for (int i = 0; i < count; i++) {
                if (mIsClose) {
                    return -1;
                }
                
                String operation = null;
                try {
                    // If getString fails, operation stays null and the entry is skipped.
                    operation = operations.getString(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (operation != null) {
                    FriendData friend = new FriendData();
                    // Fills FriendData from the entry's JSON by reflection before wrapping it in a
                    // FriendModel.
                    ReflectionUtils.jsonToObject(friend, operation);
                    
                    FriendModel newModel = new FriendModel(friend);
                    // someid_flag is set to 1 only when some_id is present; otherwise it keeps the
                    // value the FriendModel constructor gave it.
                    if (TextUtils.isEmpty(newModel.some_id) == false) {
                        newModel.someid_flag = 1;
                    }
                    
                    // 상태값 복원, 시스템 로컬 데이터 중에서 번호와 이메일로 체크함
                    FriendModel localModel = dao.getLocalFromIpnEmail(newModel.ipn, newModel.email);
                    if (localModel != null) {
                        newModel.vote_count = localModel.vote_count;
                        newModel.hide_flag = localModel.hide_flag;
                        newModel.update_time = localModel.update_time;
                        
                        // 기존 로컬 데이터는 삭제, 새로운 데이터를 서버 인덱스 값을 가진 로컬 데이터로 업데이트할 예정
                        dao.deleteLocal(localModel);
                    }
                    
                    // 상태값 복원, 서버 인덱스로 체크함
                    FriendModel model = dao.get(newModel.sindex);
                    // If both lookups match, the values from the row with the same server index
                    // win, because they are copied second.
                    if (model != null) {
                        newModel.vote_count = model.vote_count;
                        newModel.hide_flag = model.hide_flag;
                        newModel.update_time = model.update_time;
                        
                        dao.update(newModel);
                    }
                    else {
                        dao.insert(newModel);
                    }
                }
                
                // Yields after each entry, so other threads get time during a long merge.
                Thread.yield();
            }
            
            return count;
        }
        
        @Override
        protected void onPostExecute(Integer count) {
            // -1 means the view closed mid-merge. Otherwise the list reloads, and on the first
            // load only the first upload batch starts.
            if (count != -1) {
                refresh();
                
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                    uploadContactList();
                }
            }
        }
    }
    
    /*============================================================================*
     *                                TCP 부분 오버레이                              *
     *============================================================================*/
    private boolean requestGetContactList() {
        // The reply arrives as SP_GET_CONTACT_LIST_ACK through onMessageReceive's NETWORK_RESPONSE
        // branch; this returns sendWithTarget's result.
        SP_GET_CONTACT_LIST_REQ req = new SP_GET_CONTACT_LIST_REQ();
        boolean result = sNetwork.sendWithTarget(req, getClass(), SP_GET_CONTACT_LIST_ACK.class);
        
        return result;
    }
    
    private void responseGetContactList(SP_GET_CONTACT_LIST_ACK res) {
        // A failed reply is dropped, and nothing here retries it.
        if (res.isSuccess()) {
            new GetContactListTask().start(res.pn_list);
        }
    }
    
    private void requestUploadContactList(JSONArray success) {
        // Set before sending, so uploadContactList refuses new batches until the reply is
        // processed.
        mIsUploading = true;
        
        SP_UPLOAD_CONTACT_LIST_REQ req = new SP_UPLOAD_CONTACT_LIST_REQ();
        req.pn_list = success;
        sNetwork.sendWithTarget(req, getClass(), SP_UPLOAD_CONTACT_LIST_ACK.class);
    }
    
    private void responseUploadContactList(SP_UPLOAD_CONTACT_LIST_ACK res) {
        // On failure only the upload guard reopens; the rows keep the 11, 12 or 13 status they
        // were given.
        if (res.isSuccess() == false) {
            mIsUploading = false;
        }
        else {
            boolean isPending = false;
            
            // op_results is first tried as a JSON object, and a "bulk_upload_pending" key sets
            // mIsPending without applying results. Any other reply, including an array that fails
            // object parsing, is read as the per-item result array.
            if (res.op_results != null) {
                try {
                    JSONObject json = new JSONObject(res.op_results);
                    isPending = json.has("bulk_upload_pending");
                } catch (JSONException e) {}
            }
            
            if (isPending) {
                mIsPending = true;
            }
            else {
                // 업로드 결과로 sindex값 처리
                JSONArray operations = null;
                try {
                    // A reply that is not a JSON array leaves operations null, and the result task
                    // then only ends the upload cycle.
                    operations = new JSONArray(res.op_results);
                } catch (JSONException e) {}
                
                new UploadContactResultTask().start(operations);
            }
        }
    }
    
    private void responseUploadContactListNoti(SP_UPLOAD_CONTACT_LIST_ACK_NOTI res) {
        // Before the first upload time is recorded, the notification's list is also merged into
        // the friend table; its per-item results are applied either way.
        if (sUser.getContactsFirstUploadTime() == 0) {
            new GetContactListTask().start(res.pn_list);
        }
        
        new UploadContactResultTask().start(res.op_results);
    }
    
    /*============================================================================*
     *                                Receiver 부분 오버레이                       *
     *============================================================================*/
    @Override
    public void onMessageReceive(MessageData message) {
        // Dispatches by type: login and reload fetch the server list, extract completion drives
        // copy and upload, and click messages run the matching action with message.data cast to
        // FriendData. Network responses are routed by their class.
        super.onMessageReceive(message);
        
        if (message.type == MessageType.LOGIN_COMPLETE) {
            requestGetContactList();
        }
        else if (message.type == MessageType.CONTACT_EXTRACT_COMPLETE) {
            onContactExtractCompleted((Boolean) message.data);
        }
        else if (message.type == MessageType.CONTACTS_LIST_RELOAD) {
            requestGetContactList();
        }
        else if (message.type == MessageType.CONTACTS_LIST_REFRESH) {
            refresh();
        }
        else if (message.type == MessageType.CONTACTS_ADD_CLICK) {
            onAdd();
        }
        else if (message.type == MessageType.CONTACTS_WRITE_CLICK) {
            // A write click always opens the write screen; a view click joins an existing room
            // when there is one.
            onWrite(true, (FriendData) message.data);
        }
        else if (message.type == MessageType.CONTACTS_VIEW_CLICK) {
            onWrite(false, (FriendData) message.data);
        }
        else if (message.type == MessageType.CONTACTS_BLOCK_CLICK) {
            onBlock((FriendData) message.data);
        }
        else if (message.type == MessageType.CONTACTS_FAVORITE_CLICK) {
            onFavorite((FriendData) message.data);
        }
        else if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            
            if (res instanceof SP_GET_CONTACT_LIST_ACK) {
                responseGetContactList((SP_GET_CONTACT_LIST_ACK) res);
            }
            else if (res instanceof SP_UPLOAD_CONTACT_LIST_ACK) {
                responseUploadContactList((SP_UPLOAD_CONTACT_LIST_ACK) res);
            }
            else if (res instanceof SP_UPLOAD_CONTACT_LIST_ACK_NOTI) {
                responseUploadContactListNoti((SP_UPLOAD_CONTACT_LIST_ACK_NOTI) res);
            }
        }
    }
    
    /*============================================================================*
     *                                Listener 부분 오버레이                       *
     *============================================================================*/
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only the search row uses this listener.
                case R.id.rl_search:
                    doSearch();
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows are ignored; a friend row is sent to MainActivity to show the profile.
            Object object = mAdapter.getItem(position);
            if (object != null) {
                HeaderListItemData data = (HeaderListItemData) object;
                if (data.isHeader == false) {
                    FriendData friend = (FriendData) data;
                    if (friend != null) {
                        sMessage.send(MessageType.MAIN_SHOW_PROFILE, friend, MainActivity.class);
                    }
                }
            }
        }
    };
    
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Shows a one-item menu. Choosing it sets hide_flag to 1 locally, through updateLocal
            // for rows with sindex "-1" or by server index otherwise, and reloads without
            // uploading anything.
            Object object = mAdapter.getItem(position);
            if (object != null) {
                HeaderListItemData data = (HeaderListItemData) object;
                if (data.isHeader == false) {
                    final FriendData friend = (FriendData) data;
                    
                    CharSequence[] items = {
                        getContext().getString(R.string.contact_menu_hide)
                    };
                    
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(friend.call_name);
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                FriendDAO dao = sDb.getFriendDAO();
                                
                                if ("-1".equals(friend.sindex)) {
                                    // local update
                                    ContentValues values = new ContentValues();
                                    values.put("hide_flag", 1);
                                    dao.updateLocal(friend, values);
                                }
                                else {
                                    dao.updateStatus(friend.sindex, "hide_flag", 1);
                                }
                                
                                refresh();
                            }
                        }
                    });
                    alert.show();
                }
            }
            // Returns true even for header rows, so a long press never also triggers the item
            // click.
            return true;
        }
    };
}
