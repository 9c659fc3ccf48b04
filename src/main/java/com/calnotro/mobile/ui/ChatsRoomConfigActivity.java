package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.FriendSelectedData;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_MY_INFO_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_MY_INFO_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_ROOM_INFO_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_CHANGE_ROOM_INFO_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_GET_ROOM_INFO_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_GET_ROOM_INFO_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_INVITE_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_LEAVE_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_LEAVE_CHAT_ROOM_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_MUTE_CHAT_ROOM_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_MUTE_CHAT_ROOM_REQ;
import com.calnotro.mobile.ui.adapter.RoomMemberListAdapter;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.data.GroupMemberData;
import com.calnotro.mobile.ui.data.GroupRoomData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.ImageGalleryPopup;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.ChatsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsRoomConfigActivity extends BaseActivity {
    
    CircleImageView img_group_photo;
    EditText edt_group_name;
    CircleImageView img_my_photo;
    EditText edt_nickname;
    ListView lst_member;
    Button btn_mute;
    Button btn_exit;
    Button btn_header_right;
    
    /**
     * Request code that doInvite passes to startActivityForResult and that onActivityResult
     * matches on.
     */
    private final static int REQUEST_SELECTED_FRIENDS = 1;
    
    /**
     * Local copy of the room row; its room_id and chatter_id are put into every request this
     * screen sends.
     */
    private RoomData mRoom;
    /**
     * The same list instance is handed to the adapter, so updateView clears and refills it in
     * place rather than replacing the reference.
     */
    private List<GroupMemberData> mMemberList;
    private RoomMemberListAdapter mAdapter;
    
    /**
     * The member entry whose chatter_id matches the room's chatter_id; uploadPicture uses its
     * nick_image when no new own photo was picked.
     */
    private GroupMemberData mMyInfo;
    /**
     * True only when room_type is 2; it controls which sections and buttons are shown and whether
     * group name and photo are loaded.
     */
    private boolean mIsGroup;
    /**
     * Local mute state; doMute changes it before the server replies.
     */
    private boolean mIsMute;
    /**
     * Selects the target of updatePhoto: true writes to the group photo view and path, false to
     * the user's own.
     */
    private boolean mIsGroupPicture;
    
    /**
     * Local file paths picked from the gallery; while empty, uploadPicture keeps the current
     * server image and skips the upload.
     */
    private String mGroupPicture;
    private String mMyPicture;
    
    private ImageGalleryPopup mGalleryPopup;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the inherited mIsRestart flag is set, none of the setup below runs.
        if(mIsRestart) return;
        
        setContentView(R.layout.activity_chats_room_config);
        
        // initIntent must run before initCommonView, which reads mIsGroup and mRoom; if no room
        // row exists for the id, the screen closes.
        if(!initIntent()) {
            doBack();
            return;
        }
        
        initCommonView();
        initListView();
        initGalleryView();
        
        // Posted so the requests run after onCreate returns. "mute" asks only for the mute state,
        // and its reply takes the mute-only branch of updateView; "" asks for the full room info.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                requestRoomInfo("mute");
                requestRoomInfo("");
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the friend picker result is handled; RESULT_CANCELED becomes the cancel flag.
        switch(requestCode) {
            case REQUEST_SELECTED_FRIENDS:
                onFriendSelected(resultCode == Activity.RESULT_CANCELED, data);
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open gallery popup first instead of leaving the screen.
        if(mGalleryPopup != null && mGalleryPopup.isShowing()) {
            hideGallery();
            return;
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onKeyboardChange(boolean visible) {
        // Showing the keyboard closes the gallery; showGallery does the reverse by hiding the
        // keyboard.
        if(visible) {
            hideGallery();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mGalleryPopup != null && mGalleryPopup.isShowing()) {
            hideGallery();
        }
    }

    /**
     * Reads the "roomId" extra and loads the room. Type 2 marks a group room; type 1 runs
     * updateRoomStatus so the exit button state is set.
     */
    private boolean initIntent() {
        String roomId = getIntent().getExtras().getString("roomId");
        mRoom = getRoomData(roomId);
        
        if(mRoom == null) {
            return false;
        }
        
        if(mRoom.room_type == 2) {
            mIsGroup = true;
        }
        else if(mRoom.room_type == 1) {
            // btn_exit is not assigned yet at this point, because initCommonView runs later, so
            // updateRoomStatus looks the button up itself.
            updateRoomStatus();
        }
        
        return true;
    }
    
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        
        TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.chat_config_title));
        
        btn_header_right = (Button)findViewById(R.id.btn_header_right);
        btn_header_right.setText(getString(R.string.chat_config_button_modify));
        btn_header_right.setOnClickListener(mClickListener);
        
        // INVISIBLE rather than GONE keeps the header layout in place while hiding the modify
        // button for non-group rooms.
        if(!mIsGroup) {
            btn_header_right.setVisibility(View.INVISIBLE);
        }
        
        btn_mute = (Button)findViewById(R.id.btn_mute);
        btn_mute.setOnClickListener(mClickListener);
        findViewById(R.id.btn_file).setOnClickListener(mClickListener);
        findViewById(R.id.btn_invite).setOnClickListener(mClickListener);
        
        int borderColor = getResources().getColor(R.color.board_div);
        
        img_group_photo = (CircleImageView)findViewById(R.id.img_group_photo);
        img_group_photo.setBorderColor(borderColor);
        img_group_photo.setBorderWidth(1);
        img_group_photo.setOnClickListener(mClickListener);
        edt_group_name = (EditText)findViewById(R.id.edt_group_name);
        // Each keystroke re-runs updateValidation, so the modify button is enabled only while both
        // fields hold text.
        edt_group_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateValidation();
            }
        });
        
        img_my_photo = (CircleImageView)findViewById(R.id.img_my_photo);
        img_my_photo.setBorderColor(borderColor);
        img_my_photo.setBorderWidth(1);
        img_my_photo.setOnClickListener(mClickListener);
        edt_nickname = (EditText)findViewById(R.id.edt_nickname);
        edt_nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateValidation();
            }
        });
        
        btn_exit = (Button)findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(mClickListener);
        
        String exitTitle;
        if(mIsGroup) {
            exitTitle = getString(R.string.chat_config_button_leave_group);
        }
        else {
            exitTitle = getString(R.string.chat_config_button_leave);
        }
        btn_exit.setText(exitTitle);
        
        // Rooms that are not groups hide the invite row and both the group and the user edit
        // sections.
        if(!mIsGroup) {
            findViewById(R.id.rl_invite_item).setVisibility(View.GONE);
            findViewById(R.id.rl_group).setVisibility(View.GONE);
            findViewById(R.id.rl_user).setVisibility(View.GONE);
        }
        
        // Run once so the modify button matches the field contents before any typing.
        updateValidation();
        
        // Group photo and name are editable when the user is the inviter or the room's second type
        // is not 7; doSave applies the same test to decide what to save.
        boolean isInvite = mRoom.is_inviter == 1 ? true : false;
        if(isInvite || mRoom.room_second_type != 7) {
            img_group_photo.setEnabled(true);
            edt_group_name.setEnabled(true);
        }
        else {
            img_group_photo.setEnabled(false);
            edt_group_name.setEnabled(false);
        }
    }
    
    @SuppressLint("InflateParams")
    private void initGalleryView() {
        // Inflated without a parent; showGallery later shows it anchored to rl_root. The camera
        // button is hidden, so a photo can only be picked from the gallery.
        mGalleryPopup = (ImageGalleryPopup)getLayoutInflater().inflate(R.layout.dialog_image_gallery, null);
        mGalleryPopup.setListener(mGalleryPopupListener);
        mGalleryPopup.hideCameraButton();
    }
    
    private void initListView() {
        lst_member = (ListView)findViewById(R.id.lst_member);
        
        mMemberList = new ArrayList<GroupMemberData>();
        mAdapter = new RoomMemberListAdapter(getBaseContext(), mMemberList, mRoom);
        lst_member.setAdapter(mAdapter);
        
        // A row's block action opens the report confirmation for that member.
        mAdapter.setListener(new RoomMemberListAdapter.OnRoomMemberAdapterListener() {
            @Override
            public void onBlock(GroupMemberData data) {
                doBlame(data);
            }
        });
    }
    
    /**
     * Mute on shows the alarm-on text and the selected state; mute off shows the alarm-off text
     * and clears the selection.
     */
    private void updateMuteView() {
        if(mIsMute) {
            btn_mute.setText(getString(R.string.chat_config_alarm_on));
        }
        else {
            btn_mute.setText(getString(R.string.chat_config_alarm_off));
        }
        btn_mute.setSelected(mIsMute);
    }
    
    /**
     * Two modes. If either JSON part is null (the "mute" reply), only the mute state is applied
     * and true is returned. Otherwise the basic info is parsed into GroupRoomData and the members
     * into mMemberList, and the mute value is not used. A parse exception returns false, which
     * makes responeRoomInfo close the screen.
     */
    private boolean updateView(String basicInfo, String members, int mute) {
        
        if(basicInfo == null || members == null) {
            mIsMute = mute == 1 ? true : false;
            updateMuteView();
            return true;
        }
        
        GroupRoomData groupInfo = new GroupRoomData();
        // Cleared before parsing, so the list holds only the newest reply's members.
        mMemberList.clear();
        try {
            ReflectionUtils.jsonToObject(groupInfo, basicInfo);
            ReflectionUtils.jsonArrayToList(members, mMemberList, GroupMemberData.class);
            
            if(groupInfo == null) return false;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        // mIsGroupPicture is set first so the image lands in img_group_photo; the photo comes from
        // the local mRoom.room_image, while the title comes from the server reply.
        if(mIsGroup) {
            mIsGroupPicture = true;
            updatePhoto(mRoom.room_image, false);
            edt_group_name.setText(groupInfo.room_title);
        }
        
        mAdapter.notifyDataSetChanged();
        
        int count = mMemberList.size();
        ViewGroup.LayoutParams lp = lst_member.getLayoutParams();
        // List height is 55 dp per member, converted to pixels; for example, 4 members give 220
        // dp.
        lp.height = (int)DeviceUtils.convertDpToPixel(55 * count, getBaseContext());
        lst_member.setLayoutParams(lp);
        
        mMyInfo = new GroupMemberData();
        // The first member whose chatter_id equals the room's chatter_id, ignoring case, becomes
        // the user's own entry.
        for(GroupMemberData member : mMemberList) {
            if(!mRoom.chatter_id.equalsIgnoreCase(member.chatter_id)) continue;
            mMyInfo = member;
            break;
        }
        
        if(mMyInfo != null) {
            if(mIsGroup) {
                edt_nickname.setText(mMyInfo.nick_name);
                // Switched to false so the own photo goes to img_my_photo; the flag stays false
                // after loading.
                mIsGroupPicture = false;
                updatePhoto(mMyInfo.nick_image, false);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * The exit button is disabled when the user is the inviter and the room status is anything
     * other than "chat_stayed"; otherwise it is enabled.
     */
    private void updateRoomStatus() {
        boolean isInvite = mRoom.is_inviter == 1 ? true : false;
        String status = mRoom.room_status;
        // Looked up here because this method can run from initIntent before initCommonView assigns
        // the field.
        if(btn_exit == null) {
            btn_exit = (Button)findViewById(R.id.btn_exit);
        }
        if(isInvite && !"chat_stayed".equals(status)) {
            btn_exit.setEnabled(false);
        }
        else {
            btn_exit.setEnabled(true);
        }
    }
    
    private void doBack() {
        finish();
    }
    
    /**
     * Passes "which" 0; onFriendSelected only acts on results that carry which 0.
     */
    private void doInvite() {
        Intent i = new Intent(getBaseContext(), CommonFriendSelectActivity.class);
        i.putExtra("which", 0);
        startActivityForResult(i, REQUEST_SELECTED_FRIENDS);
    }
    
    /**
     * When group info is editable, both trimmed names must be non-blank before the two-step save
     * (room info, then my info). Otherwise only the nickname is checked and only my info is saved.
     * A blank name such as "   " clears the field, which disables the modify button through the
     * text watcher, and shows a hint toast.
     */
    private void doSave() {
        
        boolean isInvite = mRoom.is_inviter == 1 ? true : false;
        if(isInvite || mRoom.room_second_type != 7) {
            String groupName = edt_group_name.getText().toString();
            if(TextUtils.isEmpty(groupName.trim())) {
                edt_group_name.setText("");
                ToastUtils.showToast(getString(R.string.chat_config_group_hint));
                return;
            }
            
            String nickName = edt_nickname.getText().toString();
            if(TextUtils.isEmpty(nickName.trim())) {
                edt_nickname.setText("");
                ToastUtils.showToast(getString(R.string.chat_config_nickname_hint));
                return;
            }
            
            saveGroupInfo();
        }
        else {
            String nickName = edt_nickname.getText().toString();
            if(TextUtils.isEmpty(nickName.trim())) {
                edt_nickname.setText("");
                ToastUtils.showToast(getString(R.string.chat_config_nickname_hint));
                return;
            }
            
            // Loading is shown here for the nickname-only path; saveGroupInfo shows it for the
            // group path.
            showLoading();
            saveMyInfo();
        }
    }
    
    /**
     * Checks the untrimmed text, so a name made only of spaces passes here; doSave rejects it
     * later.
     */
    private boolean updateValidation() {
        boolean valid = true;
        
        String groupName = edt_group_name.getText().toString();
        if(TextUtils.isEmpty(groupName)) {
            valid = false;
        }
        String nickName = edt_nickname.getText().toString();
        if(TextUtils.isEmpty(nickName)) {
            valid = false;
        }
        
        btn_header_right.setEnabled(valid);
        
        return valid;
    }
    
    /**
     * Turning mute on needs confirmation (button 1); turning it off applies at once. In both cases
     * the state and view change before the request is sent, and the reply handler only shows a
     * toast on failure.
     */
    private void doMute() {
        final boolean isMute = !mIsMute;
        
        if(isMute) {
            String message = getString(R.string.chat_config_alarm_text);
            CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage(message);
            dialog.setDefaultButtonText();
            dialog.setOnDialogListener(new OnDialogListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 1:
                            mIsMute = isMute;
                            updateMuteView();
                            requestMuteChatRoom(mIsMute);
                            break;
                    }
                }
            });
            dialog.show();
            return;
        }
        
        mIsMute = isMute;
        
        updateMuteView();
        requestMuteChatRoom(mIsMute);
    }
    
    /**
     * Opens the file list screen with isPopup set to false.
     */
    private void doFileInfo() {
        Intent i = new Intent(getBaseContext(), ChatsFileInfoActivity.class);
        i.putExtra("isPopup", false);
        startActivity(i);
    }
    /**
     * The exit button passes an empty leave code; responseLeaveChatRoom removes the room once the
     * ack arrives.
     */
    private void doLeave(String leaveCode) {
        requestLeaveChatRoom(leaveCode);
    }
    
    /**
     * The name in the message depends on room_second_type. For 1 it is the inviter's call name
     * with a relation label, for example "Name(relation)". For 7 it is the tapped member's
     * nickname, and that member's chatter_id becomes the target. Any other type uses the inviter's
     * call name with a null target.
     */
    private void doBlame(GroupMemberData data) {
        String call_name = null;
        String targetId = null;
        
        if(mRoom.room_second_type == 1) {
            ResourceTypeHelper typeHelper = ResourceTypeHelper.getInstance();
            String relation = typeHelper.getRelationType(mRoom.inviter_relation);
            call_name = String.format("%s(%s)", mRoom.inviter_call_name, relation);
        }
        else if(mRoom.room_second_type == 7) {
            call_name = data.nick_name;
            targetId = data.chatter_id;
        }
        else {
            call_name = mRoom.inviter_call_name;
        }
        
        String message = getString(R.string.chat_config_block_text, call_name);
        
        final String targetFinal = targetId;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setDefaultButtonText();
        // Confirming (button 1) opens the reason screen with the room, chatter and target ids; the
        // report itself is not sent here.
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                case 1:
                    Intent i = new Intent(getBaseContext(), ChatsReasonActivity.class);
                    i.putExtra("roomId", mRoom.room_id);
                    i.putExtra("chatterId", mRoom.chatter_id);
                    i.putExtra("targetId", targetFinal);
                    start(i);
                    break;
                }
            }});
        dialog.show();
    }
    
    /**
     * The loading shown here is hidden by responseChangeRoomInfo on failure or by
     * responseChangeMyInfo at the end of the chain.
     */
    private void saveGroupInfo() {
        showLoading();
        
        uploadPicture(true);
    }
    
    private void saveMyInfo() {
        // Called directly for the nickname-only save and again from responseChangeRoomInfo once
        // the room change succeeds.
        uploadPicture(false);
    }
    
    /**
     * Builds the change list. The group save sends room_title plus room_image, and the own-info
     * save sends nick_name plus nick_image. The image key is left out when picture is null. A
     * JSONException is only printed, and the request is still sent with whatever keys were added.
     */
    private void onUploadPictureComplete(boolean isGroup, String picture) {
        

        JSONObject changeList = new JSONObject();
        
        try {
            if(isGroup) {
                changeList.put("room_title", edt_group_name.getText().toString());
                if(picture != null) {
                    changeList.put("room_image", picture);
                }
            }
            else {
                changeList.put("nick_name", edt_nickname.getText().toString());
                if(picture != null) {
                    changeList.put("nick_image", picture);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if(isGroup) {
            requestChangeRoomInfo(changeList);
        }
        else {
            requestChangeMyInfo(changeList);
        }
    }
    
    /**
     * Records which slot the pick is for, hides the keyboard, and shows the popup at the
     * keyboard's height.
     */
    private void showGallery(boolean isGroupPhoto) {
        mIsGroupPicture = isGroupPhoto;
        
        View view = getCurrentFocus();
        if(view != null) {
            sKeyboard.hideKeyboard(view);
        }
        
        mGalleryPopup.show(findViewById(R.id.rl_root), sKeyboard.getHeight());
    }
    
    private void hideGallery() {
        mGalleryPopup.hide();
    }
    
    @SuppressLint("DefaultLocale")
    private void updatePhoto(String photo, boolean isLocal) {
        
        // An empty value leaves the current image in place and does not overwrite the stored local
        // path.
        if(TextUtils.isEmpty(photo)) {
            return;
        }
        
        ImageView imageView;
        if(mIsGroupPicture) {
            if(isLocal) {
                mGroupPicture = photo;
            }
            imageView = img_group_photo;
        }
        else {
            if(isLocal) {
                mMyPicture = photo;
            }
            imageView = img_my_photo;
        }
        
        photo = isLocal ? "file://" + photo : photo;
        Glide.with(getBaseContext()).load(photo).asBitmap().into(imageView);
    }
    
    /**
     * Returns null when no row exists for the id; both initIntent and onUpdateRoomStatus treat
     * that as a reason to leave.
     */
    private RoomData getRoomData(String roomId) {
        RoomDAO dao = sDb.getRoomDAO();
        RoomModel model = dao.get(roomId);
        
        return model == null ? null : model.toData();
    }
    
    /**
     * Each selected friend becomes a JSON object with ipn, call_name and email; a null or empty
     * selection sends nothing.
     */
    private void onFriendSelected(boolean cancel, Intent data) {
        if(cancel) return;
        
        int which = data.getIntExtra("which", 0);
        if(which == 0) {
            ArrayList<FriendSelectedData> selectedList = (ArrayList<FriendSelectedData>)data.getSerializableExtra("selectedList");
            
            if(selectedList == null || selectedList.size() == 0) {
                return;
            }
            
            JSONArray inviteList = new JSONArray();
            for(FriendSelectedData friend : selectedList) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ipn", friend.phone);
                    json.put("call_name", friend.name);
                    json.put("email", friend.email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                inviteList.put(json);
            }
            
            requestInvite(inviteList);
        }
    }
    
    /**
     * A gallery pick is a local path, so it is stored in the slot chosen by showGallery and
     * uploaded only on save.
     */
    private ImageGalleryPopup.OnImageGalleryPopupListener mGalleryPopupListener = new ImageGalleryPopup.OnImageGalleryPopupListener() {
        @Override
        public void onItemClick(String picture) {
            updatePhoto(picture, true);
        }
    };
    
    /**
     * Routes every click registered in this screen to its action by view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btn_header_left:
                    doBack();
                    break;
                case R.id.btn_header_right:
                    doSave();
                    break;
                case R.id.img_group_photo:
                    showGallery(true);
                    break;
                case R.id.img_my_photo:
                    showGallery(false);
                    break;
                case R.id.btn_invite:
                    doInvite();
                    break;
                case R.id.btn_mute:
                    doMute();
                    break;
                case R.id.btn_file:
                    doFileInfo();
                    break;
                case R.id.btn_exit:
                    doLeave("");
                    break;
                case R.id.btn_photo_close:
                    hideGallery();
                    break;
            }
        }
    };
    
    // ==================================================
    // network
    // ==================================================
    
    private void uploadPicture(final boolean isGroup) {
        // Uses the path picked for this slot. With no new pick, the current server image (the room
        // image, or the own nick_image) is sent straight on and nothing is uploaded. Otherwise the
        // file is uploaded, and on completion model.thumnail becomes the new image value. An
        // upload error hides the loading and ends the save chain.
        String picture;
        if(isGroup) {
            picture = mGroupPicture;
        }
        else {
            picture = mMyPicture;
        }
        
        if(TextUtils.isEmpty(picture)) {
            if(isGroup) {
                picture = mRoom.room_image;
            }
            else {
                picture = mMyInfo.nick_image;
            }
            onUploadPictureComplete(isGroup, picture);
            return;
        }
        
        PictureModel model = new PictureModel();
        model.picture = picture;
        model.percent = 0;
        
        sNetwork.uploadOnePicture(5, model, new PictureClient.OnPictureClientListener() {
            @Override
            public void onError(PictureModel model, String error) {
                Debug.d(TAG, "onError = " + error);
                hideLoading();
            }
            
            @Override
            public void onProgress(PictureModel model) {
                Debug.d(TAG, "onProgress = " + model.percent);
            }
            
            @Override
            public void onCompleted(PictureModel model) {
                onUploadPictureComplete(isGroup, model.thumnail);
            }
        });
    }
    
    /**
     * CHAT_ROOM_INFO_RELOAD triggers a full reload. Network responses are routed by their ack
     * class, and each request in this screen passes getClass() as its target.
     */
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        
        if(message.type == MessageType.CHAT_ROOM_INFO_RELOAD) {
            requestRoomInfo("");
        }
        else if(message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse)message.data;
            if(res instanceof SC_GET_ROOM_INFO_ACK) {
                responeRoomInfo((SC_GET_ROOM_INFO_ACK)res);
            }
            else if(res instanceof SC_INVITE_ACK) {
                responeInvite((SC_INVITE_ACK)res);
            }
            else if(res instanceof SC_CHANGE_ROOM_INFO_ACK) {
                responseChangeRoomInfo((SC_CHANGE_ROOM_INFO_ACK)res);
            }
            else if(res instanceof SC_CHANGE_MY_INFO_ACK) {
                responseChangeMyInfo((SC_CHANGE_MY_INFO_ACK)res);
            }
            else if(res instanceof SC_LEAVE_CHAT_ROOM_ACK) {
                responseLeaveChatRoom((SC_LEAVE_CHAT_ROOM_ACK)res);
            }
            else if(res instanceof SC_MUTE_CHAT_ROOM_ACK) {
                responseMuteChatRoom((SC_MUTE_CHAT_ROOM_ACK)res);
            }
        }
    }
    
    /**
     * Reloads the room row. If it is gone, the screen closes; otherwise the exit button state is
     * refreshed for type 1 rooms.
     */
    private void onUpdateRoomStatus() {
        mRoom = getRoomData(mRoom.room_id);
        if(mRoom == null) {
            doBack();
            return;
        }
        
        if(mRoom.room_type == 1) {
            updateRoomStatus();
        }
    }
    
    // ==================================================
    // opcode
    // ==================================================
    
    private void requestRoomInfo(String type) {
        // The loading shown here is hidden in responeRoomInfo; type is "mute" or "" as in
        // onCreate.
        showLoading();
        
        SC_GET_ROOM_INFO_REQ req = new SC_GET_ROOM_INFO_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.info_type = type;
        sNetwork.sendWithTarget(req, getClass(), SC_GET_ROOM_INFO_ACK.class);
    }
    
    /**
     * A failed reply, or a full reply that updateView cannot parse, closes the screen. Null JSON
     * parts lead into the mute-only branch.
     */
    private void responeRoomInfo(SC_GET_ROOM_INFO_ACK res) {
        
        boolean isSuccess = false;
        
        if(res.isSuccess()) {
            String basicInfo = null;
            String members = null;
            if(res.room_basic_info != null) {
                basicInfo = res.room_basic_info.toString();
            }
            if(res.room_members != null) {
                members = res.room_members.toString();
            }
            
            isSuccess = updateView(basicInfo, members, res.mute);
        }
        
        hideLoading();
        
        if(!isSuccess) {
            doBack();
        }
    }
    
    private void requestInvite(JSONArray targets) {
        showLoading();
        
        SC_INVITE_REQ req = new SC_INVITE_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.invite_list = targets;
        sNetwork.sendWithTarget(req, getClass(), SC_INVITE_ACK.class);
    }
    
    /**
     * On success the loading stays up while a full reload fetches the new member list; the reload
     * reply hides it.
     */
    private void responeInvite(SC_INVITE_ACK res) {
        if(!res.isSuccess()) {
            hideLoading();
            return;
        }
        
        ToastUtils.showToast(getString(R.string.chat_config_toast_invite));
        requestRoomInfo("");
    }
    
    private void requestChangeRoomInfo(JSONObject list) {
        SC_CHANGE_ROOM_INFO_REQ req = new SC_CHANGE_ROOM_INFO_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.change_list = list;
        sNetwork.sendWithTarget(req, getClass(), SC_CHANGE_ROOM_INFO_ACK.class);
    }
    
    /**
     * Only a successful room change goes on to save the user's own info; on failure the nickname
     * is not sent.
     */
    private void responseChangeRoomInfo(SC_CHANGE_ROOM_INFO_ACK res) {
        if(!res.isSuccess()) {
            hideLoading();
            return;
        }
        
        saveMyInfo();
    }
    
    private void requestChangeMyInfo(JSONObject list) {
        SC_CHANGE_MY_INFO_REQ req = new SC_CHANGE_MY_INFO_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.change_list = list;
        sNetwork.sendWithTarget(req, getClass(), SC_CHANGE_MY_INFO_ACK.class);
    }
    
    /**
     * A successful change refreshes the member rows and closes the screen; a failure leaves the
     * user on it.
     */
    private void responseChangeMyInfo(SC_CHANGE_MY_INFO_ACK res) {
        hideLoading();
        
        if(!res.isSuccess())  return;

        lst_member.invalidateViews();
        
        doBack();
    }
    
    private boolean requestLeaveChatRoom(String leaveCode) {
        SC_LEAVE_CHAT_ROOM_REQ req = new SC_LEAVE_CHAT_ROOM_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.leave_code = leaveCode;
        
        return sNetwork.sendWithTarget(req, getClass(), SC_LEAVE_CHAT_ROOM_ACK.class);
    }
    
    /**
     * Deletes the local room by the id in the ack, tells ChatsView to refresh the chat list, and
     * closes activities through sStack.
     */
    private void responseLeaveChatRoom(SC_LEAVE_CHAT_ROOM_ACK res) {
        RoomDAO roomDAO = sDb.getRoomDAO();
        roomDAO.delete(res.room_id);
        sMessage.send(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
        sStack.finishAll(1);
    }
    
    /**
     * The mute flag is sent as 1 for on and 0 for off.
     */
    private boolean requestMuteChatRoom(boolean isMute) {
        SC_MUTE_CHAT_ROOM_REQ req = new SC_MUTE_CHAT_ROOM_REQ();
        req.room_id = mRoom.room_id;
        req.chatter_id = mRoom.chatter_id;
        req.mute_on_off = isMute ? 1 : 0;
        
        return sNetwork.sendWithTarget(req, getClass(), SC_MUTE_CHAT_ROOM_ACK.class);
    }
    
    /**
     * On failure the response's opcode is shown as a toast; success needs nothing more, since
     * doMute already updated the view.
     */
    private void responseMuteChatRoom(SC_MUTE_CHAT_ROOM_ACK res) {
        if(!res.isSuccess()) {
            ToastUtils.showToast(res.opcode);
            return;
        }
    }
}
