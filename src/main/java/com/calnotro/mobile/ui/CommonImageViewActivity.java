/*
 * Shows a pager of image URIs passed in the intent. It opens at a given index and, when there are
 * several images, shows a "current/total" title. The inner adapter inflates each page, starts a
 * frame-animation spinner and hands the URI to Glide, hiding the spinner on success or failure.
 * When the useSave extra is true, a long press opens a confirm dialog that downloads the image
 * into the public Pictures directory through the activity's download manager; otherwise the window
 * is marked secure. Closing returns the current page index to the caller, and onDestroy releases
 * the download manager.
 */
package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.ui.custom.HackyViewPager;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class CommonImageViewActivity extends BaseActivity {

	/**
	 * Key under which the pager's locked state is written in onSaveInstanceState.
	 */
	private static final String ISLOCKED_ARG = "isLocked";

	/**
	 * Read from the "useSave" extra; true enables long-press saving, false adds FLAG_SECURE so the
	 * window content is kept out of screenshots and non-secure displays.
	 */
	private boolean mUseSave;
	private ViewPager mViewPager;
	private ThinDownloadManager mDownloadManager;
	private ArrayList<String> mImageList;
	TextView txt_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class reports a restart, no view or listener is set up here and the fields
		// below keep their default null values.
		if (!mIsRestart) {
			setContentView(R.layout.activity_common_image_view);
			overridePendingTransition(R.anim.anim_window_zoom_in,
					R.anim.anim_window_dummy);

			// getExtras is used without a null check, so the launching intent must carry extras,
			// and imageList must be present because the adapter's getCount reads its size.
			Bundle args = getIntent().getExtras();
			mUseSave = args.getBoolean("useSave", false);
			int selectIndex = args.getInt("selectIndex");
			mImageList = args.getStringArrayList("imageList");

			if (!mUseSave) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_SECURE);
			}

			mDownloadManager = new ThinDownloadManager();
			// The layout must hold a HackyViewPager for this cast to succeed, and
			// onSaveInstanceState relies on that type.
			mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
			final ImagePagerAdapter adapter = new ImagePagerAdapter(
					getBaseContext());
			mViewPager.setAdapter(adapter);
			// Set after the adapter is attached; false jumps straight to the page without a scroll
			// animation.
			mViewPager.setCurrentItem(selectIndex, false);

			txt_title = (TextView) findViewById(R.id.txt_title);

			// Titles are 1-based: opening at selectIndex 2 of 5 images shows "3/5", while a single
			// image hides the title and registers no page listener.
			final int count = adapter.getCount();
			if (count > 1) {
				txt_title.setVisibility(View.VISIBLE);
				updateTitle(selectIndex + 1, count);

				mViewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int arg0) {
								updateTitle(arg0 + 1, count);
							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {

							}

							@Override
							public void onPageScrollStateChanged(int arg0) {

							}
						});
			} else {
				txt_title.setVisibility(View.GONE);
			}

			ImageButton btn_close = (ImageButton) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// The result is -1 (RESULT_OK) carrying the page showing at close, e.g. after swiping from
		// index 0 to 3 the caller receives 3.
		Intent mIntent = new Intent();
		mIntent.putExtra("selectIndex", mViewPager.getCurrentItem());
		setResult(-1, mIntent);

		finish();
		// Called after finish so the zoom-out animation replaces the default exit transition.
		overridePendingTransition(R.anim.anim_window_dummy,
				R.anim.anim_window_zoom_out);

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Shutdown download manager, don't forget it !
		if (mDownloadManager != null)
			mDownloadManager.release();
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// DIALOG SAVE OR NOT
	// ///////////////////////////////////////////////////////////////////////////////////

	@SuppressLint("SimpleDateFormat")
	private void showMenuDialog(final String imageUri) {
		CommonDialog dialog = new CommonDialog(this);
		final String message = getString(R.string.image_viewer_save_text);
		dialog.setMessage(message);
		dialog.setDefaultButtonText();
		dialog.setOnDialogListener(new OnDialogListener() {

			@Override
			public void onClick(int index) {
				// Index 1 from the dialog listener starts the download; every other index only
				// lets the dialog close.
				switch (index) {
				case 1:
					showLoading();

					// Get File Save Path
					File dir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					// The file is named from a timestamp with second resolution plus the source
					// extension, so two saves of the same type in the same second produce the same
					// file name.
					SimpleDateFormat simpleDate = new SimpleDateFormat(
							"yyyy_MM_dd_HH_mm_ss");
					String strDate = simpleDate.format(new Date());

					String extension = StringUtils.getFileExtension(imageUri);
					// Falls back to "jpg" when the helper returns an empty or null extension.
					if (TextUtils.isEmpty(extension)) {
						extension = "jpg";
					}

					final String fileName = strDate + "." + extension;
					final File file = new File(dir, fileName);

					// File defined by filePath and fileName
					final Uri downloadUri = Uri.parse(imageUri);
					final Uri destinationUri = Uri.parse(file.getAbsolutePath());
					DownloadRequest downloadRequest = new DownloadRequest(
							downloadUri)
							.setRetryPolicy(new DefaultRetryPolicy())
							.setDestinationURI(destinationUri)
							.setPriority(DownloadRequest.Priority.HIGH)
							.setDownloadListener(new DownloadStatusListener() {

								@Override
								public void onDownloadComplete(int id) {
									// Broadcasting a media-scan intent for the new file lets the
									// device gallery index it.
									Intent mediaScanIntent = new Intent(
											"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
									Uri contentUri = Uri.fromFile(file);
									mediaScanIntent.setData(contentUri);
									sendBroadcast(mediaScanIntent);

									hideLoading();
									ToastUtils
											.showToast(getString(R.string.image_viewer_save_toast));
								}

								@Override
								public void onDownloadFailed(int id,
										int errorCode, String errorMessage) {
									hideLoading();
									// The toast is skipped once the activity is finishing, but
									// hideLoading still runs.
									if (!isFinishing()) ToastUtils.showToast(errorMessage);
								}

								@Override
								public void onProgress(int id,
										long totalBytes, long downlaodedBytes,
										int progress) {
								}

							});
					// Queued on the manager created in onCreate, which onDestroy releases.
					mDownloadManager.add(downloadRequest);

					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	private void updateTitle(int current, int total) {
		// Formats both numbers with %d, e.g. (3, 5) gives "3/5".
		String title = String.format("%d/%d", current, total);
		txt_title.setText(title);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// VIEWPAGER APAPTER
	// ///////////////////////////////////////////////////////////////////////////////////

	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public ImagePagerAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		private void showImageLoading(View rl_image_loading,
				View img_image_loading) {
			// The spinner's background must be an AnimationDrawable; any exception, including a
			// failed cast, is swallowed and leaves the spinner as it was.
			try {
				rl_image_loading.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) img_image_loading
						.getBackground();
				frameAnimation.start();
			} catch (Exception e) {
			}
		}

		private void hideImageLoading(View rl_image_loading,
				View img_image_loading) {
			try {
				rl_image_loading.setVisibility(View.GONE);
				AnimationDrawable frameAnimation = (AnimationDrawable) img_image_loading
						.getBackground();
				if (frameAnimation.isRunning()) {
					frameAnimation.stop();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public int getCount() {
			// Reads the activity's list directly, so the page count always follows mImageList.
			return mImageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent and then added to the container by hand; the returned
			// layout is also the page key that isViewFromObject compares.
			final View imageLayout = mInflater.inflate(
					R.layout.view_common_image_item, null);
			final PhotoView photoView = (PhotoView) imageLayout
					.findViewById(R.id.iv_photo);

			final View rl_image_loading = imageLayout
					.findViewById(R.id.rl_image_loading);
			final View img_image_loading = imageLayout
					.findViewById(R.id.img_image_loading);

			container.addView(imageLayout);

			final String imageUri = mImageList.get(position);
			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (mUseSave) {
						showMenuDialog(imageUri);
					}
					// Returning false leaves the long click unconsumed; with useSave false nothing
					// else happens.
					return false;
				}

			});
			showImageLoading(rl_image_loading, img_image_loading);
			// post defers the Glide request to a later pass of the UI thread's queue, after the
			// page has been added to the container.
			photoView.post(new Runnable() {

				@Override
				public void run() {
					Glide.with(getBaseContext())
							.load(imageUri)
							.into(new GlideDrawableImageViewTarget(photoView) {
								@Override
								public void onResourceReady(
										GlideDrawable resource,
										GlideAnimation<? super GlideDrawable> animation) {
									// super puts the drawable on the PhotoView before the spinner
									// is hidden; onLoadFailed hides it as well, so a finished
									// request never leaves the spinner showing.
									super.onResourceReady(resource, animation);
									hideImageLoading(rl_image_loading,
											img_image_loading);
								}

								@Override
								public void onLoadFailed(Exception e,
										Drawable errorDrawable) {
									super.onLoadFailed(e, errorDrawable);
									hideImageLoading(rl_image_loading,
											img_image_loading);
								}
							});

				}
			});

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pairs with instantiateItem, where the object is the inflated layout itself.
			container.removeView((View) object);
		}
	}

	private boolean isViewPagerActive() {
		// instanceof is false for null, so this is true only once onCreate has assigned a
		// HackyViewPager.
		return (mViewPager != null && mViewPager instanceof HackyViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG,
					((HackyViewPager) mViewPager).isLocked());
		}
		super.onSaveInstanceState(outState);
	}
}
