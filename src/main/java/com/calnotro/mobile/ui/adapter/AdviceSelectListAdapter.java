/*
 * Renders a single-choice list of advice profile categories, each row showing an icon, a name and
 * a check mark. The selection is one code string stored through setSelect, which redraws every
 * visible row. getView compares that code, ignoring case, with each item's code. The matching row
 * paints its text and icon in the category color from ResourceTypeHelper; every other row falls
 * back to black text and an icon with no color filter.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.List;

public class AdviceSelectListAdapter extends ArrayAdapter<AdviceProfileItemData> {
    private LayoutInflater mInflater;
    /**
     * Code of the selected item, or null when nothing is chosen; a null or empty value matches no
     * row.
     */
    private String         mSelectedItem;
    private ResourceTypeHelper mHelper;
    
    public AdviceSelectListAdapter(Context context, List<AdviceProfileItemData> objects) {
        super(context, 0, objects);
        
        mInflater = LayoutInflater.from(context);
        mHelper = ResourceTypeHelper.getInstance();
        
        mSelectedItem = null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view state set below is assigned in both branches to
        // overwrite whatever a previous item left behind.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_advice_select_item, null);
        }
        
        ImageView img_icon = (ImageView)ListViewUtils.getView(convertView, R.id.img_icon);
        TextView  txt_name = (TextView) ListViewUtils.getView(convertView, R.id.txt_name);
        ImageView img_check = (ImageView)ListViewUtils.getView(convertView, R.id.img_check);
        View v_div = ListViewUtils.getView(convertView, R.id.v_div);
        
        AdviceProfileItemData data = getItem(position);
        
        if(data != null) {
            // Only the first row hides its divider, so the list starts without a leading line.
            if(position == 0) {
                v_div.setVisibility(View.INVISIBLE);
            } else {
                v_div.setVisibility(View.VISIBLE);
            }
            
            boolean isSelected = false;
        
            if(!TextUtils.isEmpty(mSelectedItem) && mSelectedItem.equalsIgnoreCase(data.code)) {
                isSelected = true;
            }
            
            // Icon and color are looked up for every row, but the color is applied only when the
            // row is selected.
            int iconId = mHelper.getCategoryIcon(data.code);
            int color  = mHelper.getCategoryColor(data.code);
            
            img_icon.setImageResource(iconId);
            
            if(isSelected) {
                txt_name.setTextColor(color);
                img_icon.setColorFilter(color);
            } else {
                txt_name.setTextColor(Color.BLACK);
                img_icon.clearColorFilter();
            }
            
            txt_name.setText(data.text);
            img_check.setSelected(isSelected);
        }
        
        return convertView;
    }
    
    /**
     * Passing null or an empty string clears the selection; either way all visible rows are
     * redrawn.
     */
    public void setSelect(String value) {
        mSelectedItem = value;
        
        notifyDataSetChanged();
    }
    
    /**
     * Returns the stored code string rather than a row index.
     */
    public String getSelectIndex() {
        return mSelectedItem;
    }
}
