/*
 * Shows the device's audio files as a grid of album-art cells, each cell's side set from half the
 * keyboard height and later from half this view's own height. After inflation, initComponents
 * works out the sizes, builds the grid with an adapter that has no cursor, and attaches an
 * empty-state view. Only setSelected(true) queries the media store and hands the cursor to the
 * adapter. bindView reads each row's path, name and album id, then loads the album art. Tapping a
 * cell reports that path and any captured bitmap to the listener. The cell size fields are shared
 * by updateGridView and bindView.
 */
package com.calnotro.mobile.ui.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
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

public class MusicGalleryView extends RelativeLayout
{

    protected final String TAG = getClass().getSimpleName();
    /**
     * Stays null until setListener is called; the cell click handler checks for null before using
     * it.
     */
    private OnMusicGalleryListener mListener;

    private TwoWayGridView mGridView;
    private VideoGlleryAdapter mAdapter;

    /**
     * Spacing between cells: 3dp converted to pixels.
     */
    private int mItemPaddingSize;
    private int mItemSize;
    /**
     * Half of the available height minus the padding, so that two rows plus spacing fit.
     */
    private int mHalfSize;

    public interface OnMusicGalleryListener
    {

        /**
         * path comes from the DATA column; icon is null if the album art has not loaded yet,
         * failed, or did not come back as a bitmap.
         */
        void onItemClick(String path, Bitmap icon);

    }

    public MusicGalleryView(Context context)
    {
        super(context);
        initialize();
    }

    public MusicGalleryView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MusicGalleryView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Child views can only be found once inflation has finished. Any exception is printed and
     * swallowed, which leaves setup partly done.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        try
        {
            initComponents();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {

    }

    private void initComponents()
    {
        // Item Size
        mItemPaddingSize = (int) DeviceUtils.convertDpToPixel(3, getContext());
        // For example, a keyboard height of 600px and padding of 6px give half = 300 - 6 = 294 and
        // item = 294 - 3 = 291, so two rows take 2*291 + 6 = 588px.
        mHalfSize = KeyboardHelper.getInstance().getHeight() / 2 - mItemPaddingSize;
        mItemSize = mHalfSize - (int) (mItemPaddingSize / 2);

        // A failure here is dropped without logging, and initEmptyView still runs afterwards.
        try
        {
            initGridView();

        } catch (Exception ex)
        {

        }

        initEmptyView();
    }

    private void initGridView()
    {
        mGridView = (TwoWayGridView) findViewById(R.id.gridview);

        // Applies the sizes computed in initComponents before the adapter is attached.
        updateGridView();

        // The adapter starts with no cursor, so the grid stays empty until setSelected(true). from
        // and to are empty because bindView fills the cells itself.
        Cursor c = null;
        String[] from = new String[]
        { };
        int[] to = new int[]
        { };

        mAdapter = new VideoGlleryAdapter(getContext(), R.layout.cell_media_gallery_item, c, from, to, 0);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Queries all external audio rows (the selection is null) for the four columns bindView reads,
     * newest DATE_ADDED first. loadInBackground runs synchronously on whichever thread calls it.
     */
    private Cursor getCursor()
    {
        String[] proj =
        { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME };
        String selectionClause = null;
        String[] selectionArgs = {};
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";

        CursorLoader cursorLoader = new CursorLoader(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                selectionClause, selectionArgs, sortOrder);

        Cursor cursor = cursorLoader.loadInBackground();

        return cursor;

    }

    /**
     * Does nothing until the grid has been found. invalidateViews forces cells to rebind, so
     * bindView picks up the new mItemSize.
     */
    private void updateGridView()
    {
        if (mGridView != null)
        {
            mGridView.setRowHeight(mItemSize);
            mGridView.setColumnWidth(mItemSize);
            mGridView.setVerticalSpacing(mItemPaddingSize);
            mGridView.setHorizontalSpacing(mItemPaddingSize);
            mGridView.invalidateViews();
        }
    }

    /**
     * A ViewStub can be inflated only once. The inflated view starts GONE because the grid's
     * setEmptyView shows or hides it according to whether the adapter is empty.
     */
    private void initEmptyView()
    {
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);
        View emptyView = emptyStub.inflate();
        emptyView.setVisibility(View.GONE);

        TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);
        txt_list_empty.setText(getContext().getString(R.string.gallery_empty_music));

        mGridView.setEmptyView(emptyView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a height change matters. Here the size comes from this view's height instead of the
        // keyboard's: with h = 500 and padding 6, half = 244 and item = 241.
        if (oldh != h)
        {
            mHalfSize = h / 2 - mItemPaddingSize;
            mItemSize = mHalfSize - (int) (mItemPaddingSize / 2);

            updateGridView();
        }
    }

    public void setListener(OnMusicGalleryListener l)
    {
        mListener = l;
    }

    /**
     * Does not call super, so the view's selected state is not stored. true runs a fresh query and
     * swaps the cursor in with changeCursor, which closes the previous one. false only refreshes
     * the cells already shown.
     */
    @Override
    public void setSelected(boolean selected)
    {
        if (selected)
        {
            Cursor c = getCursor();
            mAdapter.changeCursor(c);
        }
        mAdapter.notifyDataSetChanged();
        mGridView.invalidateViews();
    }

    /**
     * Builds each cell by hand in newView and bindView rather than through the from/to column
     * mapping.
     */
    public class VideoGlleryAdapter extends SimpleCursorAdapter
    {

        /**
         * Kept because newView inflates the layout itself.
         */
        private int mLayout;
        private LayoutInflater mLayoutInflater;

        public VideoGlleryAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);

            mLayout = layout;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // The holder and one shared click listener are attached once per inflated view;
            // bindView refills the holder each time the view is reused.
            View view = mLayoutInflater.inflate(mLayout, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            view.setOnClickListener(mClickListener);

            return view;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // Save Cursor
            holder.cursor = cursor;

            // Init
            holder.file = null;
            // Cleared so that a reused cell does not report the previous row's art before the new
            // load finishes.
            holder.thumbnail = null;

            // View Image Size
            LayoutParams lp = (LayoutParams) holder.img_photo.getLayoutParams();
            // Sized from the current mItemSize so cells follow any change made in onSizeChanged;
            // the title strip gets the same width.
            lp.width = mItemSize;
            lp.height = mItemSize;
            holder.img_photo.setLayoutParams(lp);

            LayoutParams tlp = (LayoutParams) holder.rl_title.getLayoutParams();
            tlp.width = mItemSize;
            holder.rl_title.setLayoutParams(tlp);

            int col_index = 0;
            // Get File
            col_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            String file = cursor.getString(col_index);
            holder.file = file;

            // Title
            col_index = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            String name = cursor.getString(col_index);
            holder.txt_title.setText(name);

            // Thumb
            col_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumId = cursor.getInt(col_index);

            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            // Appends the album id as the last path segment; for example, album 42 adds "/42".
            Uri albumArtUri = ContentUris.withAppendedId(artworkUri, albumId);

            // Both callbacks return false, so Glide still sets the loaded image or the error
            // drawable itself. On failure the error icon is shown and thumbnail stays null.
            Glide.with(mContext).load(albumArtUri).listener(new RequestListener<Uri, GlideDrawable>()
            {

                @Override
                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource)
                {

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable glideDrawable, Uri model, Target<GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource)
                {
                    if (holder.img_photo != null && glideDrawable != null)
                    {
                        // Only bitmap-backed drawables are captured; any other drawable type
                        // leaves thumbnail null.
                        if (glideDrawable instanceof GlideBitmapDrawable)
                        {
                            GlideBitmapDrawable bd = (GlideBitmapDrawable) glideDrawable;
                            holder.thumbnail = bd.getBitmap();
                        }
                    }

                    return false;
                }
            }).error(R.drawable.gallery_music_empty_icon).into(holder.img_photo);
        }

        private OnClickListener mClickListener = new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ViewHolder holder = (ViewHolder) v.getTag();
                Cursor cursor = holder.cursor;
                // Fires only after the cell has been bound at least once and a listener is set.
                if (cursor != null && mListener != null)
                {
                    mListener.onItemClick(holder.file, holder.thumbnail);
                }
            }
        };

        /**
         * Caches the child views of a cell and carries the path and bitmap of the row last bound
         * to it.
         */
        private class ViewHolder
        {
            // Common
            public Cursor cursor;
            public String file;
            public Bitmap thumbnail;

            // Thumb
            public View rl_title;
            public ImageView img_photo;
            public TextView txt_title;

            ViewHolder(View view)
            {

                img_photo = (ImageView) view.findViewById(R.id.img_photo);
                txt_title = (TextView) view.findViewById(R.id.txt_title);
                rl_title = view.findViewById(R.id.rl_title);

            }
        }
    }

}
