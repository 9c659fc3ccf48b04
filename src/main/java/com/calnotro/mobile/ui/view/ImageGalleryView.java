/*
 * Shows device photos from MediaStore in a TwoWayGridView, newest first, and lets the host track
 * which photo paths are selected. Cell sizes come from half the keyboard height after inflation,
 * and from half the view height whenever the height changes. The media cursor is queried on attach
 * and closed on detach. The adapter binds each row by loading the file path with Glide and
 * restoring the check mark from its selection list. A click passes the photo path to
 * OnImageGalleryListener, and the host then toggles selection through setImageSelected.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jess.ui.TwoWayGridView;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryView extends RelativeLayout {

    protected final String TAG = getClass().getSimpleName();
    private TwoWayGridView mGridView;
    private ImageGlleryAdapter mAdapter;
    private CursorLoader mCursorLoader;

    /**
     * Row height and column width of the grid, about half the available height so that two rows
     * fit.
     */
    private int mHalfSize;
    private int mItemPaddingSize;
    /**
     * Width and height of the photo inside each cell.
     */
    private int mItemSize;

    private OnImageGalleryListener mListener;

    public ImageGalleryView(Context context) {
        super(context);
        initialize();
    }

    public ImageGalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any failure while building the grid or the empty view is printed and not rethrown, so
        // inflation still finishes.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {

    }

    private void initComponents() {
        // Example: with a padding of 6 px and a keyboard height of 600 px, mHalfSize is 600 / 2 -
        // 6 = 294 and mItemSize is 294 - 6 / 2 = 291.
        mItemPaddingSize = (int) DeviceUtils.convertDpToPixel(3.0f, getContext());
        mHalfSize = KeyboardHelper.getInstance().getHeight() / 2 - mItemPaddingSize;
        mItemSize = mHalfSize - mItemPaddingSize / 2;

        // The grid must exist before initEmptyView, which attaches the empty view to it.
        initGridView();
        initEmptyView();
    }

    private void initGridView() {
        mGridView = (TwoWayGridView) findViewById(R.id.gridview);
        updateGridView();

        // _ID is included because cursor adapters need an _id column; DATA holds the file path
        // read in bindView.
        String[] projection = {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA
        };
        String selection = null;
        String[] selectionArgs = new String[] {};
        String sortOrder = "date_added DESC";

        CursorLoader cursorLoader = new CursorLoader(getContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
        // The query runs in onAttachedToWindow, so a view never shown holds no cursor.
        mCursorLoader = cursorLoader;

        // No columns are mapped automatically, since bindView fills each cell itself; the adapter
        // starts with a null cursor until the first attach.
        String[] from = new String[] {};
        int[] to = new int[] {};

        mAdapter = new ImageGlleryAdapter(getContext(), R.layout.cell_image_gallery_item, null,
                from, to, 0);
        mGridView.setAdapter(mAdapter);
    }

    private void updateGridView() {
        // Does nothing until initGridView has found the grid, so a size change before then only
        // stores the sizes.
        if (mGridView != null) {
            mGridView.setRowHeight(mHalfSize);
            mGridView.setColumnWidth(mHalfSize);
            mGridView.setVerticalSpacing(0);
            mGridView.setHorizontalSpacing(mItemPaddingSize);
            mGridView.invalidateViews();
        }
    }

    private void initEmptyView() {
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);

        View emptyView = emptyStub.inflate();
        emptyView.setVisibility(View.GONE);

        TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);
        txt_list_empty.setText(getContext().getString(R.string.gallery_empty_photo));

        mGridView.setEmptyView(emptyView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a height change recomputes the sizes, here from the view's own height instead of
        // the keyboard height; width changes leave the cells as they are.
        if (oldh != h) {
            mHalfSize = h / 2 - mItemPaddingSize;
            mItemSize = mHalfSize - mItemPaddingSize / 2;

            updateGridView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The media cursor is released on detach, so it is queried here on each attach.
        // loadInBackground runs the query synchronously on the calling thread.
        if (mAdapter != null && mCursorLoader != null && mAdapter.getCursor() == null) {
            mAdapter.changeCursor(mCursorLoader.loadInBackground());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAdapter != null) {
            // changeCursor closes the previous cursor, so the media query is released while the
            // view is off screen and getCursor() is null again for the next attach.
            mAdapter.changeCursor(null);
        }
        super.onDetachedFromWindow();
    }

    public class ImageGlleryAdapter extends SimpleCursorAdapter {

        private LayoutInflater mLayoutInflater;
        private int mLayout;
        /**
         * File paths of the selected photos; the list outlives cursor changes, and bindView checks
         * it to draw the check mark on recycled cells.
         */
        public List<String> mSelectedList;

        public ImageGlleryAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to,
                int flags) {
            super(ctx, layout, c, from, to, flags);

            mLayout = layout;
            mLayoutInflater = LayoutInflater.from(ctx);
            mSelectedList = new ArrayList<String>();
        }

        // override newView(): inflate the layout for a single cell of the grid.
        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

            final View view = mLayoutInflater.inflate(mLayout, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            return view;
        }

        // Binds the image, cell size and selection state of a single cell.
        @Override
        public void bindView(View view, Context ctx, Cursor c) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Recycled cells carry a previous row's data, so the cursor and path are overwritten
            // before anything else.
            holder.cursor = c;
            holder.picture = null;

            RelativeLayout.LayoutParams lp = (LayoutParams) holder.img_photo.getLayoutParams();
            lp.width = mItemSize;
            lp.height = mItemSize;
            holder.img_photo.setLayoutParams(lp);

            holder.picture = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

            if (!TextUtils.isEmpty(holder.picture)) {
                String imageUrl = "file://" + holder.picture;
                Glide.with(mContext).load(imageUrl).listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model,
                            Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                            Target<GlideDrawable> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {

                        // For a GIF only the first frame is shown, as a still bitmap. Returning
                        // true tells Glide the result is handled, so it does not set the animated
                        // drawable itself. Other images return false and Glide shows them
                        // normally; load errors fall back to the empty-gallery icon.
                        if (holder.img_photo != null && resource != null
                                && resource instanceof GifDrawable) {
                            GifDrawable gif = (GifDrawable) resource;
                            if (gif != null) {
                                holder.img_photo.setImageBitmap(gif.getFirstFrame());
                                return true;
                            }
                        }
                        return false;
                    }
                }).error(R.drawable.gallery_image_empty_icon).into(holder.img_photo);
            }

            // Selection is redrawn from mSelectedList on every bind, so it survives scrolling and
            // cursor reloads.
            if (mSelectedList.contains(holder.picture)) {
                holder.img_select.setSelected(true);
            } else {
                holder.img_select.setSelected(false);
            }

            holder.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the cell root, whose tag is the holder set in newView, so the path
                    // reported is the one last bound to this cell.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Cursor cursor = holder.cursor;
                    if (cursor != null) {
                        if (mListener != null) {
                            mListener.onItemClick(holder.picture);
                        }
                    }
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Toggles the path: a present path is removed and a missing one added, and the return
         * value is the new selected state. Example: two calls with the same path return true, then
         * false. With isNotify set, the visible cells rebind so their check marks update.
         */
        public boolean setImageSelected(String value, boolean isNotify) {
            boolean isContains = mSelectedList.contains(value);
            if (isContains) {
                mSelectedList.remove(value);
            } else {
                mSelectedList.add(value);
            }

            if (isNotify) {
                notifyDataSetChanged();
            }

            return !isContains;
        }

        private class ViewHolder {
            public View view;
            public Cursor cursor;

            public ImageView img_photo;
            public ImageView img_select;

            public String picture;

            ViewHolder(View view) {
                this.view = view;

                img_photo = (ImageView) view.findViewById(R.id.img_photo);
                img_select = (ImageView) view.findViewById(R.id.img_select);
            }
        }
    }

    public void setListener(OnImageGalleryListener listener) {
        mListener = listener;
    }

    public interface OnImageGalleryListener {
        public void onItemClick(String picture);
    }

    /**
     * Needs mAdapter, which exists only after onFinishInflate has built the grid.
     */
    public boolean setImageSelected(String value, boolean isNotify) {
        return mAdapter.setImageSelected(value, isNotify);
    }
}
