/*
 * Lists friends from a database cursor for multi-selection. Each row is read from the cursor into
 * a FriendModel, decrypted through FriendDAO and converted to FriendData. getView then shows the
 * name and ticks rows found in an in-memory selected list. refresh and getFilterCursor share the
 * search text, so a filter stored by getFilterCursor is reused the next time refresh reloads the
 * cursor. setSelect toggles one friend, while setSelectAll and setUnselectAll rebuild or empty the
 * list and redraw once.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.ui.data.FriendData;

import java.util.ArrayList;
import java.util.List;

public class CommonSelectListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    /**
     * Friends currently ticked; List.contains and remove use FriendData.equals, so membership
     * depends on how that class defines equality.
     */
    private List<FriendData> mSelectedList;
    private String mSearchText;
    
    public CommonSelectListAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        
        mInflater = LayoutInflater.from(context);
        
        mSelectedList = new ArrayList<FriendData>();
    }
    
    /**
     * Rows are inflated and filled here directly, not through newView and bindView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_common_select_item, null);
        }
        
        TextView txt_name = (TextView) ListViewUtils.getView(convertView, R.id.txt_name);
        ImageView img_check = (ImageView)ListViewUtils.getView(convertView, R.id.img_check);
        View v_div = ListViewUtils.getView(convertView, R.id.v_div);
        
        // Each call builds a fresh FriendData from the cursor row, so the selection check cannot
        // rely on object identity.
        FriendData friend = getItem(position);
        
        if(friend != null) {
            if(position == 0) {
                v_div.setVisibility(View.INVISIBLE);
            } else {
                v_div.setVisibility(View.VISIBLE);
            }
            
            txt_name.setText(friend.call_name);
            
            if(mSelectedList.contains(friend)) {
                img_check.setSelected(true);
            } else {
                img_check.setSelected(false);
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
    public FriendData getItem(int position) {
        // The parent moves the cursor to this position and returns it; the row is then converted
        // by the cursor overload.
        Cursor cursor = (Cursor)super.getItem(position);
        
        return getItem(cursor);
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /**
     * Reads the cursor's current row, so callers must position it first; decryption runs on every
     * call, before the model is turned into data.
     */
    public FriendData getItem(Cursor cursor) {
        FriendModel model = new FriendModel();
        model.setCursor(cursor);
        
        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        dao.doDecrypt(model);
        
        return model.toData();
    }
    
    public void refresh() {
        // An unset search text is treated as empty so the DAO query always gets a string.
        if(mSearchText == null) {
            mSearchText = "";
        }
        
        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        
        // swapCursor returns the previous cursor without closing it, so it is closed here once the
        // new one is in place.
        Cursor oldCursor = this.swapCursor(dao.getListCursor(mSearchText));
        
        if(oldCursor != null) {
            oldCursor.close();
        }
        
        this.notifyDataSetChanged();
    }
    
    
    /**
     * Only stores the text and returns a new cursor; the caller decides whether to swap it in.
     */
    public Cursor getFilterCursor(String searchText) {
        mSearchText = searchText;
        
        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        
        return dao.getListCursor(searchText);
    }
    
    /**
     * Toggles membership: calling it twice with an equal friend leaves that friend unselected.
     * isNotify lets batch callers hold back the redraw until the end.
     */
    public void setSelect(FriendData friend, boolean isNotify) {        
        if(mSelectedList.contains(friend)) {
            mSelectedList.remove(friend);
        } else {
            mSelectedList.add(friend);
        }
        
        if(isNotify) {
            this.notifyDataSetChanged();
        }
    }
    
    public void setSelectAll() {
        // Clearing first means the toggle in setSelect adds each friend when it is first seen.
        mSelectedList.clear();
        
        // super.getCount reflects the current cursor, so only friends matching the present search
        // are selected.
        int count = super.getCount();
        
        for(int i = 0; i < count; i++) {
            Cursor cursor = (Cursor)super.getItem(i);
            FriendData friend = getItem(cursor);
            
            if(friend != null) {
                setSelect(friend, false);
            }
        }
        
        this.notifyDataSetChanged();
    }
    
    public void setUnselectAll() {
        mSelectedList.clear();
        this.notifyDataSetChanged();
    }
    
    public int getSelectedCount() {
        return mSelectedList.size();
    }
    
    /**
     * Returns the live list itself, so changes the caller makes also change which rows show a
     * tick.
     */
    public List<FriendData> getSelectedList() {
        return mSelectedList;
    }
}
