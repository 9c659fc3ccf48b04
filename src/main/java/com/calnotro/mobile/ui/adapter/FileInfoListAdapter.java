/*
 * Shows file-transfer rows backed by a database cursor, in one of three layouts chosen by the list
 * type given at construction: finished files, files being served, or files being fetched. newView
 * inflates the layout for that type, and bindView fills it. bindView turns each cursor row into a
 * FileModel and, for served and fetched files, asks FilePeerManager for live peer counts, speeds
 * and progress. Button taps are not handled here but passed, with the list type and the row's
 * model, to the listener set through setListener. refresh swaps in a new cursor and closes the old
 * one.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;

public class FileInfoListAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Fixed for the adapter's lifetime; newView and bindView both branch on it, so the inflated
	 * layout always matches the binding branch used for it.
	 */
	private ChatsFileInfoActivity.FileListType mListType;

	private DatabaseManager mDB;
	private FilePeerManager mFilePeer;

	private OnFileInfoListListener mListener;

	/**
	 * Passing true lets CursorAdapter requery the cursor when its content changes.
	 */
	public FileInfoListAdapter(Context context, ChatsFileInfoActivity.FileListType listType, Cursor c) {
		super(context, c, true);
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mListType = listType;

		mDB = DatabaseManager.getInstance();
		mFilePeer = FilePeerManager.getInstance();
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		TextView txt_name = (TextView)ListViewUtils.getView(v, R.id.txt_name);
		TextView txt_state = (TextView)ListViewUtils.getView(v, R.id.txt_state);
		ImageView img_state = (ImageView)ListViewUtils.getView(v, R.id.img_state);
		TextView txt_current = (TextView)ListViewUtils.getView(v, R.id.txt_current);
		TextView txt_total = (TextView)ListViewUtils.getView(v, R.id.txt_total);

		// A fresh model is built on every bind, and the click listeners below capture this
		// instance, so a tap reports the row as it was at its last bind.
		final FileModel model = getItem(cursor);
		if (model != null) {
			txt_name.setText(model.fileName);

			ImageButton btn_cancel = (ImageButton)ListViewUtils.getView(v, R.id.btn_cancel);
			// Listeners are reassigned on every bind because rows are recycled and would otherwise
			// keep acting on the previous file's model.
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onFileCancelClick(mListType, model);
					}
				}
			});

			if (mListType == ChatsFileInfoActivity.FileListType.COMPLETE) {
				long total = model.fileSize;
				txt_total.setText(StringUtils.readableFileSize(total));

				ImageButton btn_play = (ImageButton)ListViewUtils.getView(v, R.id.btn_play);
				btn_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onFilePlayClick(mListType, model);
						}
					}
				});
			} else if (mListType == ChatsFileInfoActivity.FileListType.UPLOAD) {
				int count = mFilePeer.getUploadFileCount(model.fileName);
				txt_current.setText(mContext.getString(R.string.chat_file_user_count, count));

				long hour = TimeUtils.getUpdateTime(model.uploadTime);
				String timeout = mContext.getString(R.string.chat_file_exceeded_time_limit);
				String timeString;
				// Uploads older than 24 hours are marked with status 6 (expired)
				if (Constants.FILE_DEPLOY_EXPIRE <= hour) {
					// Once the age reaches the expiry constant, the row shows the timeout text and
					// writes status 6 to the database; that write repeats on every bind of an
					// expired row.
					timeString = mContext.getString(R.string.chat_file_time_remaining, timeout);
					mDB.getFileDAO().updateDeployStatus(model.fileName, 6L);

				} else {
					// Rows already stored as 6 but still inside the time window also show the
					// timeout text instead of a remaining-time countdown.
					if (model.status == 6) {
						timeString = mContext.getString(R.string.chat_file_time_remaining, timeout);
					} else {
						String time = TimeUtils.getFileRemainingTime(model.uploadTime); 
						timeString = mContext.getString(R.string.chat_file_time_remaining, time);
					}
				}

				txt_state.setText(timeString);
			} else {
				// Defaults used when FilePeerManager has no record for this name: this state
				// matches neither branch below, so the row shows zero sizes, no speed, no icon and
				// no pause action.
				int state = 11;
				long current = 0;
				long total = 0;

				// Reads the file afresh instead of using the cursor row, so progress and state
				// reflect the latest stored values.
				FileModel newModel = mFilePeer.getFileFromDB(model.fileName, false);
				if (newModel != null) {
					state = newModel.status;
					current = newModel.downloadSize;
					total = newModel.fileSize;
				}

				View v_progress = ListViewUtils.getView(v, R.id.v_progress);

				txt_current.setText(StringUtils.readableFileSize(current));
				txt_total.setText(StringUtils.readableFileSize(total));

				// The percentage is truncated to an int, then scaled back to 0..1. For 512 of 2048
				// bytes it gives 25, so scaleX is 0.25. With both sizes 0, the float division is
				// NaN, which the cast turns into 0.
				int per = (int)(((float)current / (float)total) * 100);
				float scaleX = per / 100.0f;
				// Pivot at the left edge, so the bar grows rightwards from its start rather than
				// out from its centre.
				v_progress.setPivotX(0.0f);
				v_progress.setScaleX(scaleX);

				ImageButton btn_pause = (ImageButton)ListViewUtils.getView(v, R.id.btn_pause);

				// 12: downloading, 13: paused
				if (state == 12) {
					img_state.setVisibility(View.VISIBLE);

					// Speed is looked up by file name and peer, and shown as a readable size with
					// a "/s" suffix.
					long rate = mFilePeer.getDownloadFileSpeed(model.fileName, model.peerId);
					String rateString = String.format("%s/s", StringUtils.readableFileSize(rate));
					txt_state.setText(rateString);

					btn_pause.setImageResource(R.drawable.button_file_pause);
					btn_pause.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onFilePauseClick(mListType, model);
							}
						}
					});
				} else if (state == 13) {
					img_state.setVisibility(View.GONE);
					
					txt_state.setText(mContext.getString(R.string.chat_file_text_pause));

					btn_pause.setImageResource(R.drawable.button_file_restart);
					btn_pause.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onFileResumeClick(mListType, model);
							}
						}
					});
				} else {
					img_state.setVisibility(View.GONE);
					txt_state.setText("");
					// Clearing the listener stops a recycled row from pausing or resuming a file
					// it no longer shows; the button image keeps whatever was set last.
					btn_pause.setOnClickListener(null);
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int resId;

		if (mListType == ChatsFileInfoActivity.FileListType.COMPLETE) {
			resId = R.layout.cell_file_complete_item;
		} else if (mListType == ChatsFileInfoActivity.FileListType.UPLOAD) {
			resId = R.layout.cell_file_upload_item;
		} else {
			resId = R.layout.cell_file_download_item;
		}

		// Passing the parent with attachToRoot false applies the list's layout parameters while
		// leaving attachment to the list itself.
		View v = mInflater.inflate(resId, parent, false);
		return v;
	};

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void refresh(Cursor cursor) {
		// swapCursor is not overridden in this class, so the old cursor comes back open and this
		// method must close it.
		Cursor oldCursor = swapCursor(cursor);
		if(oldCursor != null ) {
			oldCursor.close();
		}

		notifyDataSetChanged();
	}

	public void setListener(OnFileInfoListListener listener) {
		mListener = listener;
	}

	/**
	 * Maps the cursor's current row into a new FileModel; the caller must have moved the cursor to
	 * the wanted row first.
	 */
	public FileModel getItem(Cursor cursor) {
		FileModel model = new FileModel();
		model.setCursor(cursor);

		return model;
	}

	/**
	 * Each callback receives the adapter's list type and the row's model as captured at bind time.
	 */
	public interface OnFileInfoListListener {
		public void onFilePlayClick(ChatsFileInfoActivity.FileListType type, FileModel model);
		public void onFileCancelClick(ChatsFileInfoActivity.FileListType type, FileModel model);
		public void onFileResumeClick(ChatsFileInfoActivity.FileListType type, FileModel model);
		public void onFilePauseClick(ChatsFileInfoActivity.FileListType type, FileModel model);
	}
}
