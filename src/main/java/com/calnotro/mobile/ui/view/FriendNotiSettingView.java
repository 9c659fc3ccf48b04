/*
 * A pair of toggle rows for an anonymous post: one allowing chat and one notifying friends. After
 * inflation each row listens for clicks; a click flips that row's selected state. The new state is
 * reported to the listener as (0 for chat or 1 for notification, new state), and a toast matching
 * it is shown. The chat row starts selected, and the host can hide the notification row.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.ui.dialog.interfaces.ITwoRunnable;

public class FriendNotiSettingView extends LinearLayout implements View.OnClickListener {

    protected final String TAG = getClass().getSimpleName();

    private ViewGroup ll_anonymous_chat_btn;
    private ViewGroup ll_anonymous_noti_to_friend;
    private ITwoRunnable<Integer, Boolean> mListener;

    public FriendNotiSettingView(Context context) {
        super(context);
    }

    public FriendNotiSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendNotiSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs both rows in the inflated layout, so it runs from onFinishInflate; before that the row
     * fields are null and the setters below would fail.
     */
    private void __initUI() {
        ll_anonymous_chat_btn = (ViewGroup) findViewById(R.id.ll_anonymous_chat_btn);
        ll_anonymous_chat_btn.setOnClickListener(this);
        ll_anonymous_chat_btn.setSelected(true);

        ll_anonymous_noti_to_friend = (ViewGroup) findViewById(R.id.ll_anonymous_noti_to_friend);
        ll_anonymous_noti_to_friend.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        __initUI();
    }

    @Override
    public void onClick(View v) {
        if (ll_anonymous_chat_btn == v) {
            // The if/else flips the stored state: a selected row becomes unselected and the
            // reverse. The listener is called directly, so setListener must come before the first
            // click.
            boolean isSelected = ll_anonymous_chat_btn.isSelected();
            if (!isSelected) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            ll_anonymous_chat_btn.setSelected(isSelected);
            mListener.run(0, isSelected);

            if (isSelected) {
                ToastUtils
                        .showToast(getContext().getString(R.string.board_write_chat_accept_toast2));
            } else {
                ToastUtils
                        .showToast(getContext().getString(R.string.board_write_chat_accept_toast1));
            }
        } else if (ll_anonymous_noti_to_friend == v) {
            boolean isSelected = ll_anonymous_noti_to_friend.isSelected();
            if (!isSelected) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            ll_anonymous_noti_to_friend.setSelected(isSelected);
            mListener.run(1, isSelected);

            if (isSelected) {
                ToastUtils.showToast(getContext().getString(R.string.board_write_alarm_toast1));
            } else {
                ToastUtils.showToast(getContext().getString(R.string.board_write_alarm_toast2));
            }
        }
    }

    /**
     * Left empty without calling super, so selecting this layout itself changes neither it nor its
     * rows; rows change only through clicks and setCheckForAnonymousChat.
     */
    @Override
    public void setSelected(boolean isSelected) {
    }

    /**
     * Sets the chat row's state without calling the listener or showing a toast.
     */
    public void setCheckForAnonymousChat(boolean checked) {
        ll_anonymous_chat_btn.setSelected(checked);
    }

    /**
     * INVISIBLE keeps the row's space in the layout while hidden, unlike GONE.
     */
    public void setVisibleAnonymousNotiTofriend(boolean visible) {
        if (visible) {
            ll_anonymous_noti_to_friend.setVisibility(View.VISIBLE);
        } else {
            ll_anonymous_noti_to_friend.setVisibility(View.INVISIBLE);
        }
    }

    public void setListener(ITwoRunnable<Integer, Boolean> listener) {
        mListener = listener;
    }
}
