/*
 * Binds a flat list of VoteGameData into one recycled row layout. The item's status (0 new, 1
 * complete, 2 lock, per the inline notes) picks the icon, the question colour, whether the rank
 * block or the play label shows, and the row background. Complete rows show the user's rank with a
 * movement arrow. Other rows show a play label, which is muted and shows "???" in place of a rank
 * when locked. Only position 0 shows the top padding view, and row taps go to the listener from
 * setListener.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.data.VoteGameData;

import java.util.List;

public class VoteGameListAdapter extends ArrayAdapter<VoteGameData> {
	private Context mContext;
	private LayoutInflater mInflater;
	private OnVoteGameAdapterListener mListener;

	public interface OnVoteGameAdapterListener {
		void onItemClick(VoteGameData data);
	}
	
	public VoteGameListAdapter(Context context, List<VoteGameData> objects) {
		super(context, 0, objects);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_vote_game_list_item, null);
		}
		
		final View rlPadding = ListViewUtils.getView(convertView, R.id.rl_padding);
		final View rlContainer = ListViewUtils.getView(convertView, R.id.rl_container);
		final ImageView imgIcon = (ImageView)ListViewUtils.getView(convertView, R.id.img_icon);
		final TextView txtQuestion = (TextView)ListViewUtils.getView(convertView, R.id.txt_question);
		ListViewUtils.getView(convertView, R.id.rl_myrank);
		final TextView txtPlay = (TextView)ListViewUtils.getView(convertView, R.id.txt_play);
		final TextView txtMyRank = (TextView)ListViewUtils.getView(convertView, R.id.txt_myrank);
		final ImageView imgMyRank = (ImageView)ListViewUtils.getView(convertView, R.id.img_myrank);
		
		final VoteGameData item = getItem(position);
		
		// Set both ways on every bind because a recycled row that was once at position 0 would
		// otherwise keep its padding.
		if (position == 0) {
			rlPadding.setVisibility(View.VISIBLE);
		} else {
			rlPadding.setVisibility(View.GONE);
		}
		
		//Icon
		int iconResId = R.drawable.thum_vote_new;
		switch (item.status) {
		case 0://new
			iconResId = R.drawable.thum_vote_new;
			break;
		case 1://complete
			iconResId = R.drawable.thum_vote_complete;
			break;
		case 2://lock
			iconResId = R.drawable.thum_vote_lock;
			break;
		}
		
		imgIcon.setImageResource(iconResId);
		
		String question = item.text;
		txtQuestion.setText(question);
		
		//lock text color
		if (item.status == 2) {
			txtQuestion.setTextColor(Color.parseColor("#FF9b9d9e"));
		} else {
			txtQuestion.setTextColor(Color.BLACK);
		}
		
		// Each branch sets all three views' visibility, so a recycled row never shows both the
		// rank block and the play label.
		if (item.status == 1) {//complete
			txtMyRank.setVisibility(View.VISIBLE);
			imgMyRank.setVisibility(View.VISIBLE);
			txtPlay.setVisibility(View.GONE);
			
			// The rank is turned into a string with String.valueOf before being passed as the
			// format argument.
			String myRank = getContext().getString(R.string.vote_game_text_myrank, String.valueOf(item.rank));
			txtMyRank.setText(myRank);
			// movement 1 shows the up arrow, 2 the down arrow, and any other value the same-rank
			// icon.
			if (item.movement == 1) {//up
				imgMyRank.setImageResource(R.drawable.ico_up);
			} else if (item.movement == 2) {//down
				imgMyRank.setImageResource(R.drawable.ico_down);
			} else {//same
				imgMyRank.setImageResource(R.drawable.ico_same);
			}
		} else {
			txtMyRank.setVisibility(View.GONE);
			imgMyRank.setVisibility(View.GONE);
			txtPlay.setVisibility(View.VISIBLE);
			
			if (item.status == 2) {//lock
				// Locked rows reuse the my-rank string with "???" in place of a rank, in a
				// translucent grey.
				txtPlay.setText(getContext().getString(R.string.vote_game_text_myrank, "???"));
				txtPlay.setTextColor(Color.parseColor("#7F5b646f"));
			} else {
				txtPlay.setText(getContext().getString(R.string.vote_game_text_vote));
				txtPlay.setTextColor(Color.parseColor("#FFff4c3b"));
			}
		}
		
		//status lock
		if (item.status == 2) {//lock
			// Locked rows get a different selector drawable from the white one used for new and
			// complete rows.
			Drawable background = mContext.getResources().getDrawable(R.drawable.shape_common_list_selector);
			rlContainer.setBackgroundDrawable(background);
		} else {
			Drawable background = mContext.getResources().getDrawable(R.drawable.shape_common_white_list_selector);
			rlContainer.setBackgroundDrawable(background);
		}
		
		// A fresh listener per bind keeps the click tied to this position's item on a recycled
		// view.
		rlContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(item);
				}
			}
		});
		return convertView;
	}
	
	public void setListener(OnVoteGameAdapterListener listener) {
		mListener = listener;
	}
}
