/*
 * Shows friend search results straight from a cursor, reusing the friends list cell with the new
 * badge always hidden. getItem turns the row at a position into decrypted FriendData, and getView
 * builds and fills the cell itself. getFilterCursor remembers the search text and returns a
 * matching cursor without installing it. refresh later requeries with the remembered text and
 * swaps the result in, closing the old cursor.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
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

public class FriendSearchListAdapter extends CursorAdapter {
	private Resources mResource;

	private LayoutInflater mInflater;

	private String mSearchText;

	public FriendSearchListAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);

		mResource = context.getResources();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No parent is given, so the root layout parameters from the cell's XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.cell_friends_item, null);
		}

		TextView txt_name = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
		ImageView img_new = (ImageView)ListViewUtils.getView(convertView, R.id.img_new);

		View v_div = ListViewUtils.getView(convertView, R.id.v_div);
		// Only position 0 hides its divider, since search results have no header rows.
		if (isFirstItem(position)) {
			v_div.setVisibility(View.INVISIBLE);
		} else {
			v_div.setVisibility(View.VISIBLE);
		}

		FriendData friend = (FriendData)getItem(position);
		if (friend != null) {
			txt_name.setText(friend.call_name.replace(" ", "\u00A0"));
			img_new.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		Cursor cursor = (Cursor)super.getItem(position);
		return getItem(cursor);
	}

	private boolean isFirstItem(int position) {
		return position == 0;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Closes the replaced cursor itself, so the one returned is already closed.
		Cursor oldCursor = super.swapCursor(newCursor);

		if(oldCursor != null) {
			oldCursor.close();
		}

		return oldCursor;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();	// CursorAdapter
	}

	/**
	 * Decrypts each row's model through the friend DAO before converting it, so every getView
	 * costs one decrypt.
	 */
	public FriendData getItem(Cursor cursor){
		FriendModel model = new FriendModel();
		model.setCursor(cursor);

		FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
		dao.doDecrypt(model);

		return model.toData();
	}

	public void refresh() {
		// Before any search text is set, refresh queries with an empty string.
		if (mSearchText == null) {
			mSearchText = "";
		}
		
		FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
		Cursor cursor = dao.getListCursor(mSearchText);
		swapCursor(cursor);

		notifyDataSetChanged();
	}

	public Cursor getFilterCursor(String text) {
		mSearchText = text;

		Cursor cursor;

		FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
		// The cursor is not swapped in here; the caller must install it, for example through
		// swapCursor.
		cursor = dao.getListCursor(text);

		return cursor;
	}
}
