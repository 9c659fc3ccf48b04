/*
 * Shows a reply list with a fixed placeholder row at position 0, followed by one row per reply.
 * Each reply row shows a sex-based icon, a profile line with the replier number, the time, a like
 * count with liked state from the DAO, and a level badge above level 5. Replies with status 1 show
 * a block notice, and tapping swaps it briefly for the body. Replies whose temp_id matches
 * setTempId get an orange level color and an unselected icon; all others get blue and selected.
 */
package com.calnotro.mobile.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.db.model.AdviceInfoModel;
import com.calnotro.mobile.ui.data.AdviceReplyItemData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceReplyAdapter extends ArrayAdapter<AdviceReplyItemData>
{
	private Context mContext;

	private LayoutInflater mInflater;
	private ResourceTypeHelper mHelper;
	private AdviceInfoDAO mDAO;

	private OnAdviceReplyAdapterListener mListener;
	private String mTempId;

	public AdviceReplyAdapter(Context context, List<AdviceReplyItemData> objects)
	{
		super(context, 0, objects);

		mContext = context;

		mInflater = LayoutInflater.from(context);
		mHelper = ResourceTypeHelper.getInstance();
		mDAO = DatabaseManager.getInstance().getAdviceInfoDAO();
	}

	@Override
	public int getCount()
	{
		// One extra row for the placeholder, so an empty reply list still has a count of 1.
		return super.getCount() + 1;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two view types keep recycling separate, so a placeholder view is never passed in for a
		// reply row or the reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		if(position == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);

		if(convertView == null)
		{
			if(type == 0)
			{
				convertView = mInflater.inflate(R.layout.cell_advice_reply_dummy_item, null);
			}
			else
			{
				convertView = mInflater.inflate(R.layout.cell_advice_reply_item, null);
			}
		}

		// The placeholder has nothing to bind.
		if(type == 0)
			return convertView;

		View rl_container = ListViewUtils.getView(convertView, R.id.rl_container);
		ImageView img_icon = (ImageView) ListViewUtils.getView(convertView, R.id.img_icon);
		final TextView txt_body = (TextView) ListViewUtils.getView(convertView, R.id.txt_body);
		TextView txt_profile = (TextView) ListViewUtils.getView(convertView, R.id.txt_profile);
		TextView txt_time = (TextView) ListViewUtils.getView(convertView, R.id.txt_time);
		Button btn_like = (Button) ListViewUtils.getView(convertView, R.id.btn_like);

		final TextView txt_block = (TextView) ListViewUtils.getView(convertView, R.id.txt_block);
		TextView txt_level = (TextView) ListViewUtils.getView(convertView, R.id.txt_level);

		// Shifted by one for the placeholder: position 1 binds the first reply.
		final AdviceReplyItemData item = getItem(position - 1);
		if(item != null)
		{
			String body = "";
			List<String> imageList = new ArrayList<String>();

			try
			{
				if(!TextUtils.isEmpty(item.body))
				{
					JSONObject jsonObject = new JSONObject(item.body);
					body = jsonObject.getString("text");

					if(jsonObject.has("images"))
					{
						JSONArray array = jsonObject.getJSONArray("images");
						ReflectionUtils.jsonArrayToList(array, imageList, String.class);
					}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// Any sex value other than "female" or "lgbt", including null, gets the male icon.
			int icon = R.drawable.button_advice_comment_male;

			if("female".equalsIgnoreCase(item.sex))
				icon = R.drawable.button_advice_comment_female;
			else if("lgbt".equalsIgnoreCase(item.sex))
				icon = R.drawable.button_advice_comment_lgbt;

			boolean isSelected = false;
			int levelColor = 0;

			// The comparison ignores case. With mTempId null, every reply takes the blue, selected
			// branch.
			if(mTempId != null && mTempId.equalsIgnoreCase(item.temp_id))
			{
				isSelected = false;
				levelColor = mContext.getResources().getColor(R.color.default_orange_color);
			}
			else
			{
				isSelected = true;
				levelColor = mContext.getResources().getColor(R.color.default_blue_color);
			}

			img_icon.setSelected(isSelected);
			img_icon.setImageResource(icon);
			txt_body.setText(body);

			String occ = mHelper.getProfileType(item.occupation);
			String sex = mHelper.getProfileType(item.sex);
			String age = String.valueOf(item.age);
			String number = StringUtils.getReplierNumber(item.replier_no);

			String profile = String.format("%s%s, %s, %s", sex, number, age, occ);
			txt_profile.setText(profile);

			String time = TimeUtils.getAdviceTimeFormat(mContext, item.time);
			txt_time.setText(time);

			boolean isLike = false;
			AdviceInfoModel info = mDAO.get(item.uid);
			if(info != null)
			{
				isLike = info.isLike();
			}

			String likeText = mContext.getString(R.string.board_detail_like, item.like_count);
			btn_like.setText(likeText);
			btn_like.setSelected(isLike);
			btn_like.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener != null)
					{
						mListener.onLikeClick(item);
					}
				}
			});

			int level = item.replier_level;
			// The badge shows only above level 5 and is capped, so 42 shows "42" and 150 shows
			// "99+".
			if(level > 5)
			{
				String levelText = "";

				if(level > 99)
					levelText = "99+";
				else
					levelText = String.valueOf(level);

				txt_level.setText(levelText);
				txt_level.setTextColor(levelColor);
				txt_level.setVisibility(View.VISIBLE);
			}
			else
			{
				txt_level.setVisibility(View.INVISIBLE);
			}

			// The tag holds this row's running AnimatorSet. It is cancelled on rebind so that an
			// animation started for the previous item cannot change this one.
			AnimatorSet oldSet = (AnimatorSet) txt_block.getTag();
			if(oldSet != null)
			{
				oldSet.cancel();
			}

			if(item.status == 1)
			{
				txt_block.setVisibility(View.VISIBLE);
				txt_body.setVisibility(View.INVISIBLE);
				// Alphas are reset because a cancelled animation can leave either view partly
				// faded.
				txt_block.setAlpha(1f);
				txt_body.setAlpha(1f);

				rl_container.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AnimatorSet oldSet = (AnimatorSet) txt_block.getTag();
						if(oldSet != null)
						{
							oldSet.cancel();
						}

						txt_block.setVisibility(View.VISIBLE);
						txt_body.setVisibility(View.VISIBLE);

						AnimatorSet set = new AnimatorSet();

						// Briefly swap the block notice for the body text, then swap back
						ObjectAnimator lblOff = ObjectAnimator.ofFloat(txt_block, "alpha", 0f);
						ObjectAnimator lblOn = ObjectAnimator.ofFloat(txt_block, "alpha", 1f);
						// All four animators run for 500 ms. The block fades out and the body
						// fades in at once, then after 1500 ms the block fades back in and the
						// body fades out, so the set ends at 2000 ms.
						lblOn.setStartDelay(1500);
						ObjectAnimator bodyOff = ObjectAnimator.ofFloat(txt_body, "alpha", 0f);
						ObjectAnimator bodyOn = ObjectAnimator.ofFloat(txt_body, "alpha", 1f);
						bodyOff.setStartDelay(1500);
						set.playTogether(lblOff, lblOn, bodyOff, bodyOn);
						set.setDuration(500);
						set.addListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animation)
							{

							}

							@Override
							public void onAnimationEnd(Animator animation)
							{
								// Restores the resting state of a blocked reply after the swap
								// finishes.
								txt_block.setVisibility(View.VISIBLE);
								txt_body.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationCancel(Animator animation)
							{

							}

							@Override
							public void onAnimationRepeat(Animator animation)
							{

							}
						});
						set.start();

						// Stored so that the next tap or rebind can cancel this set.
						txt_block.setTag(set);
					}
				});
			}
			else
			{
				// Clears a tap handler that a recycled row may carry from a blocked reply.
				rl_container.setOnClickListener(null);

				txt_block.setVisibility(View.INVISIBLE);
				txt_body.setVisibility(View.VISIBLE);
				txt_block.setAlpha(1f);
				txt_body.setAlpha(1f);
			}

			rl_container.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if(mListener != null)
					{
						mListener.onItemLongClick(item);
					}

					// Returning false leaves the long press unconsumed, so the row's click
					// listener can still fire when the press ends.
					return false;
				}
			});
		}

		return convertView;
	}

	public	void	setListener(OnAdviceReplyAdapterListener listener)
	{
		mListener = listener;
	}

	public	void	setTempId(String tempId)
	{
		// Does not redraw the list; the new id applies to rows bound after this call.
		mTempId = tempId;
	}

	public interface OnAdviceReplyAdapterListener
	{
		void onLikeClick(AdviceReplyItemData item);
		void onItemLongClick(AdviceReplyItemData item);
	}
}
