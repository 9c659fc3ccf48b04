/*
 * Shows the external-storage videos as a grid of square thumbnail cells, newest first, and reports
 * a tapped video's file path and thumbnail to an OnVideoGalleryListener. onFinishInflate builds
 * the grid with an adapter that has no cursor. The media query runs only when setSelected(true)
 * swaps a fresh cursor in. Each bound cell keeps its file path, and later the bitmap Glide
 * delivers, in its ViewHolder, where the shared click listener reads them. mItemSize and
 * mItemPaddingSize are shared by bindView and updateGridView, and onSizeChanged recomputes them
 * from the view's own height.
 */
package com.calnotro.mobile.ui.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jess.ui.TwoWayGridView;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.KeyboardHelper;

public class VideoGalleryView extends RelativeLayout {
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Half the available height minus one padding, so two rows of cells plus the gap between them
	 * fill that height.
	 */
	private int mHalfSize;
	private int mItemPaddingSize;
	private int mItemSize;

	private void initialize() {
	}

	private void initComponents() {
		mItemPaddingSize = (int) DeviceUtils.convertDpToPixel(3, getContext());
		// The first sizing uses the keyboard height: with a 600px keyboard and a 6px padding (3dp
		// at density 2), mHalfSize is 300-6=294 and mItemSize is 294-3=291, so two 291px rows plus
		// one 6px gap give 588px.
		mHalfSize = KeyboardHelper.getInstance().getHeight() / 2 - mItemPaddingSize;
		mItemSize = mHalfSize - mItemPaddingSize / 2;
		try {
			initGridView();
		} catch (Exception e) {
		}
		// Runs after initGridView because it attaches the empty view to mGridView.
		initEmptyView();
	}

	private TwoWayGridView mGridView;
	private VideoGlleryAdapter mAdapter;

	private void initGridView() {
		mGridView = (TwoWayGridView) findViewById(R.id.gridview);
		updateGridView();
		// the cursor is loaded later in setSelected
		Cursor cursor = null;
		// The from and to arrays are empty, so SimpleCursorAdapter binds no columns itself;
		// bindView fills every cell by hand.
		String[] from = new String[0];
		int[] to = new int[0];
		mAdapter = new VideoGlleryAdapter(getContext(), R.layout.cell_media_gallery_item, cursor, from, to, 0);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * No selection, so every external video row is returned, and the cursor has only _ID, DATA and
	 * DISPLAY_NAME, sorted newest first by date_added; loadInBackground runs the query
	 * synchronously on the calling thread.
	 */
	private Cursor getCursor() {
		String[] projection = { VideoColumns._ID, VideoColumns.DATA, VideoColumns.DISPLAY_NAME };
		String selection = null;
		String[] selectionArgs = new String[] {};
		String sortOrder = "date_added DESC";
		CursorLoader cursorLoader = new CursorLoader(getContext(), Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		Cursor cursor = cursorLoader.loadInBackground();
		return cursor;
	}

	public class VideoGlleryAdapter extends SimpleCursorAdapter {
		private int mLayout;
		private LayoutInflater mLayoutInflater;

		public VideoGlleryAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(ctx, layout, c, from, to, flags);
			mLayout = layout;
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			// Every cell gets its ViewHolder as tag and the shared click listener; both bindView
			// and onClick cast the tag back to ViewHolder.
			View view = mLayoutInflater.inflate(mLayout, parent, false);
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			view.setOnClickListener(mClickListener);
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void bindView(View view, Context ctx, final Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Cells are recycled, so path and bitmap are cleared first; otherwise a tap during the
			// thumbnail load could report the previous row's bitmap.
			holder.cursor = cursor;
			holder.file = null;
			holder.thumbnail = null;
			// Sizes are reapplied on every bind so recycled cells follow a changed mItemSize.
			LayoutParams lp = (LayoutParams) holder.img_photo.getLayoutParams();
			lp.width = mItemSize;
			lp.height = mItemSize;
			holder.img_photo.setLayoutParams(lp);
			lp = (LayoutParams) holder.rl_title.getLayoutParams();
			lp.width = mItemSize;
			holder.rl_title.setLayoutParams(lp);
			String file = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			holder.file = file;
			String name = cursor.getString(cursor.getColumnIndex(MediaColumns.DISPLAY_NAME));
			holder.txt_title.setText(name);
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			String path = "content://media/external/video/media/";
			Uri thumbnailPathUri = Uri.parse(path);
			Uri thumbnailUri = ContentUris.withAppendedId(thumbnailPathUri, id);
			// Both callbacks return false, so Glide still sets the image or the error drawable on
			// the ImageView itself.
			Glide.with(mContext).load(thumbnailUri).listener(new RequestListener<Uri, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					// keep the loaded bitmap so it can be handed to the listener on click
					if (holder.img_photo != null && resource != null) {
						// Only bitmap-backed drawables give a bitmap; any other drawable type
						// leaves thumbnail null.
						if (resource instanceof GlideBitmapDrawable) {
							holder.thumbnail = ((GlideBitmapDrawable) resource).getBitmap();
						}
					}
					return false;
				}
			}).error(R.drawable.gallery_video_empty_icon).into(holder.img_photo);
		}

		private class ViewHolder {
			public ImageView img_photo;
			public View rl_title;
			public TextView txt_title;
			public String file;
			public Cursor cursor;
			public Bitmap thumbnail;

			ViewHolder(View view) {
				img_photo = (ImageView) view.findViewById(R.id.img_photo);
				txt_title = (TextView) view.findViewById(R.id.txt_title);
				rl_title = view.findViewById(R.id.rl_title);
			}
		}
	}

	public interface OnVideoGalleryListener {
		public void onItemClick(String file, Bitmap thumbnail);
	}

	private OnVideoGalleryListener mListener;

	/**
	 * Reports only cells that have been bound (cursor set) and only when a listener is present;
	 * the thumbnail may still be null if Glide has not finished.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoGlleryAdapter.ViewHolder holder = (VideoGlleryAdapter.ViewHolder) v.getTag();
			Cursor cursor = holder.cursor;
			if (cursor != null && mListener != null) {
				mListener.onItemClick(holder.file, holder.thumbnail);
			}
		}
	};

	private void updateGridView() {
		if (mGridView != null) {
			mGridView.setRowHeight(mItemSize);
			mGridView.setColumnWidth(mItemSize);
			mGridView.setVerticalSpacing(mItemPaddingSize);
			mGridView.setHorizontalSpacing(mItemPaddingSize);
			// invalidateViews rebuilds the visible cells so they pick up the new sizes.
			mGridView.invalidateViews();
		}
	}

	private void initEmptyView() {
		ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);
		// The stub is inflated at once and hidden; the grid's setEmptyView then shows it whenever
		// the adapter has no rows.
		View emptyView = emptyStub.inflate();
		emptyView.setVisibility(View.GONE);
		TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);
		txt_list_empty.setText(getContext().getString(R.string.gallery_empty_video));
		mGridView.setEmptyView(emptyView);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resizes from the view's own height: h=500 with 6px padding gives mHalfSize 244 and
		// mItemSize 241.
		if (oldh != h) {
			mHalfSize = h / 2 - mItemPaddingSize;
			mItemSize = mHalfSize - mItemPaddingSize / 2;
			updateGridView();
		}
	}

	public VideoGalleryView(Context context) {
		super(context);
		initialize();
	}

	public VideoGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public VideoGalleryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(OnVideoGalleryListener listener) {
		this.mListener = listener;
	}

	@Override
	public void setSelected(boolean isSelected) {
		if (isSelected) {
			Cursor cursor = getCursor();
			mAdapter.changeCursor(cursor);
		}
		mAdapter.notifyDataSetChanged();
		mGridView.invalidateViews();
	}
}
