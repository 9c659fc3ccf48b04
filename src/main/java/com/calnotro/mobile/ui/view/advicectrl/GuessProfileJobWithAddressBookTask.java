/*
 * Guesses a job hint from the device contacts by checking whether any one of three title keywords
 * appears in at least two contact display names, with a second pass over the DATA2 column of
 * contact data rows when the names give no hit. doInBackground sets mJobText only on a hit, so the
 * result stays empty otherwise. onPostExecute hands that text to the listener once and then drops
 * the listener. isStop combines the base class's cancellation with mUserCancelled, and the
 * scanning loops poll it so they can exit early.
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
 * 연락처 정보를 기반으로 직업 힌트를 구한다.<br>
 * 
 */
public class GuessProfileJobWithAddressBookTask extends BaseForegroundTask<Void, Void, Void> {

	/**
	 * Weak reference so the task does not keep the context alive; if it has been collected,
	 * doInBackground skips both queries and the result stays empty.
	 */
	private WeakReference<Context>	mContextWrapper;
	
	private IRunnable<String> mResultListener;
	/**
	 * Set by stopTask and also by onPostExecute after delivery, so a stopTask call after
	 * completion does not call cancel again.
	 */
	private boolean					mUserCancelled	= false;

	/**
	 * 추정된 직업 결과 값
	 */
	private String mJobText = "";
	
	public GuessProfileJobWithAddressBookTask(Context context, IRunnable<String> listener) {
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
			String[] keywords ={"과장", "차장", "팀장"};
			boolean hasJobInfo =  hasRepeatedKeyword(mContextWrapper.get(), keywords);
			
			if (hasJobInfo) {
				mJobText = "salaryman";
			}
		}
		
		return null;
	}
	
	
	/**
	 * 연락처의 이름 또는 data2 값에 같은 키워드가 두 번 이상 포함되어 있는지를 확인한다.
	 * 
	 * @return 같은 키워드가 두 번 이상 발견되면 true
	 */
	private boolean hasRepeatedKeyword(final Context context, 
										final String[] keywords) {
		// Becomes true as soon as any single keyword reaches a count of two within one pass.
		boolean hasJobInfo = false;

		// 연락처를 읽어와 키워드에 들어맞는 내용이 있는가
		// 한국어를 기본으로 추정.
		String[] projection = new String[] { Contacts._ID,
											 Contacts.DISPLAY_NAME
		};
		
		// Produces one LIKE clause per keyword joined by OR, each pattern wrapped in percent signs
		// and escaped as a quoted literal, e.g. "display_name like '%k1%' OR display_name like
		// '%k2%' OR ...".
		final StringBuffer selection = new StringBuffer();
		for (int i=0; i<keywords.length; i++) {
			if (i > 0) {
				selection.append(" OR ");
			}
			
			selection.append(Contacts.DISPLAY_NAME + " like ");
			selection.append(DatabaseUtils.sqlEscapeString("%" + keywords[i] + "%"));
		}
		
		
		String[] selectionArgs = null;
		String sortOrder = null;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							projection,
							selection.toString(),
							selectionArgs, 
							sortOrder);
			
			// 각각의 키워드에 따라 2개 이상 있는지를 검사하기 위한 변수 초기화
			int[] vInitKwds = new int[keywords.length];
			
			int nameColumn = cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
			// Stops at the first keyword that reaches two, or when a stop is requested, without
			// reading the remaining rows.
			while ((cursor.moveToNext()) && (hasJobInfo==false)) {
				
				final String name = cursor.getString(nameColumn);
				// 이름 하나당 처음 일치한 키워드만 센다
				for (int i=0; i<keywords.length; i++) {
					// match
					if (name.contains(keywords[i])) {
						// Because of the break below, each name counts only toward its first
						// matching keyword: names "X k1" and "Y k1" give k1=2 and a hit, while "k1
						// k2" and "Z k2" give k1=1, k2=1 and no hit.
						vInitKwds[i]++;
						
						if (vInitKwds[i] >= 2) {
							hasJobInfo = true;
						}
						break;
					}
				}
				
				if (isStop()) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception here, such as a null cursor or a null name, is printed and the pass
			// ends with whatever hasJobInfo held.
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		
		// The DATA2 pass runs only when not stopped and the name pass found nothing; its counts
		// restart at zero, so one name hit plus one DATA2 hit is not enough.
		if (!isStop()) {
			if (!hasJobInfo) {
				projection = new String[] { Data.DATA2 };

				// Clears the buffer so the DATA2 clauses replace the name clauses instead of being
				// appended after them.
				selection.delete(0, selection.length());
				for (int i=0; i<keywords.length; i++) {
					if (i > 0) {
						selection.append(" OR ");
					}
					
					selection.append(Data.DATA2 + " like ");
					selection.append(DatabaseUtils.sqlEscapeString("%" + keywords[i] + "%"));
				}
				
				selectionArgs = null;
				sortOrder = null;

				try {
					cursor = context.getContentResolver()
							.query(ContactsContract.Data.CONTENT_URI,
									projection, 
									selection.toString(),
									selectionArgs, 
									sortOrder);

					// 각각의 키워드에 따라 2개 이상 있는지를 검사하기 위한 변수 초기화
					int[] vInitKwds = new int[keywords.length];
					
					int data2Column = cursor.getColumnIndexOrThrow(Data.DATA2);
					while ((cursor.moveToNext()) && (hasJobInfo == false)) {
						
						final String name = cursor.getString(data2Column);
						// 값 하나당 처음 일치한 키워드만 센다
						for (int i=0; i<keywords.length; i++) {
							// match
							if (name.contains(keywords[i])) {
								vInitKwds[i]++;
								
								if (vInitKwds[i] >= 2) {
									hasJobInfo = true;
								}
								break;
							}
						}
						
						if (isStop()) {
							break;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
				
			}
		}

		return hasJobInfo;
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		try {
			if (isStop()) return;
			
			// Marks the task finished so a later stopTask does nothing.
			mUserCancelled = true;

			if (null != mResultListener) {
				mResultListener.run(mJobText);
			}

		} finally {
			// Runs even when stopped, so the listener is called at most once and is not held after
			// completion.
			mResultListener = null;
		}
	}

	public boolean isStop() {
		return (isCancelled() || mUserCancelled);
	}

	public void stopTask() {
		if (mUserCancelled == false) {
			mUserCancelled = true;
			cancel(false);
		}
	}

}
