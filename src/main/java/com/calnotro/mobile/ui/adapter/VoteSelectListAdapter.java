/*
 * Shows a friend picker in which an in-memory header list comes before the rows of a friend
 * cursor. With no search text, that list holds a "new friend" header with recent friends, then a
 * "friend" header. getCount adds the header-list size to the cursor count. getItem uses
 * isHeaderItem and getRealItemPosition to split positions: those below the header-list size come
 * from mHeaderList, and later ones are offset into the cursor and turned into decrypted
 * FriendData. getView inflates and binds rows itself. refresh and swapCursor rebuild the header
 * list for the current search text. setSelect keeps at most one friend selected.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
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
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.data.HeaderListItemData;

import java.util.ArrayList;
import java.util.List;

public class VoteSelectListAdapter extends CursorAdapter {
	private enum RowType {
		HEADER, ITEM
	}
	
	private Resources mResources;
	private LayoutInflater mInflater;
    /**
     * Null until refresh or getFilterCursor sets it; null or empty means getHeaderList builds the
     * recent-friends block.
     */
    private String mSearchText;
    
    /**
     * Prefix rows, which can hold both header entries and FriendData rows; its size is the offset
     * applied to every cursor position.
     */
    private List<HeaderListItemData> mHeaderList;

    private FriendDAO mFriendDAO;
    
    /**
     * Never holds more than one friend, because setSelect clears it before any add.
     */
    private List<FriendData> mSelectedList;
	
	public VoteSelectListAdapter(Context context, Cursor c) {
		// The third CursorAdapter argument turns on auto-requery.
		super(context, c, true);
		
		mResources = context.getResources();
		mInflater = LayoutInflater.from(context);
		mSelectedList = new ArrayList<FriendData>();
		mFriendDAO = DatabaseManager.getInstance().getFriendDAO();
		// This must follow the mFriendDAO assignment because getHeaderList queries the DAO.
		// mSearchText is still null here, so the full recent block is built.
		mHeaderList = getHeaderList();
	}
	
	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		
		int viewType;
		if (object == null) {
			viewType = RowType.ITEM.ordinal();
		} else {
			HeaderListItemData data = (HeaderListItemData)object;
			viewType = data.isHeader ? RowType.HEADER.ordinal() : RowType.ITEM.ordinal();
		}
		
		return viewType;
	}
	
	@Override
	public int getCount() {
		// Example: 3 recent friends give a header list of 5 (new-friend header, 3 friends, friend
		// header); with 10 cursor rows the count is 15.
		return super.getCount() + mHeaderList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		
		if (convertView == null) {
			if (viewType == RowType.HEADER.ordinal()) {
				convertView = mInflater.inflate(R.layout.cell_friends_header, null);
			} else {
				convertView = mInflater.inflate(R.layout.cell_common_select_item, null);
			}
		}
		
		if (viewType == RowType.HEADER.ordinal()) {
			final FriendHeaderData friendsHeaderData = (FriendHeaderData)getItem(position);
			
			final TextView txtName = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			txtName.setText(friendsHeaderData.title);
		} else {
			final TextView txtName = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			final ImageView imgCheck = (ImageView)ListViewUtils.getView(convertView, R.id.img_check);
			
			final View vDiv = ListViewUtils.getView(convertView, R.id.v_div);
			
			// Both recent friends from mHeaderList and converted cursor rows are FriendData, so
			// this cast holds for either source.
			final FriendData friendData = (FriendData)getItem(position);
			
			if (friendData != null) {
				if (isFirstItem(position)) {
					vDiv.setVisibility(View.INVISIBLE);
				} else {
					vDiv.setVisibility(View.VISIBLE);
				}
				
				txtName.setText(friendData.call_name);
				
				// The check state is recomputed on every bind, so a recycled row does not keep a
				// previous row's selection.
				if (mSelectedList.contains(friendData)) {
					imgCheck.setSelected(true);
				} else {
					imgCheck.setSelected(false);
				}
			}
		}
		
		return convertView;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	/**
	 * Example: with 5 header-list entries, position 3 reads mHeaderList.get(3), and position 7
	 * reads cursor row 2.
	 */
	@Override
	public Object getItem(int position) {
		Object item = null;
		
		if (isHeaderItem(position)) {
			//header
			item = mHeaderList.get(position);
		} else {
			//item
			Cursor cursor = (Cursor) super.getItem(getRealItemPosition(position));
			item = getItem(cursor);
		}
		
		return item;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The header list is rebuilt only for a non-null cursor, using mSearchText as it is at
		// that moment. The old cursor is closed here, so the returned cursor must not be read by
		// the caller.
		Cursor oldCursor = super.swapCursor(newCursor);
		
		if (newCursor != null) {
			mHeaderList = getHeaderList();
		}
		
		if (oldCursor != null) {
			oldCursor.close();
		}
		
		return oldCursor;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Subtracting the header-list size maps an adapter position to a cursor row, e.g. 7 minus 5
	 * gives row 2.
	 */
	protected int getRealItemPosition(int position) {
        return position - mHeaderList.size();
    }
	
	/**
	 * True for every position inside mHeaderList, including the recent-friend rows it holds, not
	 * just header entries.
	 */
	private boolean isHeaderItem(int position) {
        return mHeaderList.size() > position;
    }
	
	/**
	 * Inside the header list, the result is true when the previous entry is a header, so position
	 * 0 gives false. In the cursor part, it is true only for cursor row 0, which follows the
	 * trailing "friend" header.
	 */
	private boolean isFirstItem(int position) {
		boolean isFirstItem = false;
		
		if (isHeaderItem(position)) {
			//header
			int decrementPosition = position - 1;
			
			if (decrementPosition >= 0) {
				Object object = mHeaderList.get(decrementPosition);
				if (object != null) {
					HeaderListItemData data = (HeaderListItemData)object;
					isFirstItem = data.isHeader;
				}
			}
		} else {
			//item
			if (getRealItemPosition(position) == 0) {
				isFirstItem = true;
			}
		}
		
		return isFirstItem;
	}
	
	/**
	 * Each call builds a new FriendModel from the cursor's current row, decrypts it through the
	 * DAO, and returns a new FriendData.
	 */
	public FriendData getItem(Cursor cursor) {
		FriendModel model = new FriendModel();
		model.setCursor(cursor);
		
		FriendDAO friendDAO = DatabaseManager.getInstance().getFriendDAO();
		friendDAO.doDecrypt(model);
		
		return model.toData();
	}
	
	/**
	 * A null search text is replaced by the empty string before the requery. The new cursor is
	 * then swapped in, which rebuilds the header list.
	 */
	public void refresh() {
		if (mSearchText == null) {
			mSearchText = "";
		}
		
		Cursor cursor = mFriendDAO.getListCursor(mSearchText);
		swapCursor(cursor);
		notifyDataSetChanged();
	}
	
	/**
	 * This stores the text and returns a new cursor without swapping it in; the header list
	 * follows the new text only once that cursor reaches swapCursor.
	 */
	public Cursor getFilterCursor(String searchText) {
        mSearchText = searchText;
        
        return mFriendDAO.getListCursor(searchText);
	}
	
    /**
     * This works as a single-choice toggle: passing the selected friend clears the selection, and
     * passing any other friend replaces it. With update false the caller must refresh the list
     * itself.
     */
    public void setSelect(FriendData friendData, boolean update) {
		if (mSelectedList.contains(friendData)) {
			mSelectedList.clear();
		} else {
			mSelectedList.clear();
			mSelectedList.add(friendData);
		}

		if (update) {
			notifyDataSetChanged();
		}

	}
    
	public int getSelectedCount() {
		return mSelectedList.size();
	}
    
    /**
     * The list returned is the adapter's own list, so later setSelect calls change what the caller
     * holds.
     */
    public List<FriendData> getSelectedList() {
		return mSelectedList;
	}
    
    /**
     * With search text the list is empty, so only cursor rows show. Without it, the "new friend"
     * header appears only when recent friends exist, while the "friend" header is always added.
     * With no recent friends the list is just that one header, size 1.
     */
    private synchronized List<HeaderListItemData> getHeaderList() {
    	List<HeaderListItemData> list = new ArrayList<HeaderListItemData>();  
    	
        if (TextUtils.isEmpty(mSearchText)) {
        	List<FriendData> allList = mFriendDAO.getRecentlyList();
            if (allList.size() > 0) {
            	FriendHeaderData objectType = new FriendHeaderData();
                objectType.title = mResources.getString(R.string.vote_play_header_new_friend);
                list.add(objectType);
            }
            
            list.addAll(allList);
            
            FriendHeaderData objectType = new FriendHeaderData();
        	objectType.title = mResources.getString(R.string.vote_play_header_friend);
        	list.add(objectType);
        }
        
        return list;
    }
}
