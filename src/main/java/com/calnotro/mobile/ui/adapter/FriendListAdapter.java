/*
 * Lists friends in an indexed list view. A block of in-memory rows built from the friend DAO
 * (section headers plus new, favourite and someId friend entries) sits in front of the rows of a
 * database cursor. getCount, getItem and getView treat positions below the block's size as block
 * entries and map the rest onto cursor rows, so the block must be rebuilt whenever the cursor
 * changes, which swapCursor does. Every notifyDataSetChanged also starts a background task that
 * computes the fast-scroll sections from the DAO's index list and hands them to the list view when
 * done.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.task.BaseBackgroundTask;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.ui.custom.IndexableListView;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.data.HeaderListItemData;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends CursorAdapter implements SectionIndexer {
	protected final String TAG = getClass().getSimpleName();

	/**
	 * Refreshed when a section computation finishes, so the index bar picks up the new sections.
	 */
	private IndexableListView mListView;

	/**
	 * The most recently started section task; starting a new one cancels it.
	 */
	private SectionListTask mSectionListTask;

	private enum RowType {
		HEADER,
		ITEM
	}

	private LayoutInflater mInflater;
	private Resources mResource;

	private OnFriendAdapterListener mListener;

	/**
	 * Header rows and DAO-sourced friend rows shown before the cursor rows; its size is the offset
	 * between list positions and cursor positions.
	 */
	private List<HeaderListItemData> mHeaderList;
	/**
	 * Set only by SectionListTask.onPostExecute, so it stays null until the first computation
	 * completes.
	 */
	private String[] mSections;
	/**
	 * Maps a section index to a header whose index field holds the list position where that
	 * section starts.
	 */
	private SparseArray<FriendHeaderData> mSectionList;

	public FriendListAdapter(IndexableListView listview, Context context, Cursor cursor) {
		super(context, cursor, true);

		mListView = listview;

		mResource = context.getResources();
		
		mInflater = LayoutInflater.from(context);

		// super.getCount() inside getHeaderList already sees the cursor passed to super, so the
		// block is built against it.
		mHeaderList = getHeaderList();
		mSectionList = new SparseArray<FriendHeaderData>();
		
		// Starts the first section computation; no listener is set yet, so none is told of the
		// count.
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;

		Object object = getItem(position);
		// Only header entries of the block count as HEADER; cursor rows and a null item fall to
		// ITEM.
		if (object == null) {
			viewType = RowType.ITEM.ordinal();
		} else {
			HeaderListItemData item = (HeaderListItemData)object;

			if (item.isHeader) {
				viewType = RowType.HEADER.ordinal();
			} else {
				viewType = RowType.ITEM.ordinal();
			}
		}

		return viewType;
	}

	@Override
	public int getCount() {
		// For example, 4 block entries and 10 cursor rows give 14 list rows.
		int totalCount = super.getCount() + mHeaderList.size();
		return totalCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		// 화면이 없을 경우 레이아웃을 설정한다.
		if (convertView == null) {
			// Two view types are reported, so a recycled view already matches this row's type and
			// only a null convertView needs inflating.
			if (viewType == RowType.HEADER.ordinal()){
				convertView = mInflater.inflate(R.layout.cell_friends_header, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.cell_friends_item, parent, false);
			}
		}

		// 화면을 설정한다.
		if (viewType == RowType.HEADER.ordinal()) {
			FriendHeaderData header = (FriendHeaderData)getItem(position);

			TextView txt_name = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			txt_name.setText(header.title);
		} else {
			TextView txt_name = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			ImageView img_new = (ImageView)ListViewUtils.getView(convertView, R.id.img_new);

			View v_div = ListViewUtils.getView(convertView, R.id.v_div);
			// The divider is hidden on the first friend under a header, so no line sits directly
			// beneath the header row.
			if (isFirstItem(position)) {
				v_div.setVisibility(View.INVISIBLE);
			} else {
				v_div.setVisibility(View.VISIBLE);
			}

			FriendData friend = (FriendData)getItem(position);
			if (friend != null) {
				// Non-breaking spaces keep multi-word names from wrapping at a space.
				txt_name.setText(friend.call_name.replace(" ", "\u00A0"));

				// Friends updated within the last 24 hours are marked as new
				long time = TimeUtils.getUpdateTime(friend.update_time);
				if (time < Constants.FRIENDS_NEW_EXPIRE) {
					img_new.setVisibility(View.VISIBLE);
				} else {
					img_new.setVisibility(View.INVISIBLE);
				}
			}
		}

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		Object o;

		if (isHeaderItem(position)) {
			// 설정한 헤더 아이템 정보를 가져온다.
			o = mHeaderList.get(position);
		} else {
			// With 4 block entries, list position 6 reads cursor row 2.
			Cursor cursor = (Cursor)super.getItem(getRealItemPosition(position));
			o = getItem(cursor);
		}

		return o;
	}

	protected int getRealItemPosition(int position) {
		return position - mHeaderList.size();
	}

	private boolean isHeaderItem(int position) {
		// Block entries come first, so any position smaller than the block size belongs to the
		// block.
		return(mHeaderList.size() > position);
	}

	private boolean isFirstItem(int position) {
		// Inside the block, a friend is first when the entry before it is a header. In the cursor
		// part only row 0 is first, because the friends header is the block's last entry whenever
		// the cursor has rows.
		if (isHeaderItem(position)) {
			int prevPosition = position - 1;
			if (0 <= prevPosition) {
				HeaderListItemData data = mHeaderList.get(prevPosition);
				if (data != null) {
					return data.isHeader;
				}
			}
		} else {
			int realPosition = getRealItemPosition(position);
			if (realPosition == 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The block is rebuilt only after the swap so its count checks see the new cursor; on a
		// null cursor the previous block stays.
		Cursor oldCursor = super.swapCursor(newCursor);

		if (newCursor != null) {
			mHeaderList = getHeaderList();
		}

		if(oldCursor != null) {
			// The old cursor is closed here, so callers get back a cursor they must not read.
			oldCursor.close();
		}

		return oldCursor;
	}

	/**
	 * getView builds and binds rows itself without calling CursorAdapter's getView, so this method
	 * and newView are bypassed there.
	 */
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
		
		updateSectionList();
		
		if (mListener != null) {
			// The count excludes block entries: it is the cursor's row count alone.
			mListener.onDataChange(super.getCount());
		}
	}

	public FriendData getItem(Cursor cursor) {
		// A fresh model is decrypted through the DAO on every call. getView reaches this twice per
		// cursor row, once via getItemViewType and once via its own getItem.
		FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();

		FriendModel model = new FriendModel();
		model.setCursor(cursor);

		dao.doDecrypt(model);

		return model.toData();
	}

	public void refresh() {
		Cursor cursor = DatabaseManager.getInstance()
				.getFriendDAO().getListCursor(null);
		swapCursor(cursor);
		notifyDataSetChanged();
	}

	private synchronized List<HeaderListItemData> getHeaderList() {
		List<HeaderListItemData> resultList = new ArrayList<HeaderListItemData>();
		FriendDAO dao = DatabaseManager.getInstance()
				.getFriendDAO();

		List<FriendData> someIdList = new ArrayList<FriendData>();
		List<FriendData> newList = new ArrayList<FriendData>();
		List<FriendData> favoriteList = new ArrayList<FriendData>();

		someIdList = dao.getSomeIdList();

		// With an empty cursor and no someId entries, the block stays empty, so the list shows no
		// rows at all.
		if (super.getCount() != 0 || someIdList.size() != 0 ) {			
			newList = dao.getNewList(24);
			favoriteList = dao.getFavoriteList();

			List<Integer> headerIndexList = new ArrayList<Integer>();

			// Groups are added in a fixed order: new, favourites, then someId, each only when it
			// has entries. Each header is immediately followed by its friends.
			if (newList.size() > 0) {
				FriendHeaderData newHeader = new FriendHeaderData();
				newHeader.title = mResource.getString(R.string.contact_header_new);

				resultList.add(newHeader);
				headerIndexList.add(resultList.size() - 1);

				resultList.addAll(newList);
			}

			if (favoriteList.size() > 0) {
				FriendHeaderData faviteHeader = new FriendHeaderData();
				faviteHeader.title = mResource.getString(R.string.contact_header_favorites);

				resultList.add(faviteHeader);
				headerIndexList.add(resultList.size() - 1);

				resultList.addAll(favoriteList);
			}

			if (someIdList.size() > 0) {
				FriendHeaderData someidHeader = new FriendHeaderData();
				someidHeader.title = mResource.getString(R.string.contact_header_some_ids);

				resultList.add(someidHeader);
				headerIndexList.add(resultList.size() - 1);

				resultList.addAll(someIdList);
			}
			
			// This last header gets no entries of its own; the cursor rows that follow the block
			// sit under it.
			if (super.getCount() > 0) {
				FriendHeaderData friendsHeader = new FriendHeaderData();
				friendsHeader.title = mResource.getString(R.string.contact_header_friends);
	
				resultList.add(friendsHeader);
				headerIndexList.add(resultList.size() - 1);
			}
		}
		

		return resultList;
	}

	public void setListener(OnFriendAdapterListener listener) {
		mListener = listener;
	}

	private void updateSectionList() {
		if (mSectionListTask != null) {
			// Superseded computations are cancelled; doInBackground checks isCancelled per index
			// entry and returns null, which onPostExecute ignores.
			mSectionListTask.cancel(true);
		}

		mSectionListTask = new SectionListTask();
		mSectionListTask.start();
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int position = 0;
		
		FriendHeaderData data = mSectionList.get(sectionIndex);
		if (data != null) {
			// Unknown section indexes fall back to position 0, the top of the list.
			position = data.index;
		}

		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	public class SectionTaskData {
		public String[] sections;
		public SparseArray<FriendHeaderData> sectionList;
	}

	public class SectionListTask extends BaseBackgroundTask<Void, Void, SectionTaskData> {
		@Override
		protected SectionTaskData doInBackground(Void... args) {
			List<String> sectionList = new ArrayList<String>();
			SparseArray<FriendHeaderData> sectionHeaderList = new SparseArray<FriendHeaderData>();

			int sectionIndex = 0;
			int totalCount = 0;

			int headerCount = mHeaderList.size();
			// With more than one block entry, a star section is added first, jumping to position 0
			// where the block starts.
			if (1 < headerCount) {
				String favoritesText = "★";
				sectionList.add(favoritesText);

				FriendHeaderData faviteHeader = new FriendHeaderData();
				faviteHeader.title = favoritesText;
				faviteHeader.index = 0;
				
				sectionHeaderList.put(sectionIndex++, faviteHeader);
			}

			FriendDAO dao = DatabaseManager.getInstance()
					.getFriendDAO();

			List<FriendHeaderData> indexList = dao.getIndexList();
			for(int i = 0; i < indexList.size(); i++) {
				if (isCancelled()) {
					return null;
				}

				FriendHeaderData header = indexList.get(i);
				if (header != null) {
					// As returned by the DAO, index holds the number of rows in the section; it is
					// read out here, then overwritten with the list position where the section
					// starts.
					int count = header.index;

					sectionList.add(header.title);

					// Positions are offset by the block size: with 6 block entries and sections of
					// 3 and 2 rows, the sections start at 6 and 9.
					header.index = headerCount + totalCount;
					sectionHeaderList.put(sectionIndex++, header);

					totalCount += count;
				}
			}

			SectionTaskData data = new SectionTaskData();
			data.sections = sectionList.toArray(new String[0]);
			data.sectionList = sectionHeaderList;

			return data;
		}

		@Override 
		protected void onPostExecute(SectionTaskData result) {
			if (result != null) {
				// Sections are replaced only on completion, so getSections keeps returning the
				// previous set until then.
				mSections = result.sections;
				mSectionList = result.sectionList;

				if (mListView != null) {
					mListView.refresh();
				}
			}
		}
	}

	public interface OnFriendAdapterListener {
		public void onDataChange(int count);
	}
}
