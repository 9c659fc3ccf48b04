/*
 * Builds each row of the advice post list. It parses the post's JSON body into text and image
 * entries, and reads local per-post state (hidden, liked, replied) through the DAO. It fills the
 * row's views and forwards taps to an OnAdviceAdapterListener. A row is hidden when mIsNew is set
 * and the helper rejects its category, or when its post is stored as hidden. setHiddenId makes the
 * matching post collapse with an animation once instead of vanishing, and setNewPostId makes the
 * matching row play a ripple once. Both ids are static, so every adapter instance shares them, and
 * each new adapter clears them.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.db.model.AdviceInfoModel;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.custom.EllipsizingTextView;
import com.calnotro.mobile.ui.custom.RippleBackground;
import com.calnotro.mobile.ui.data.AdviceImageData;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.data.AdviceReplyItemData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceListAdapter extends ArrayAdapter<AdviceListItemData>
{
	/**
	 * Used for Glide loads and for time formatting.
	 */
	private Context mContext;

	private LayoutInflater mInflater;
	private UserManager mUser;
	private ResourceTypeHelper mHelper;
	private AdviceInfoDAO mDAO;

	private OnAdviceAdapterListener mListener;

	/**
	 * When true, rows whose category fails ResourceTypeHelper.hasCategory are hidden instead of
	 * bound.
	 */
	private boolean mIsNew;

	/**
	 * Each of these one-shot uids is consumed, meaning reset to null, the first time getView binds
	 * the matching post. Because they are static, the setters on any instance affect all
	 * instances.
	 */
	private static String sNewPostId;
	private static String sHiddenId;

	public AdviceListAdapter(Context context, List<AdviceListItemData> objects, boolean isNew)
	{
		super(context, 0, objects);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mUser = UserManager.getInstance();
		mHelper = ResourceTypeHelper.getInstance();
		mDAO = DatabaseManager.getInstance().getAdviceInfoDAO();

		mIsNew = isNew;
		sNewPostId = null;
		sHiddenId = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// Inflated without a parent, so the row is built only when no recycled view is passed
			// in.
			convertView = mInflater.inflate(R.layout.cell_advice_list_item, null);
		}

		final View rl_root = ListViewUtils.getView(convertView, R.id.rl_root);
		final RippleBackground rl_container = (RippleBackground) ListViewUtils.getView(convertView, R.id.rl_container);
		ImageButton btn_more = (ImageButton) ListViewUtils.getView(convertView, R.id.btn_more);
		ImageView img_icon = (ImageView) ListViewUtils.getView(convertView, R.id.img_icon);
		TextView txt_category = (TextView) ListViewUtils.getView(convertView, R.id.txt_message);
		final EllipsizingTextView txt_body = (EllipsizingTextView) ListViewUtils.getView(convertView, R.id.txt_body);
		final TextView txt_body_more = (TextView) ListViewUtils.getView(convertView, R.id.txt_body_more);
		TextView txt_profile = (TextView) ListViewUtils.getView(convertView, R.id.txt_profile);
		TextView txt_time = (TextView) ListViewUtils.getView(convertView, R.id.txt_time);
		Button btn_like = (Button) ListViewUtils.getView(convertView, R.id.btn_like);
		Button btn_reply = (Button) ListViewUtils.getView(convertView, R.id.btn_reply);
		TextView txt_chat_count = (TextView) ListViewUtils.getView(convertView, R.id.txt_chat_count);
		View rl_thumbnail = ListViewUtils.getView(convertView, R.id.rl_thumbnail);
		CircleImageView img_thumbnail = (CircleImageView) ListViewUtils.getView(convertView, R.id.img_thumbnail);
		TextView txt_thumbnail = (TextView) ListViewUtils.getView(convertView, R.id.txt_thumbnail);
		View rl_best_reply = ListViewUtils.getView(convertView, R.id.rl_best_reply);
		TextView txt_best_body = (TextView) ListViewUtils.getView(convertView, R.id.txt_best_body);

		final AdviceListItemData item = getItem(position);
		if(item != null)
		{
			boolean isMyPost = false;
			// Only the value 1 marks the post as the user's own. Any other value counts as not own
			// when filtering categories.
			if(item.is_my_post == 1)
				isMyPost = true;

			// Listeners are set again on every bind so that a recycled row reports the item it now
			// shows. With no listener set, taps are ignored.
			rl_container.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener != null)
					{
						mListener.onItemClick(item);
					}
				}
			});

			AdviceInfoModel info = null;

			// Both hiding paths return before the rest of the binding. The row keeps the previous
			// item's content but is GONE, so that content never shows.
			if(mIsNew && !mHelper.hasCategory(isMyPost, item.category))
			{
				rl_root.setVisibility(View.GONE);
				return convertView;
			}
			else
			{
				info = mDAO.get(item.uid);
				if(info != null && info.isHide())
				{
					// The post that was just hidden is shown one last time and collapsed to zero
					// height. Since sHiddenId is cleared here, later binds of the same post take
					// the plain GONE branch.
					if(!TextUtils.isEmpty(sHiddenId) && sHiddenId.equals(item.uid))
					{
						sHiddenId = null;
						rl_root.setVisibility(View.VISIBLE);

						try
						{
							// If collapse throws, the exception is only printed and the row is
							// returned as it is.
							collapse(rl_root, null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						return convertView;
					}
					else
					{
						rl_root.setVisibility(View.GONE);
						return convertView;
					}
				}
				else
				{
					// A recycled row may still run a collapse animation and carry a shrunken fixed
					// height. That animation would set the row GONE on its last frame, so it is
					// cancelled and the height is restored to WRAP_CONTENT before the row is
					// reused.
					Animation animation = rl_root.getAnimation();
					if(animation != null)
					{
						animation.cancel();
					}

					rl_root.setVisibility(View.VISIBLE);

					try
					{
						ViewGroup.LayoutParams params = rl_root.getLayoutParams();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

						rl_root.requestLayout();
					}
					catch(Exception e)
					{

					}
				}
			}

			// Only the row matching sNewPostId starts a ripple, once. Any other row stops a ripple
			// left running from its previous item.
			if(!TextUtils.isEmpty(sNewPostId) && sNewPostId.equals(item.uid))
			{
				sNewPostId = null;

				if(rl_container.isRippleAnimationRunning())
					rl_container.stopRippleAnimation();

				rl_container.startRippleAnimation();
			}
			else if(rl_container.isRippleAnimationRunning())
				rl_container.stopRippleAnimation();

			String body = "";
			List<AdviceImageData> imageList = new ArrayList<AdviceImageData>();

			// The body is a JSON object with a "text" string and an optional "images" array. A
			// JSONException keeps whatever was read before it: a missing "text" leaves body empty
			// with no images, and a bad "images" keeps the text.
			try
			{
				if(!TextUtils.isEmpty(item.body))
				{
					JSONObject jsonObject = new JSONObject(item.body);
					body = jsonObject.getString("text");

					if(jsonObject.has("images"))
					{
						JSONArray array = jsonObject.getJSONArray("images");
						ReflectionUtils.jsonArrayToList(array, imageList, AdviceImageData.class);
					}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			int color = mHelper.getCategoryColor(item.category);
			String type = mHelper.getCategoryType(item.category);
			mHelper.getCategoryIcon(item.category);

			txt_category.setText(type);
			txt_category.setTextColor(color);

			// The "more" label stays hidden until the ellipsize listener reports that the text was
			// cut.
			txt_body_more.setVisibility(View.INVISIBLE);
			txt_body.setLineSpacing(0.0f, 1.2f);
			// The tag keyed by R.id.txt_body marks that the ellipsize listener is already
			// attached, so a recycled view gets exactly one listener and not one per bind.
			if(txt_body.getTag(R.id.txt_body) == null)
			{
				EllipsizingTextView.EllipsizeListener ellipsizeListener = new EllipsizingTextView.EllipsizeListener()
				{
					@Override
					public void ellipsizeStateChanged(boolean ellipsized)
					{
						if(ellipsized)
						{
							txt_body_more.setVisibility(View.VISIBLE);
						}
						else
						{
							txt_body_more.setVisibility(View.INVISIBLE);
						}
					}
				};
				txt_body.addEllipsizeListener(ellipsizeListener);
				txt_body.setTag(R.id.txt_body, ellipsizeListener);
			}
			// Called after the listener is in place, so the ellipsize state this text produces
			// toggles txt_body_more.
			txt_body.setFullText(body);

			AdviceImageData data = null;
			int count = imageList.size();
			try
			{
				// On an empty list, get(0) throws and is caught, data stays null, and the
				// thumbnail area is hidden.
				data = imageList.get(0);
			}
			catch(Exception e)
			{

			}

			if(data != null)
			{
				int borderColor = getContext().getResources().getColor(R.color.board_div);
				img_thumbnail.setBorderColor(borderColor);
				img_thumbnail.setBorderWidth(1);

				// With several images the first thumbnail is dimmed and the count is drawn over
				// it; for example, 3 images show "3". A single image clears any filter left by a
				// recycled row.
				if(count > 1)
				{
					int tintColor = getContext().getResources().getColor(R.color.black_50);
					img_thumbnail.setColorFilter(tintColor);

					txt_thumbnail.setText(String.valueOf(count));
					txt_thumbnail.setVisibility(View.VISIBLE);
				}
				else
				{
					img_thumbnail.clearColorFilter();
					txt_thumbnail.setVisibility(View.INVISIBLE);
				}

				Glide
						.with(mContext)
						.load(data.thumbnail)
						.asBitmap()
						.into(img_thumbnail);

				rl_thumbnail.setVisibility(View.VISIBLE);
			}
			else
			{
				rl_thumbnail.setVisibility(View.GONE);
			}

			String occ = mHelper.getProfileType(item.occupation);
			String sex = mHelper.getProfileType(item.sex);
			String age = String.valueOf(item.age);

			// Profile line in the order sex, age, occupation, for example "<sex>, 27,
			// <occupation>".
			String profile = String.format("%s, %s, %s", sex, age, occ);
			txt_profile.setText(profile);

			String time = TimeUtils.getAdviceTimeFormat(mContext, item.time);
			txt_time.setText(time);

			btn_more.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener != null)
					{
						mListener.onItemMoreClick(item);
					}
				}
			});

			boolean isLike = false;
			boolean isReply = false;
			// With no local record for the post, both like and reply show as not selected.
			if(info != null)
			{
				isLike = info.isLike();
				isReply = info.isReply();
			}

			int likeCount = item.cheer_up_count;

			btn_like.setText(String.valueOf(likeCount));
			btn_like.setSelected(isLike);
			btn_like.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener != null)
					{
						mListener.onItemLikeClick(item);
					}
				}
			});

			int replyCount = item.reply_count;

			btn_reply.setText(String.valueOf(replyCount));
			btn_reply.setSelected(isReply);
			btn_reply.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mListener != null)
					{
						mListener.onItemReplyClick(item);
					}
				}
			});

			// best_reply is a JSON array string. Only the first element's body "text" is shown,
			// and the section is hidden when that text is empty or fails to parse.
			if(TextUtils.isEmpty(item.best_reply))
			{
				rl_best_reply.setVisibility(View.GONE);
			}
			else
			{
				String bestReplyText = "";
				List<AdviceReplyItemData> replyList = new ArrayList<AdviceReplyItemData>();

				ReflectionUtils.jsonArrayToList(item.best_reply, replyList, AdviceReplyItemData.class);

				if(replyList.size() > 0)
				{
					AdviceReplyItemData replyItem = replyList.get(0);

					try
					{
						if(replyItem != null && !TextUtils.isEmpty(replyItem.body))
						{
							JSONObject jsonObject = new JSONObject(replyItem.body);
							bestReplyText = jsonObject.getString("text");
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				if(TextUtils.isEmpty(bestReplyText))
				{
					rl_best_reply.setVisibility(View.GONE);
				}
				else
				{
					txt_best_body.setText(bestReplyText);
					rl_best_reply.setVisibility(View.VISIBLE);
				}
			}

			// Checks bit 0x04 of status; for example, status 6 (binary 110) has it set and shows
			// cur_chatters.
			if((item.status & 0x04) == 4)
			{
				txt_chat_count.setVisibility(View.VISIBLE);
				txt_chat_count.setText(String.valueOf(item.cur_chatters));
			}
			else
			{
				txt_chat_count.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	public	void	setListener(OnAdviceAdapterListener listener)
	{
		mListener = listener;
	}

	/**
	 * Takes effect the next time getView binds the post with this uid.
	 */
	public	void	setNewPostId(String id)
	{
		sNewPostId = id;
	}

	/**
	 * Takes effect the next time getView binds this uid while the DAO marks it hidden.
	 */
	public	void	setHiddenId(String id)
	{
		sHiddenId = id;
	}

	/**
	 * Shrinks the view's height linearly from its measured height to 0 over 400 ms. For example,
	 * with 200 px at interpolatedTime 0.25 the height is 200 - 50 = 150. willChangeBounds returns
	 * true because the layout height changes every frame.
	 */
	private void collapse(final View v, Animation.AnimationListener al)
	{
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				if(interpolatedTime == 1)
				{
					// On the last frame the view is set GONE and its height is left at the
					// previous frame's value. getView resets it to WRAP_CONTENT when the row is
					// shown again.
					v.setVisibility(View.GONE);
				}
				else
				{
					try
					{
						ViewGroup.LayoutParams p = v.getLayoutParams();
						p.height = initialHeight - (int)(initialHeight * interpolatedTime);

						v.requestLayout();
					}
					catch(Exception e)
					{

					}
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		if(al != null)
		{
			anim.setAnimationListener(al);
		}

		anim.setDuration(400);
		anim.setInterpolator(new LinearInterpolator());
		v.startAnimation(anim);
	}

	/**
	 * Each callback receives the item bound to the row that was tapped.
	 */
	public interface OnAdviceAdapterListener
	{
		void onItemClick(AdviceListItemData item);
		void onItemMoreClick(AdviceListItemData item);
		void onItemLikeClick(AdviceListItemData item);
		void onItemReplyClick(AdviceListItemData item);
	}
}
