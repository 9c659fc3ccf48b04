/*
 * Supplies a ViewPager with four fixed pages: an image gallery, a video gallery, a music gallery
 * and a friend notification setting view, each inflated when the pager asks for it. Each page's
 * own click callback is wrapped so that it forwards into the single
 * GalleryPopup.OnGalleryPopupListener held by the adapter. The wrappers read mListener at click
 * time, so setListener takes effect whether it is called before or after the pages exist. Clicks
 * made while no listener is set are dropped.
 */
package com.calnotro.mobile.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.dialog.GalleryPopup;
import com.calnotro.mobile.ui.dialog.interfaces.ITwoRunnable;
import com.calnotro.mobile.ui.view.FriendNotiSettingView;
import com.calnotro.mobile.ui.view.ImageGalleryView;
import com.calnotro.mobile.ui.view.MusicGalleryView;
import com.calnotro.mobile.ui.view.VideoGalleryView;

@SuppressLint("InflateParams")
public class GalleryPagerAdapter extends PagerAdapter {
	private LayoutInflater mInflater;
	private GalleryPopup.OnGalleryPopupListener mListener;

	public GalleryPagerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// Must match the positions handled in instantiateItem, which builds pages only for
		// positions 0 through 3.
		return 4;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;

		switch (position) {
		case 0:
			view = mInflater.inflate(R.layout.view_chats_image_gallery, null);
			// Each page is tagged with its view class's simple name, so a caller can find a page
			// by tag without knowing its position.
			view.setTag(ImageGalleryView.class.getSimpleName());
			((ImageGalleryView) view)
					.setListener(new ImageGalleryView.OnImageGalleryListener() {
						@Override
						public void onItemClick(String picture) {
							if (mListener != null) {
								mListener.onImageItemClick(picture);
							}
						}
					});
			break;
		case 1:
			view = mInflater.inflate(R.layout.view_chats_video_gallery, null);
			view.setTag(VideoGalleryView.class.getSimpleName());
			((VideoGalleryView) view)
					.setListener(new VideoGalleryView.OnVideoGalleryListener() {
						@Override
						public void onItemClick(String file, Bitmap thumbnail) {
							if (mListener != null) {
								mListener.onVideoItemClick(file, thumbnail);
							}
						}
					});
			break;
		case 2:
			view = mInflater.inflate(R.layout.view_chats_music_gallery, null);
			view.setTag(MusicGalleryView.class.getSimpleName());
			((MusicGalleryView) view)
					.setListener(new MusicGalleryView.OnMusicGalleryListener() {
						@Override
						public void onItemClick(String file, Bitmap thumbnail) {
							if (mListener != null) {
								mListener.onMusicItemClick(file, thumbnail);
							}
						}
					});
			break;
		case 3:
			view = mInflater.inflate(R.layout.view_friend_notice_setting, null);
			view.setTag(FriendNotiSettingView.class.getSimpleName());
			((FriendNotiSettingView) view)
					.setListener(new ITwoRunnable<Integer, Boolean>() {
						@Override
						public void run(Integer position, Boolean checked) {
							// A callback with either value null is ignored, so the popup listener
							// only receives calls that carry both the row position and its checked
							// state.
							if ((position != null) && (checked != null)) {
								if (mListener != null) {
									mListener.onFriendNotiSettingItemClick(
											position, checked);
								}
							}
						}
					});
			break;
		}

		((ViewPager) container).addView(view, 0);
		// The view itself is returned as the page key, which is why isViewFromObject compares by
		// identity and destroyItem can cast the key straight back to a View to remove it.
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view
	 * .View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Replaces the single forwarding target for every page, including pages that are already
	 * created.
	 */
	public void setListener(GalleryPopup.OnGalleryPopupListener listener) {
		mListener = listener;
	}
}
