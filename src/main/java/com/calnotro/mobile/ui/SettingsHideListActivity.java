/*
 * Lists the friends marked hidden in the local database and lets the user unhide one friend or all
 * of them. initListView binds UnhideListAdapter to the DAO's hidden-friend cursor and adds a
 * header row with an "unhide all" button. Both actions ask for confirmation in a CommonDialog,
 * then change hide_flag through FriendDAO and refresh the adapter. updateHeaderView runs after
 * each change so the header disappears when the list is empty. A CONTACTS_LIST_REFRESH message
 * then tells ContactsView to redraw.
 */
package com.calnotro.mobile.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.adapter.UnhideListAdapter;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.view.ContactsView;

public class SettingsHideListActivity extends BaseActivity {

    /** **************************************************************************************
     * 컨트롤 멤버변수. *
     *************************************************************************************** */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_header_left:
                    onBackPressed();
                    break;
                case R.id.btn_unblock_all:
                    String message = SettingsHideListActivity.this.getString(R.string.setting_hide_text_all);

                    CommonDialog dialog = new CommonDialog(SettingsHideListActivity.this);
                    dialog.setMessage(message);
                    dialog.setDefaultButtonText();
                    dialog.setOnDialogListener(new OnDialogListener() {
                        @Override
                        public void onClick(int index) {
                            // Only dialog button index 1 confirms. Any other index closes the
                            // dialog with no change.
                            switch (index) {
                                case 1:
                                    doUnhideAll();
                                    break;
                            }
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    };

    private UnhideListAdapter.OnUnhideListListener mUnhideListListener = new UnhideListAdapter.OnUnhideListListener() {
        @Override
        public void onUnhide(final FriendData data) {
            String message = SettingsHideListActivity.this.getString(R.string.setting_hide_text_one);

            CommonDialog dialog = new CommonDialog(SettingsHideListActivity.this);
            dialog.setMessage(message);
            dialog.setDefaultButtonText();
            dialog.setOnDialogListener(new OnDialogListener() {
                @Override
                public void onClick(int index) {
                    switch (index) {
                        case 1:
                            doUnhide(data);
                            break;
                    }
                }
            });
            dialog.show();
        }
    };

    /** **************************************************************************************
     * 멤버변수. *
     *************************************************************************************** */
    /* Ui Object */
    private UnhideListAdapter mAdapter;

    /* Ui Management */
    private View mHeaderView;

    /** **************************************************************************************
     * 상속관련 메소드. *
     *************************************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mIsRestart) {
            // 기본 틀 생성.
            setContentView(R.layout.activity_settings_hide);

            // 공통 화면 초기화
            initCommonView();

            // ListView 초기화
            initListView();

            // Header 갱신
            updateHeaderView();
        }
    }

    /** **************************************************************************************
     * Ui 초기화 메소드. *
     *************************************************************************************** */
    /* View */
    ListView lst_friends;
    View v_div;

    private void initCommonView() {
        // Header
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.setting_hide_title));
    }

    private void initListView() {
        lst_friends = (ListView) findViewById(R.id.lst_friends);

        View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.cell_unblock_header, null);
        mHeaderView = headerView.findViewById(R.id.rl_header_container);
        TextView txt_name = (TextView) headerView.findViewById(R.id.txt_name);
        txt_name.setText(getString(R.string.setting_hide_all));
        Button btn_all = (Button) headerView.findViewById(R.id.btn_unblock_all);
        btn_all.setText(getString(R.string.setting_hide_button_unhide));
        btn_all.setOnClickListener(mClickListener);
        // The header is added before setAdapter, so it appears above the rows.
        lst_friends.addHeaderView(headerView);

        FriendDAO dao = sDb.getFriendDAO();
        // The cursor is read once here. After each change, refresh() on the adapter is what picks
        // up the updated rows.
        mAdapter = new UnhideListAdapter(getBaseContext(), dao.getHideListCursor());
        lst_friends.setAdapter(mAdapter);
        mAdapter.setListener(mUnhideListListener);

        v_div = findViewById(R.id.v_div);
    }

    /* Adapter */
    private void updateHeaderView() {
        // Hides the header container and the divider when no friends are hidden, so "unhide all"
        // is offered only when it can do something.
        if(mAdapter.getCount()>0) {
            mHeaderView.setVisibility(View.VISIBLE);
            v_div.setVisibility(View.VISIBLE);
        } else {
            mHeaderView.setVisibility(View.GONE);
            v_div.setVisibility(View.GONE);
        }
    }

    private void doUnhide(FriendData friend) {
        FriendDAO dao = sDb.getFriendDAO();

        // An sindex of "-1" marks a friend with no server index, so the row is updated locally
        // through updateLocal. Otherwise hide_flag is cleared by sindex.
        if("-1".equals(friend.sindex)) {
            ContentValues values = new ContentValues();
            values.put("hide_flag", 0);

            dao.updateLocal(friend, values);
        } else {
            dao.updateStatus(friend.sindex, "hide_flag", 0);
        }

        // Refresh comes before updateHeaderView so the header reads the new row count. For
        // example, unhiding the last friend gives a count of 0 and hides the header.
        mAdapter.refresh();

        updateHeaderView();

        // Friend Ui Refresh
        sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);

        // Toast
        ToastUtils.showToast(getString(R.string.setting_hide_toast_one));
    }

    private void doUnhideAll() {
        FriendDAO dao = sDb.getFriendDAO();
        dao.updateUnhideAll();

        // Refreshing after updateUnhideAll empties the list, so the header and the divider are
        // hidden.
        mAdapter.refresh();

        updateHeaderView();

        // Friend Ui Refresh
        sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);

        // Toast
        ToastUtils.showToast(getString(R.string.setting_hide_toast_all));
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // Detaches the adapter from its cursor before the activity is destroyed.
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /** **************************************************************************************
     * Message Receiver. *
     *************************************************************************************** */
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        // Network responses are cast to BaseTcpResponse, but this screen takes no action on any of
        // them.
        if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse data = (BaseTcpResponse) message.data;
        }
    }
}
