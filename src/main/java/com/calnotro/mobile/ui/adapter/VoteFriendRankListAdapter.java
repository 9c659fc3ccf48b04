/*
 * Renders a ListView of header rows and friend vote-rank rows, choosing between two layouts by
 * each item's isHeader flag. getItemViewType decides which layout getView inflates for a fresh row
 * and which binding branch runs. isFirstItem also uses getItemViewType, to hide the divider on the
 * row just below a header. Rank rows are coloured by whether the entry is the user or is selected,
 * and greyed when it has no votes. Taps go to the listener given through setListener.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.ui.data.FriendHeaderData;
import com.calnotro.mobile.ui.data.HeaderListItemData;
import com.calnotro.mobile.ui.data.VoteFriendRankData;

import java.util.List;

public class VoteFriendRankListAdapter extends ArrayAdapter<HeaderListItemData> {
	private Context mContext;
	private Resources mResources;
	private LayoutInflater mInflater;
	private OnVoteFriendRankAdapterListener mListener;
	
	/**
	 * Two row kinds whose ordinals serve as view type ids, so getViewTypeCount reports 2 and the
	 * ListView keeps a separate recycle pool for each kind.
	 */
	private enum RowType {
		HEADER, ITEM
	}
	
	public interface OnVoteFriendRankAdapterListener {
		void onItemClick(VoteFriendRankData data);
	}
	
	public VoteFriendRankListAdapter(Context context, List<HeaderListItemData> objects) {
		super(context, 0, objects);
		mContext = context;
		mResources = mContext.getResources();
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		
		int viewType;
		// A null item is treated as an ordinary rank row rather than a header.
		if (object == null) {
			viewType = RowType.ITEM.ordinal();
		} else {
			HeaderListItemData data = (HeaderListItemData)object;
			viewType = data.isHeader ? RowType.HEADER.ordinal() : RowType.ITEM.ordinal();
		}
		
		return viewType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		
		// Inflation happens only for a fresh row; a recycled convertView comes from the pool for
		// this view type, so it already has the matching layout.
		if (convertView == null) {
			if (viewType == RowType.HEADER.ordinal()) {
				convertView = mInflater.inflate(R.layout.cell_friends_header, null);
			} else {
				convertView = mInflater.inflate(R.layout.cell_vote_friend_rank_item, null);
			}
		}
		
		if (viewType == RowType.HEADER.ordinal()) {
			// The cast assumes every header entry in the list is a FriendHeaderData.
			final FriendHeaderData friendsHeaderData = (FriendHeaderData)getItem(position);
			
			TextView txtName = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			txtName.setText(friendsHeaderData.title);
		} else {
			final View rlContainer = ListViewUtils.getView(convertView, R.id.rl_container);
			final TextView txtName = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
			final TextView txtRank = (TextView)ListViewUtils.getView(convertView, R.id.txt_rank);
			final View vDiv = ListViewUtils.getView(convertView, R.id.v_div);
			
			final VoteFriendRankData item = (VoteFriendRankData)getItem(position);
			
			// INVISIBLE rather than GONE, so the divider's space is kept while no line is drawn
			// right under a header title.
			if (isFirstItem(position)) {
				vDiv.setVisibility(View.INVISIBLE);
			} else {
				vDiv.setVisibility(View.VISIBLE);
			}
			
			//me
			if (item.isMe) {
				// The user's own row shows a localized label in bold, made by parsing a <b> tag
				// with Html.fromHtml.
				String htmlString = String.format("<b>%s</b>", mContext.getString(R.string.vote_rank_text_me));
				SpannableString spanString  = new SpannableString(Html.fromHtml(htmlString));
				
				txtName.setText(spanString);
			} else {
				// Spaces become non-breaking spaces so the TextView does not wrap a name between
				// its words.
				String name = item.call_name.replace(" ", "\u00A0");
				txtName.setText(name);
			}
			
			//rank text
			String rankText = "-";
			int rankColor;
			if (item.isMe || item.isSelected) {
				rankColor = mResources.getColor(R.color.default_orange_color);
			} else {
				rankColor = mResources.getColor(R.color.default_text_color);
			}
			
			// With no votes the grey replaces the orange or default colour picked above, on both
			// name and rank. Otherwise the name is reset to black because a recycled row may still
			// be grey.
			if (item.vote_count == 0) {
				rankColor = Color.parseColor("#FF9b9d9e");
				txtName.setTextColor(rankColor);
			} else {
				txtName.setTextColor(Color.BLACK);
				String lang = DeviceUtils.getLanguage(mContext);
				// English gets the rank from StringUtils.getEnglishNumbers; other languages pass
				// the rank into the vote_rank_text_rank string resource.
				if ("en".equals(lang)) {
					rankText = StringUtils.getEnglishNumbers(item.rank);
				} else {
					rankText = mContext.getString(R.string.vote_rank_text_rank, item.rank);
				}
			}
			
			txtRank.setTextColor(rankColor);
			txtRank.setText(rankText);
			
			// The listener is replaced on every bind so it captures this position's item and not
			// the item of an earlier row that used the recycled view.
			rlContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onItemClick(item);
					}
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * True only when the previous position is a header. For [header, A, B], position 1 gives true
	 * and position 2 gives false; position 0 always gives false.
	 */
	private boolean isFirstItem(int position) {
		if (position > 0) {
			int prevPosition = position - 1;
			int headerViewType = RowType.HEADER.ordinal();
			int prevType = getItemViewType(prevPosition);
			if (prevType == headerViewType) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Until a listener is set, taps on rows are ignored because onClick checks for null.
	 */
	public void setListener(OnVoteFriendRankAdapterListener listener) {
		mListener = listener;
	}
}
