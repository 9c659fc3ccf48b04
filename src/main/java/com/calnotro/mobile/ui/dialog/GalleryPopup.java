/*
 * Hosts a paged gallery of image, video, music and friend-notification views inside a
 * non-focusable PopupWindow pinned to the bottom of the screen. The popup window is created in the
 * constructor with this view as its content. The pager and its adapter exist only after inflation
 * finishes, so setListener, the select methods and the getters must wait until the layout is
 * inflated. Page views are found by a tag equal to their class's simple name.
 */
package com.calnotro.mobile.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.adapter.GalleryPagerAdapter;
import com.calnotro.mobile.ui.view.FriendNotiSettingView;
import com.calnotro.mobile.ui.view.ImageGalleryView;
import com.calnotro.mobile.ui.view.MusicGalleryView;
import com.calnotro.mobile.ui.view.VideoGalleryView;

public class GalleryPopup extends RelativeLayout {
	protected final String TAG = getClass().getSimpleName();
	private PopupWindow mPopupWindow;
	private ViewPager mPager;
	private GalleryPagerAdapter mAdapter;
	
	public interface OnGalleryPopupListener {
		public void onImageItemClick(String path);
		public void onVideoItemClick(String path, Bitmap orgImageBitmap);
		public void onMusicItemClick(String path, Bitmap orgImageBitmap);
		public void onFriendNotiSettingItemClick(int position, boolean check);
	}
	
	public GalleryPopup(Context context) {
		super(context);
		initialize();
	}
	
	public GalleryPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public GalleryPopup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			initComponents();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initialize() {
		// The window is not focusable, so the window underneath keeps input focus, and it is given
		// a fully transparent background.
		mPopupWindow = new PopupWindow(getContext());
		mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setContentView(this);
		mPopupWindow.setFocusable(false);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}
	
	private void initComponents() {
		mPager = (ViewPager)findViewById(R.id.pager);
		mAdapter = new GalleryPagerAdapter(getContext());
		// The limit is one less than the page count so that every page stays alive; four pages,
		// for instance, give a limit of three. The getters and the selection callback depend on
		// this, because findViewWithTag finds only pages that currently exist.
		mPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Entering page 1 or 2 marks the video or music view as selected; pages 0 and 3
				// get no call.
				if(position == 1) {
					VideoGalleryView w = (VideoGalleryView)mPager.findViewWithTag(VideoGalleryView.class.getSimpleName());
					if(w != null) w.setSelected(true);
				}
				else if(position == 2) {
					MusicGalleryView w = (MusicGalleryView)mPager.findViewWithTag(MusicGalleryView.class.getSimpleName());
					if(w != null) w.setSelected(true);
				}
			}
		});
	}
	
	public void show(View v, int height) {
		if(!mPopupWindow.isShowing()) {
			// The height is applied only when the popup is not already showing; a call while it is
			// visible changes nothing.
			mPopupWindow.setHeight(height);
			mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}
	
	public void hide() {
		if(mPopupWindow.isShowing()) mPopupWindow.dismiss();
	}
	
	public void setListener(GalleryPopup.OnGalleryPopupListener listener) {
		// Passes the listener to the adapter, so initComponents must already have run.
		mAdapter.setListener(listener);
	}
	
	/**
	 * Page order is 0 image, 1 video, 2 music, 3 friend notification settings; each select method
	 * jumps to its index with animation.
	 */
	public void selectImageGallery() {
		mPager.setCurrentItem(0, true);
	}
	
	public void selectVideoGallery() {
		mPager.setCurrentItem(1, true);
	}
	
	public void selectMusicGallery() {
		mPager.setCurrentItem(2, true);
	}
	
	public void selectFriendNotiSettingView() {
		mPager.setCurrentItem(3, true);
	}
	
	public ImageGalleryView getImageGalleryView() {
		return (ImageGalleryView)mPager.findViewWithTag(ImageGalleryView.class.getSimpleName());
	}
	
	public FriendNotiSettingView getFriendNotiSettingView() {
		return (FriendNotiSettingView)mPager.findViewWithTag(FriendNotiSettingView.class.getSimpleName());
	}
}
