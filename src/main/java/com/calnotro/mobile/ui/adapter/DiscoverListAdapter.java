/*
 * Lists discover entries from a database cursor, each carrying a JSON array of timestamps under
 * anony_contact. For each row, getView turns that array into TimeoutData objects, sorts them
 * ascending and keeps those TimeUtils does not report as timed out. It then writes the trimmed
 * array and its count back through DiscoverDAO. A row left with no times is hidden and deleted,
 * after which the cursor is reloaded and the listener notified. Any other row shows the remaining
 * time of its earliest live entry and an invite button that reports back through
 * OnDiscoverListListener.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.DiscoverDAO;
import com.calnotro.mobile.db.model.DiscoverModel;
import com.calnotro.mobile.ui.data.DiscoverData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class DiscoverListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private DiscoverDAO    mDiscoverDAO;
    /**
     * Receives invite taps and data-change notices; when it is null, both are skipped.
     */
    private OnDiscoverListListener mListener;
    
    /**
     * One shared click handler serves every recycled row, because the row's DiscoverData travels
     * in the button's tag.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscoverData data = (DiscoverData)v.getTag();
            
            if(data != null) {
                if(mListener != null) {
                    mListener.onInvite(data);
                }
            }
        }
    };
    
    public DiscoverListAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        
        mInflater = LayoutInflater.from(context);
        mDiscoverDAO = DatabaseManager.getInstance().getDiscoverDAO();
    }
    
    public void setListener(OnDiscoverListListener listener) {
        mListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_discover_item, null);
        }
        
        TextView txt_message = (TextView) ListViewUtils.getView(convertView, R.id.txt_message);
        Button btn_invite = (Button)ListViewUtils.getView(convertView, R.id.btn_invite);
        TextView txt_timer = (TextView) ListViewUtils.getView(convertView, R.id.txt_timer);
        ImageView img_timer = (ImageView)ListViewUtils.getView(convertView, R.id.img_timer);
        
        DiscoverData friend = (DiscoverData)getItem(position);
        
        if(friend != null) {
            List<TimeoutData> allTimeList = new ArrayList<TimeoutData>();
            List<TimeoutData> activeTimeList = new ArrayList<TimeoutData>();
            // A missing array leaves allTimeList empty, which sends the row to the delete branch
            // below.
            JSONArray jsonArray = friend.anony_contact.full_list;
            
            if(jsonArray != null) {
                ReflectionUtils.jsonArrayToList(jsonArray, allTimeList, TimeoutData.class);

                // Ascending order puts the earliest time first, and that entry drives the timer
                // text.
                Collections.sort(allTimeList, new TimeAscCompare());
            }

            // Rebuilt from the kept entries only, in sorted order.
            JSONArray            newJsonArray = new JSONArray();

            for(int i = 0; i < allTimeList.size(); i++) {
                TimeoutData data = allTimeList.get(i);
                
                long    time  = data.time;
                
                // Of three entries where one is timed out, the other two are kept, contact_count
                // becomes 2 and the timer counts toward the earlier of them.
                if(!TimeUtils.isTimeout(time)) {
                    activeTimeList.add(data);
                    newJsonArray.put(ReflectionUtils.objectToJson(data));
                }
            }

            // With no live times left, the row is hidden and its record is deleted by sindex. The
            // cursor is reloaded and the listener told after the list's layout pass, so binding a
            // row does not change the adapter's data under it.
            if(activeTimeList.size() == 0) {
                convertView.setVisibility(View.GONE);
                
                mDiscoverDAO.delete(friend.sindex);
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                        
                        if(mListener != null) {
                            mListener.onChangeData();
                        }
                    }
                });
            } else {
                //*********************************//
                //* Update now contact data
                //*********************************//
                friend.anony_contact.contact_count = newJsonArray.length();
                // This write runs on every bind, so drawing a row also stores its trimmed list.
                friend.anony_contact.full_list = newJsonArray;
                
                DiscoverModel model = new DiscoverModel(friend);
                mDiscoverDAO.updateTime(model);
                
                // Invite is enabled only when lastTime is strictly greater than disableTime.
                btn_invite.setEnabled(friend.lastTime > friend.disableTime);
                
                TimeoutData data = activeTimeList.get(0);
                
                String timeString = TimeUtils.getRemainingTime(data.time);
                
                // An empty remaining-time string is shown as zero.
                if(TextUtils.isEmpty(timeString)) {
                    timeString = "00:00:00";
                }
                
                txt_timer.setText(timeString);
                
                // The timer image's background must be an AnimationDrawable, otherwise this cast
                // throws.
                AnimationDrawable timerAnimation = (AnimationDrawable) img_timer.getBackground();
                timerAnimation.start();
                
                // Made visible again because a recycled view may have been hidden by the empty
                // branch.
                convertView.setVisibility(View.VISIBLE);
                // The friend's call_name is placed into an HTML-formatted string resource and
                // rendered as styled text.
                String messageFormat = mContext.getString(R.string.chat_discover_text, friend.call_name);
                Spanned message = Html.fromHtml(messageFormat);

                txt_message.setText(message);

                btn_invite.setTag(friend);
                btn_invite.setOnClickListener(mClickListener);
            }
        }
        
        return convertView;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
    }
    
    @Override
    public Object getItem(int position) {
        // The parent positions the cursor, and the row built from it is returned as a plain
        // Object.
        Cursor cursor = (Cursor)super.getItem(position);
        
        return (Object)getItem(cursor);
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /**
     * Reads the cursor's current row, so it must already be positioned.
     */
    public DiscoverData getItem(Cursor cursor) {
        DiscoverModel model = new DiscoverModel();
        model.setCursor(cursor);
        
        return (DiscoverData)model.toData();
    }
    
    public void refresh() {
        DiscoverDAO dao = DatabaseManager.getInstance().getDiscoverDAO();
        
        // The old cursor is closed here because swapCursor hands it back without closing it.
        Cursor oldCursor = this.swapCursor(dao.getListCursor());
        
        if(oldCursor != null) {
            oldCursor.close();
        }
        
        this.notifyDataSetChanged();
    }
    
    public static class TimeoutData {
        public long time;
    }
    
    /**
     * Orders the latest time first; the adapter itself sorts with TimeAscCompare.
     */
    public static class TimeDescCompare implements Comparator<TimeoutData> {

        @Override
        public int compare(TimeoutData arg0, TimeoutData arg1) {
            return arg0.time > arg1.time ? -1 : arg0.time < arg1.time ? 1 : 0;
        }
        
    }
    
    public static class TimeAscCompare implements Comparator<TimeoutData> {

        @Override
        public int compare(TimeoutData arg0, TimeoutData arg1) {
            // Compares with less-than and greater-than instead of subtracting, so a large gap
            // between two long values cannot produce a wrong sign.
            return arg0.time < arg1.time ? -1 : arg0.time > arg1.time ? 1 : 0;
        }
        
    }
    
    /**
     * onInvite fires from the invite button; onChangeData fires after an expired row has been
     * deleted and the cursor reloaded.
     */
    public interface OnDiscoverListListener {
        void onInvite(DiscoverData data);
        void onChangeData();
    }
}
