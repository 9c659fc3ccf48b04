/*
 * Shows chat types as a single-choice list. setSelect stores the chosen key, and getView marks the
 * row whose key matches it, ignoring case, by putting both its name text and its check image into
 * the selected view state.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.data.ChatTypeData;

import java.util.List;

public class ChatTypeListAdapter extends ArrayAdapter<ChatTypeData> {
    private LayoutInflater mInflater;
    /**
     * Key of the chosen chat type; it starts null, which matches no row until setSelect is called.
     */
    private String         mSelectedItem;
    
    public ChatTypeListAdapter(Context context, List<ChatTypeData> objects) {
        super(context, 0, objects);
        
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_chat_type_item, null);
        }
        
        TextView  txt_name = (TextView) ListViewUtils.getView(convertView, R.id.txt_name);
        View v_div         = ListViewUtils.getView(convertView, R.id.v_div);
        ImageView img_check = (ImageView)ListViewUtils.getView(convertView, R.id.img_check);
        
        ChatTypeData data = getItem(position);
        
        if(data != null) {
            // Later rows show the divider again explicitly because a recycled view may still carry
            // the hidden state from row 0.
            if(position == 0) {
                v_div.setVisibility(View.INVISIBLE);
            } else {
                v_div.setVisibility(View.VISIBLE);
            }
            
            boolean isSelected = false;
        
            if(!TextUtils.isEmpty(mSelectedItem) && mSelectedItem.equalsIgnoreCase(data.key)) {
                isSelected = true;
            }
            
            txt_name.setText(data.type);
            // Selection is signalled through view state rather than a color, leaving the selected
            // look to the cell layout's resources.
            txt_name.setSelected(isSelected);
            
            img_check.setSelected(isSelected);
        }
        
        return convertView;
    }
    
    public void setSelect(String value) {
        mSelectedItem = value;
        
        notifyDataSetChanged();
    }
    
    /**
     * Returns the stored key string rather than a row index.
     */
    public String getSelectIndex() {
        return mSelectedItem;
    }
}
