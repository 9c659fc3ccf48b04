/*
 * Binds VoteRankData into one recycled row layout showing a question, the user's rank and a
 * movement arrow. Top padding shows only on the first row. Taps on the container send the row's
 * item to the listener given through setListener, if one is set.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.data.VoteRankData;

import java.util.List;

public class VoteRankListAdapter extends ArrayAdapter<VoteRankData> {
	private Context mContext;
	private LayoutInflater mInflater;
	private OnVoteRankAdapterListener mListener;

	public interface OnVoteRankAdapterListener {
		void onItemClick(VoteRankData data);
	}
	
	public VoteRankListAdapter(Context context, List<VoteRankData> objects) {
		super(context, 0, objects);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_vote_rank_list_item, null);
		}
		
		final View rlPadding = ListViewUtils.getView(convertView, R.id.rl_padding);
		final View rlContainer = ListViewUtils.getView(convertView, R.id.rl_container);
		final TextView txtQuestion = (TextView)ListViewUtils.getView(convertView, R.id.txt_question);
		final TextView txtMyRank = (TextView)ListViewUtils.getView(convertView, R.id.txt_myrank);
		final ImageView imgMyRank = (ImageView)ListViewUtils.getView(convertView, R.id.img_myrank);
		
		final VoteRankData item = getItem(position);
		
		// Set both ways because recycled rows may come from position 0.
		if (position == 0) {
			rlPadding.setVisibility(View.VISIBLE);
		} else {
			rlPadding.setVisibility(View.GONE);
		}
		
		//question
		String question = item.question.replace(" ", "\u00A0");
		txtQuestion.setText(question);
		
		//rank
		String rankText = mContext.getString(R.string.vote_game_text_myrank, item.rank);
		txtMyRank.setText(rankText);
		
		// movement 1 is up, 2 is down, and any other value falls to the same-rank icon.
		if (item.movement == 1) {//up
			imgMyRank.setImageResource(R.drawable.ico_up);
		} else if (item.movement == 2) {//down
			imgMyRank.setImageResource(R.drawable.ico_down);
		} else {//same
			imgMyRank.setImageResource(R.drawable.ico_same);
		}
		
		// Rebound on each call so the click reports this position's item and not one from an
		// earlier use of the recycled view.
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
	
	public void setListener(OnVoteRankAdapterListener listener) {
		mListener = listener;
	}
}
