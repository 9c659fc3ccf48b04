/*
 * Footer made of three tappable rows, discover, invite and chat, whose clicks are passed to an
 * optional listener. initComponents fills the discover row with a fixed icon and name, clears its
 * text and hides its extra widgets and the whole row. updateDiscover later asks DiscoverDAO for
 * the last active entry. It shows the row with that entry's name and time, or hides the row when
 * nothing is found. updateDiscover uses fields assigned in initComponents, so it must only be
 * called after inflation.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.dao.DiscoverDAO;
import com.calnotro.mobile.db.model.DiscoverModel;
import com.calnotro.mobile.ui.custom.CircleImageView;

public class RoomFooterView extends BaseView
{

    protected final String TAG = getClass().getSimpleName();
    private OnRoomFooterListener mListener;

    /**
     * Assigned in initComponents and rewritten by updateDiscover.
     */
    TextView txt_message;
    TextView txt_time;
    TextView txt_new;

    /**
     * Hidden at start; only updateDiscover makes it visible.
     */
    View rl_discover;

    public interface OnRoomFooterListener
    {
        void onDiscoverItemClick();

        void onInviteItemClick();

        void onChatItemClick();
    }

    public RoomFooterView(Context context)
    {
        super(context);
        initialize();
    }

    public RoomFooterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public RoomFooterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Exceptions are printed and swallowed, so a missing child stops the rest of setup and leaves
     * later fields null.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        try
        {
            initComponents();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {

    }

    /**
     * Only the discover row gets fixed content here; the invite and chat rows only get click
     * handlers.
     */
    private void initComponents()
    {
        // Image
        CircleImageView img_icon = (CircleImageView) findViewById(R.id.img_icon);
        img_icon.setImageResource(R.drawable.thum_list_discover);

        // Name
        TextView txt_name = (TextView) findViewById(R.id.txt_name);

        txt_name.setText(getContext().getString(R.string.chat_list_discover_name));

        // Message
        txt_message = (TextView) findViewById(R.id.txt_message);
        txt_message.setText("");

        // New
        txt_new = (TextView) findViewById(R.id.txt_new);
        // INVISIBLE rather than GONE keeps the badge's space, so showing it later does not shift
        // the row's layout.
        txt_new.setVisibility(View.INVISIBLE);

        // Time
        txt_time = (TextView) findViewById(R.id.txt_time);
        txt_time.setText("");
        // The color is parsed as ARGB, with a fully opaque alpha.
        txt_time.setTextColor(Color.parseColor("#FF697689"));

        // Group Count
        TextView txt_group_count = (TextView) findViewById(R.id.txt_group_count);
        txt_group_count.setVisibility(View.GONE);

        // Timer Text/Image
        TextView txt_timer = (TextView) findViewById(R.id.txt_timer);
        txt_timer.setVisibility(View.GONE);

        ImageView img_timer = (ImageView) findViewById(R.id.img_timer);
        img_timer.setVisibility(View.GONE);

        // Item Discover
        rl_discover = findViewById(R.id.rl_discover);
        rl_discover.setVisibility(View.GONE);
        rl_discover.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each of the three handlers checks for null, because the listener is optional and
                // may be set after inflation.
                if (mListener != null)
                {
                    mListener.onDiscoverItemClick();
                }
            }
        });

        // Item Invite
        View rl_invite = findViewById(R.id.rl_invite);
        rl_invite.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                {
                    mListener.onInviteItemClick();
                }
            }
        });

        // Item Chat
        View rl_chat = findViewById(R.id.rl_chat);
        rl_chat.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                {
                    mListener.onChatItemClick();
                }
            }
        });

    }

    public void setListener(OnRoomFooterListener l)
    {
        mListener = l;
    }

    /**
     * Reads the last active discover entry, using TimeUtils.getNow() as the argument. A null
     * result hides the row. Otherwise the row shows the entry's call_name inside the discover
     * text, its lastTime formatted by TimeUtils, and the new badge.
     */
    public void updateDiscover()
    {
        DiscoverDAO discoverDAO = sDb.getDiscoverDAO();

        long last = TimeUtils.getNow();

        DiscoverModel friend = discoverDAO.getLastActive(last);

        boolean isEnable = false;

        // isEnable simply records whether an entry was found.
        if (friend == null)
        {
            isEnable = false;
        } else
        {
            isEnable = true;
        }

        if (!isEnable)
        {
            rl_discover.setVisibility(View.GONE);
        } else
        {
            rl_discover.setVisibility(View.VISIBLE);

            // Message
            String message = getContext().getString(R.string.chat_list_discover_text, friend.call_name);
            txt_message.setText(message);

            // Time
            String time = TimeUtils.getAdviceTimeFormat(getContext(), friend.lastTime);
            txt_time.setText(time);

            // New
            txt_new.setVisibility(View.VISIBLE);
        }
    }

}
