/*
 * Shows a single-choice list of profile options. Each row shows the option text, and the row whose
 * code matches the stored selection is marked with a selected label and check. setSelect stores
 * the chosen code and redraws the list, and getSelectIndex returns that code string rather than a
 * position.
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
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.List;

public class AdviceProfileSelectListAdapter extends ArrayAdapter<AdviceProfileItemData>
{
	private LayoutInflater mInflater;
	private ResourceTypeHelper mHelper;

	/**
	 * Code of the chosen option; null means nothing is selected.
	 */
	private String mSelectedItem;

	public AdviceProfileSelectListAdapter(Context context, List<AdviceProfileItemData> objects)
	{
		super(context, 0, objects);

		mInflater = LayoutInflater.from(context);
		mHelper = ResourceTypeHelper.getInstance();

		mSelectedItem = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.cell_advice_profile_select_item, null);
		}

		TextView txt_name = (TextView) ListViewUtils.getView(convertView, R.id.txt_name);
		ImageView img_check = (ImageView) ListViewUtils.getView(convertView, R.id.img_check);
		View v_div = ListViewUtils.getView(convertView, R.id.v_div);

		AdviceProfileItemData data = getItem(position);
		if(data != null)
		{
			// The first row hides its divider, so dividers appear only between rows.
			if(position == 0)
			{
				v_div.setVisibility(View.INVISIBLE);
			}
			else
			{
				v_div.setVisibility(View.VISIBLE);
			}

			boolean isSelect = false;
			// An empty or null selection marks no row. The match ignores case, so "Male" selects a
			// row with code "male".
			if(!TextUtils.isEmpty(mSelectedItem) && mSelectedItem.equalsIgnoreCase(data.code))
			{
				isSelect = true;
			}

			txt_name.setText(data.text);
			txt_name.setSelected(isSelect);
			img_check.setSelected(isSelect);
		}

		return convertView;
	}

	public	void	setSelect(String value)
	{
		mSelectedItem = value;
		// Rebinds the visible rows so that the check moves to the new selection.
		notifyDataSetChanged();
	}

	public	String getSelectIndex()
	{
		return mSelectedItem;
	}
}
