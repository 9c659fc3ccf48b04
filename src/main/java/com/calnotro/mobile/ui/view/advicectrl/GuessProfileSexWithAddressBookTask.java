/*
 * Guesses a sex hint from the device contacts by counting entries whose text contains a kinship
 * keyword. A count of two or more for the first keyword gives "male". Otherwise, unless stopped,
 * the second keyword is counted, and two or more gives "female". If neither count reaches two, the
 * text stays empty. onPostExecute delivers the text to the listener once and then clears it.
 */
package com.calnotro.mobile.ui.view.advicectrl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.calnotro.mobile.common.task.BaseForegroundTask;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;

import java.lang.ref.WeakReference;

/**
 * 연락처 정보를 기반으로 성별 힌트를 구한다.<br>
 * 
 */
public class GuessProfileSexWithAddressBookTask extends BaseForegroundTask<Void, Void, Void> {

	private WeakReference<Context>	mContextWrapper;
	
	private IRunnable<String> mResultListener;
	private boolean					mUserCancelled	= false;

	/**
	 * 추정된 성별 결과 값
	 */
	private String mSexText = "";
	
	public GuessProfileSexWithAddressBookTask(Context context, IRunnable<String> listener) {
		mContextWrapper = new WeakReference<Context>(context);
		mResultListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mContextWrapper.get() != null) {
			// 한국어 호칭을 기본으로 추정.
			String manKeywords = "누나";
			// Example: a count of 1 is below two, so the second keyword is checked next; a count
			// of 3 sets "male" and skips the second query.
			int male = __getEntryCount(mContextWrapper.get(), manKeywords);
			
			if (male >= 2) {
				mSexText = "male";
			} else {
				if (isStop() == false) {
					String womanKeyword = "언니";
					int female =  __getEntryCount(mContextWrapper.get(), womanKeyword);
					
					if (female >= 2) {
						mSexText = "female";
					}
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * 연락처 이름에 키워드가 포함된 항목 수를 구한다. 없으면 data2 값에서 다시 찾는다.
	 * 
	 * @return 키워드가 포함된 항목 수
	 */
	private int __getEntryCount(final Context context, 
										final String keyword) {
		// Stays 0 if the query throws, which then triggers the DATA2 fallback.
		int nSize = 0;

		// 연락처를 읽어와 키워드에 들어맞는 내용이 있는가
		// 한국어를 기본으로 추정.
		String[] projection = new String[] { Contacts._ID,
											 Contacts.DISPLAY_NAME
		};
		
		// A single LIKE clause with the keyword escaped as a quoted literal between percent signs.
		String selection = Contacts.DISPLAY_NAME + " like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%");
		String[] selectionArgs = null;
		String sortOrder = null;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							projection,
							selection,
							selectionArgs, 
							sortOrder);
			// Uses only the row count, so no column values are read.
			nSize = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		
		// The fallback runs only when no display name matched, and its count replaces the name
		// count rather than adding to it; one name match returns 1 without checking DATA2.
		if (nSize == 0) {
			projection = new String[] { Data.DATA2 };

			selection = Data.DATA2 + " like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%");
			selectionArgs = null;
			sortOrder = null;

			try {
				cursor = context.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								projection, 
								selection,
								selectionArgs, 
								sortOrder);
				nSize = cursor.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}

		return nSize;
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		try {
			if (isStop()) return;
			
			// Marks the task finished so a later stopTask does not call cancel.
			mUserCancelled = true;

			if (null != mResultListener) {
				mResultListener.run(mSexText);
			}

		} finally {
			// Cleared even on the stopped path, so the listener runs at most once.
			mResultListener = null;
		}
	}

	public boolean isStop() {
		return (isCancelled() || mUserCancelled);
	}

	public void stopTask() {
		// Guarded so that repeated calls, or a call after delivery, do nothing.
		if (mUserCancelled == false) {
			mUserCancelled = true;
			cancel(false);
		}
	}

}
