/*
 * Lists blocked friends from the local database and lets the user unblock one of them or send the
 * anonymous-contact unblock command. A header row with an unblock-all button sits above a
 * cursor-backed adapter of the block list. Unblocking one friend, after confirmation, rewrites its
 * flags through FriendDAO, refreshes the list and uploads a one-entry contact list; unblock-all,
 * also after confirmation, sends a separate "set" command. Each successful ack refreshes the
 * adapter, sends CONTACTS_LIST_REFRESH to ContactsView and shows a toast. The adapter's cursor is
 * dropped in onDestroy.
 */
package com.calnotro.mobile.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SC_BLOCK_ANONY_CONTACTS_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_BLOCK_ANONY_CONTACTS_REQ;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_REQ;
import com.calnotro.mobile.ui.adapter.UnblockListAdapter;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.view.ContactsView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsBlockListActivity extends BaseActivity {
    
    // Fields
    ListView lst_friends;
    /**
     * Set once in initListView and used by both unblock paths, both ack handlers and onDestroy.
     */
    private UnblockListAdapter mAdapter; 
    
    // Methods for/from SuperClass/Interfaces
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mIsRestart == false) {
            setContentView(R.layout.activity_settings_block);
            initCommonView();
            initListView();
        }
    }
    
    // Methods
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = ((TextView) findViewById(R.id.txt_header_title));
        txt_title.setText(getString(R.string.setting_block_title));
    }

    private void initListView() {
        lst_friends = (ListView) findViewById(R.id.lst_friends);
        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.cell_unblock_header, null);
        view.findViewById(R.id.btn_unblock_all).setOnClickListener(mClickListener);
        // The header is added before setAdapter, which older ListView versions require; it takes
        // list position 0, ahead of the adapter's rows.
        lst_friends.addHeaderView(view);
        FriendDAO dao = sDb.getFriendDAO();
        mAdapter = new UnblockListAdapter(getBaseContext(), dao.getBlockListCursor());
        lst_friends.setAdapter(mAdapter);
        mAdapter.setListener(mUnblockListListener);
    }
    
    private void doUnblock(FriendData friend) {
        // Flags are cleared on the passed object first, so the same values feed both the database
        // update and the JSON sent to the server.
        friend.block_flag = 0;
        // Unblocking also clears favorite_flag. A local-only friend ("-1") is updated through
        // updateLocal; any other row is keyed by sindex.
        friend.favorite_flag = 0;
        FriendDAO dao = sDb.getFriendDAO();
        ContentValues values = new ContentValues();
        values.put("block_flag", friend.block_flag);
        values.put("favorite_flag", friend.favorite_flag);
        if ("-1".equals(friend.sindex)) {
            dao.updateLocal(friend, values);
        } else {
            dao.update(friend.sindex, values);
        }
        // The database update and refresh happen before the request is sent, not after its ack.
        mAdapter.refresh();
        JSONObject json = new JSONObject();
        try {
            json.put("name", friend.call_name);
            json.put("int_pn", friend.primary_pn.int_pn);
            json.put("pn", friend.primary_pn.pn);
            json.put("email", friend.primary_email.email);
            // The command is "block" even when unblocking; the block_flag of 0 carries the
            // unblock.
            json.put("cmd", "block");
            json.put("sindex", friend.sindex);
            json.put("cindex", friend.cindex);
            json.put("block_flag", friend.block_flag);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json);
        // The friend goes along as extra data so the ack handler can name it in the toast.
        requestUploadContactList(jsonArray, friend);
    }
    
    private void doUnblockAll() {
        String message = getString(R.string.setting_block_text_all);
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(message);
        dialog.setDefaultButtonText();
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 1:
                        requestBlockAnonyContacts();
                        break;
                }
            }
        });
        dialog.show();
    }
    
    private boolean requestUploadContactList(JSONArray json, Object extraData) {
        SP_UPLOAD_CONTACT_LIST_REQ req = new SP_UPLOAD_CONTACT_LIST_REQ();
        req.pn_list = json;
        // The four-argument sendWithTarget attaches extraData, which responseUploadContactList
        // reads back through getExtraData.
        return sNetwork.sendWithTarget(req, this.getClass(), SP_UPLOAD_CONTACT_LIST_ACK.class, extraData);
    }
    
    private void responseUploadContactList(SP_UPLOAD_CONTACT_LIST_ACK res) {
        if(res.isSuccess() == true) {
            mAdapter.refresh();
            sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);
            // A null extra skips only the toast; the refresh and broadcast have already run.
            FriendData friend = (FriendData) res.getExtraData();
            if(friend != null) {
                ToastUtils.showToast(getString(R.string.setting_block_toast_one, friend.call_name));
            }
        }
    }

    private boolean requestBlockAnonyContacts() {
        SC_BLOCK_ANONY_CONTACTS_REQ req = new SC_BLOCK_ANONY_CONTACTS_REQ();
        req.cmd = "set";
        // cmd "set" with unblock_anony_contact 1 is the whole unblock-all request; no local rows
        // are changed here before the ack.
        req.unblock_anony_contact = 1;
        return sNetwork.sendWithTarget(req, this.getClass(), SC_BLOCK_ANONY_CONTACTS_ACK.class);
    }
    
    private void responseBlockAnonyContacts(SC_BLOCK_ANONY_CONTACTS_ACK res) {
        if(res.isSuccess() == true) {
            mAdapter.refresh();
            sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);
            ToastUtils.showToast(getString(R.string.setting_block_toast_all));
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // Passing null detaches the block-list cursor from the adapter before teardown; the
            // null check covers a restart where initListView never ran.
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        if(message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if(res instanceof SP_UPLOAD_CONTACT_LIST_ACK) {
                responseUploadContactList((SP_UPLOAD_CONTACT_LIST_ACK) res);
            }
            else if(res instanceof SC_BLOCK_ANONY_CONTACTS_ACK) {
                responseBlockAnonyContacts((SC_BLOCK_ANONY_CONTACTS_ACK) res);
            }
        }
    }

    // Listeners
    private UnblockListAdapter.OnUnblockListListener mUnblockListListener = new UnblockListAdapter.OnUnblockListListener() {
        @Override
        public void onUnblock(FriendData data) {
            // The final copy lets the dialog's anonymous listener capture the friend.
            final FriendData is_block_data = data;
            String message = getString(R.string.setting_block_text_one, data.call_name);
            CommonDialog dialog = new CommonDialog(SettingsBlockListActivity.this);
            dialog.setMessage(message);
            dialog.setDefaultButtonText();
            dialog.setOnDialogListener(new OnDialogListener() {
                @Override
                public void onClick(int which) {
                    // Only which == 1 unblocks; any other choice does nothing.
                    switch (which) {
                        case 1:
                            doUnblock(is_block_data);
                            break;
                    }
                }
            });
            dialog.show();
        }
    };

    // Click Listener
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_unblock_all:
                    doUnblockAll();
                    break;
                case R.id.btn_header_left:
                    onBackPressed();
                    break;
            }
        }
    };
}
