/*
 * One slot in a row of images for a post being written. It shows a picked image with a delete
 * button or, when marked last, only an add button. The owner sets the index, image path and last
 * flag, then calls updateView to apply visibility. Clicks report back through the listener,
 * together with the stored index.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;

public class AdviceWriteImageView extends MainBaseView {
	
	public interface OnAdviceWriteImageViewListener {
		public void onDeleteClick(int index);
		public void onAddClick();
	}
	
	ImageView img_image;
	ImageButton btn_delete, btn_add;
	private String mImagePath;
	private boolean mIsLast;
	private int mIndex;
	private OnAdviceWriteImageViewListener mListener;
	
	public AdviceWriteImageView(Context context) {
		super(context);
		initialize();
	}
	
	public AdviceWriteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdviceWriteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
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
	
	private void initialize() {
		
	}
	
	private void initComponents() {
		initCommonView();
	}
	
	private void initCommonView() {
		img_image = (ImageView)findViewById(R.id.img_image);
		btn_delete = (ImageButton)findViewById(R.id.btn_delete);
		btn_add = (ImageButton)findViewById(R.id.btn_add);
		
		btn_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, clicks are ignored. Delete reports the index last passed
				// to setIndex.
				if (mListener != null) {
					mListener.onDeleteClick(mIndex);
				}
			}
		});
		
		btn_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAddClick();
				}
			}
		});
	}
	
	public void setIndex(int index) {
		mIndex = index;
	}
	
	public void setImagePath(String imagePath, boolean isLocal) {
		if (imagePath == null) {
			mImagePath = null;
			img_image.setImageDrawable(null);
		} else if (!imagePath.equalsIgnoreCase(mImagePath)) {
			mImagePath = imagePath;
			
			if (isLocal) {
				imagePath = "file://" + imagePath;
			}
			
			Glide.with(getContext()).load(imagePath).asBitmap().into(img_image);
		}
	}
	
	public void setLast(boolean isLast) {
		mIsLast = isLast;
	}
	
	public void setListener(OnAdviceWriteImageViewListener listener) {
		mListener = listener;
	}
	
	/**
	 * The last slot shows only the add button. Any other slot shows the image and the delete
	 * button together, and only when a path is set.
	 */
	public void updateView() {
		if (mIsLast) {
			img_image.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
			btn_add.setVisibility(View.VISIBLE);
		} else {
			if (mImagePath == null) {
				img_image.setVisibility(View.GONE);
				btn_delete.setVisibility(View.GONE);
			} else {
				img_image.setVisibility(View.VISIBLE);
				btn_delete.setVisibility(View.VISIBLE);
			}
			
			btn_add.setVisibility(View.GONE);
		}
	}

}
