/*
 * Stores and queries friend rows in the FRIEND_LIST SQLite table, encrypting contact fields (ipn,
 * email, some_id, phone and email lists) on the way in and decrypting them on the way out. Writes
 * pass models through doEncrypt, which sets the encrypt flag to 1 only when both network keys
 * exist. Reads build a FriendModel from each cursor row, run doDecrypt and usually convert it to
 * FriendData. Because a row may hold plain or encrypted values, contact lookups bind both the
 * plain value and its doEncrypt(String) form and pick one by the row's encrypt flag.
 * Cursor-returning methods leave the cursor for the caller to close.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.FriendHeaderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Works through the inherited mDb handle, the mDbHelper cipher calls and the mKeyHelper keys; each
 * method opens the database itself before touching mDb.
 */
public class FriendDAO extends BaseDAO {

	public FriendDAO(DatabaseHelper dbHelper) {
		super(dbHelper);
	}

	/* Table Name */
	private static final String TABLE_NAME = "FRIEND_LIST";

	/* Column name */
	private static final String ID = "_id";
	/**
	 * Public column names, usable from outside as the column argument of updateStatus.
	 */
	public static final String CALL_NAME = "call_name";
	public static final String BLOCK_FLAG = "block_flag";
	public static final String FAVORITE_FLAG = "favorite_flag";
	public static final String HIDE_FLAG = "hide_flag";
	private static final String ANONY_CONTACT_TIME = "anony_contact_time";
	private static final String ANONY_CONTACT_TIME_OUT = "anony_contact_time_out";
	private static final String SOME_ID = "some_id";
	private static final String IPN = "ipn";
	private static final String EMAIL = "email";
	private static final String VOTE_COUNT = "vote_count";
	private static final String ENCRYPT = "encrypt";
	private static final String CINDEX = "cindex";
	public static final String SOMEID_FLAG = "someid_flag";
	private static final String DISPLAY_NAME = "display_name";
	private static final String NICK_NAME = "nick_name";
	private static final String NATION_CODE = "nation_code";
	private static final String EXTRA_PNS = "extra_pns";
	private static final String PRIVATE_FLAG = "private_flag";
	private static final String PRIMARY_PN = "primary_pn";
	private static final String EXTRA_EMAILS = "extra_emails";
	private static final String PRIMARY_EMAIL = "primary_email";
	private static final String UPDATE_TIME = "update_time";
	private static final String SORT_SECTION = "sort_section";
	private static final String SORT_KEY = "sort_key";
	private static final String SINDEX = "sindex";
	private static final String SEARCH_TEXT = "search_text";

	/**
	 * Resolved once when the class loads, from the query_friend_list_order resource, so
	 * UIApplication.getInstance() must already return the application by then; it is the ORDER BY
	 * text for the list queries here.
	 */
	public static final String QUERY_FRIEND_LIST_ORDER = UIApplication.getInstance().getString(R.string.query_friend_list_order);

	// create encrypt field
	public FriendModel doEncrypt(FriendModel data) {
		// Mutates and returns the same model, so the caller's object holds ciphertext afterwards.
		// Both keys must be non-null; otherwise encrypt is set to 0 and every field stays as
		// given.
		byte[] bySharedKey = mKeyHelper.getNetSharedKey();
		byte[] byAuthKey = mKeyHelper.getNetAuthKey();
		if (bySharedKey != null && byAuthKey != null) {
			data.encrypt = 1;

			// Nulls become "" so getBytes cannot fail; an empty field is therefore still passed
			// through mDbHelper.encrypt like any other.
			data.ipn = data.ipn == null ? "" : data.ipn;
			data.email = data.email == null ? "" : data.email;
			data.some_id = data.some_id == null ? "" : data.some_id;

			data.primary_pn = data.primary_pn == null ? "" : data.primary_pn;
			data.extra_pns = data.extra_pns == null ? ""
					: data.extra_pns;
			data.primary_email = data.primary_email == null ? ""
					: data.primary_email;
			data.extra_emails = data.extra_emails == null ? ""
					: data.extra_emails;

			data.ipn = mDbHelper.encrypt(bySharedKey, byAuthKey,
					data.ipn.getBytes());
			data.email = mDbHelper.encrypt(bySharedKey, byAuthKey,
					data.email.getBytes());
			data.some_id = mDbHelper.encrypt(bySharedKey, byAuthKey,
					data.some_id.getBytes());

			data.primary_pn = mDbHelper.encrypt(bySharedKey,
					byAuthKey, data.primary_pn.getBytes());
			data.extra_pns = mDbHelper.encrypt(bySharedKey,
					byAuthKey, data.extra_pns.getBytes());
			data.primary_email = mDbHelper.encrypt(bySharedKey,
					byAuthKey, data.primary_email.getBytes());
			data.extra_emails = mDbHelper.encrypt(bySharedKey,
					byAuthKey, data.extra_emails.getBytes());
		} else {
			data.encrypt = 0;
		}
		return data;
	}

	// decrypt specific field
	public FriendModel doDecrypt(FriendModel data) {
		// Works in place only for rows flagged encrypt = 1 and only while both keys are available;
		// otherwise the model comes back unchanged, with any stored ciphertext left as is.
		byte[] bySharedKey = mKeyHelper.getNetSharedKey();
		byte[] byAuthKey = mKeyHelper.getNetAuthKey();

		if (bySharedKey != null && byAuthKey != null && data.encrypt == 1) {
			// Empty fields are skipped, so a blank column read from the cursor stays blank instead
			// of going to mDbHelper.decrypt.
			if (!TextUtils.isEmpty(data.ipn))
				data.ipn = mDbHelper.decrypt(bySharedKey, byAuthKey,
						data.ipn);

			if (!TextUtils.isEmpty(data.email))
				data.email = mDbHelper.decrypt(bySharedKey, byAuthKey,
						data.email);

			if (!TextUtils.isEmpty(data.some_id))
				data.some_id = mDbHelper.decrypt(bySharedKey,
						byAuthKey, data.some_id);

			if (!TextUtils.isEmpty(data.primary_pn))
				data.primary_pn = mDbHelper.decrypt(bySharedKey,
						byAuthKey, data.primary_pn);

			if (!TextUtils.isEmpty(data.extra_pns))
				data.extra_pns = mDbHelper.decrypt(bySharedKey,
						byAuthKey, data.extra_pns);

			if (!TextUtils.isEmpty(data.primary_email))
				data.primary_email = mDbHelper.decrypt(bySharedKey,
						byAuthKey, data.primary_email);

			if (!TextUtils.isEmpty(data.extra_emails))
				data.extra_emails = mDbHelper.decrypt(bySharedKey,
						byAuthKey, data.extra_emails);
		}

		return data;

	}

	/**
	 * Returns the new row id, or -1 when the insert throws; SQLiteDatabase.insert itself also
	 * returns -1 on failure.
	 */
	public long insert(FriendModel data) {
		// Encrypts in place before toValues, so the stored row and the caller's model both carry
		// the encrypted fields.
		doEncrypt(data);

		long result = -1L;
		openWritableDatabase();
		try {
			result = mDb.insert(TABLE_NAME, null, data.toValues());
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Rows are matched by sindex, so every row sharing that sindex is overwritten with the whole
	 * encrypted model; the result is the row count, or -1 on an exception.
	 */
	public long update(FriendModel data) {
		doEncrypt(data);

		long result = -1L;
		openWritableDatabase();
		String whereClause = SINDEX + " = ?";
		String[] whereArgs = new String[] { String.valueOf(data.sindex) };
		try {
			result = mDb.update(TABLE_NAME, data.toValues(), whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Values are written as given, without doEncrypt, so any contact field in them is stored
	 * exactly as passed.
	 */
	public long update(String sindex, ContentValues values) {
		long result = -1L;
		openWritableDatabase();
		String whereClause = SINDEX + " = ?";
		String[] whereArgs = new String[] { sindex };
		try {
			result = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Sets one integer column by name, e.g. updateStatus("42", BLOCK_FLAG, 1) puts block_flag = 1
	 * on rows whose sindex is "42"; the column string is used unchecked as the ContentValues key.
	 */
	public long updateStatus(String sindex, String column, int status) {
		ContentValues values = new ContentValues();
		values.put(column, status);

		return update(sindex, values);
	}

	/**
	 * Matches a local row by cindex with sindex '-1', or any row whose ipn or email matches in
	 * plain or encrypted form, so more than one row can change; values is written without
	 * doEncrypt.
	 */
	public long updateLocal(FriendData data, ContentValues values) {
		long result = -1L;
		openWritableDatabase();

		// args: cindex, then plain ipn/email (encrypt = 0), then encrypted ipn/email (encrypt = 1)
		String whereClause = String.format("(%s = ? AND %s = '-1') OR %s", CINDEX, SINDEX, getEncryptWhereQuery());
		String[] whereArgs = getLocalWhereArgs(data.cindex, data.ipn, data.email);
		try {
			result = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Clears hide_flag on every hidden row and returns how many changed, or -1 if the update
	 * throws.
	 */
	public long updateUnhideAll() {
		long result = -1L;
		openWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(HIDE_FLAG, 0);

		String whereClause = HIDE_FLAG + " = ?";
		String[] whereArgs = new String[] { "1" };
		try {
			result = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	public void updateVoteCount(String ipn, String email) {

		// Null is treated as empty so that doEncrypt gets a string and the empty check below
		// covers both cases.
		if (ipn == null)
			ipn = "";

		if (email == null)
			email = "";

		// With both empty nothing could match, because the where clause also requires the stored
		// column to be non-empty.
		if (TextUtils.isEmpty(ipn) && TextUtils.isEmpty(email)) {
			return;
		}

		openWritableDatabase();

		// This is the SET expression vote_count=vote_count+1, so each matched row is incremented
		// in one statement without reading it first.
		String updateWhere = String.format("%s=%s", VOTE_COUNT, VOTE_COUNT + "+1");
		// Same predicate as getEncryptWhereQuery without the outer parentheses; the four ? are
		// filled in bindArgs order: plain ipn, plain email, encrypted ipn, encrypted email.
		String whereClause = String.format("(%s = 0 AND ((%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> ''))) OR"
				+ " (%s = 1 AND ((%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> '')))"
				, ENCRYPT, IPN, IPN, IPN, EMAIL, EMAIL, EMAIL
				, ENCRYPT, IPN, IPN, IPN, EMAIL, EMAIL, EMAIL);
		Object[] bindArgs = new Object[] { ipn, email, doEncrypt(ipn), doEncrypt(email) };

		String sql = String.format("UPDATE %s SET %s WHERE %s", TABLE_NAME, updateWhere, whereClause);

		try {
			// execSQL returns nothing, so unlike the other writers this method cannot report how
			// many rows were incremented.
			mDb.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * Returns the first row whose sindex matches, decrypted, or null when none matches or the
	 * query throws.
	 */
	public FriendModel get(String sindex) {
		FriendModel data = null;
		openReadableDatabase();
		// SQLiteDatabase.query treats an empty projection like null and selects every column.
		String[] projection = new String[0];
		String where = SINDEX + " = ?";
		String[] whereArgs = { sindex };
		String sortOrder = null;
		String groupBy = null;
		String having = null;

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy, having, sortOrder, null);
			if (c.moveToFirst()) {
				data = new FriendModel();
				data.setCursor(c);
				doDecrypt(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	public FriendModel getModelFromSomeId(String someId) {
		FriendModel data = null;
		openReadableDatabase();
		String[] projection = null;

		// A null id becomes "", and because the where clause demands a non-empty some_id, an empty
		// id matches no row and the method returns null.
		if (someId == null)
			someId = "";

		String where = String.format("(%s = 0 AND (%s = ? AND %s IS NOT NULL AND %s <> '')) OR (%s = 1 AND (%s = ? AND %s IS NOT NULL AND %s <> ''))", ENCRYPT, SOME_ID, SOME_ID
				, SOME_ID, ENCRYPT, SOME_ID, SOME_ID, SOME_ID);

		// Binds the id twice: as given for rows with encrypt = 0 and in its doEncrypt(String) form
		// for rows with encrypt = 1.
		String[] whereArgs = { someId, doEncrypt(someId) };
		String sortOrder = null;
		String groupBy = null;
		String having = null;

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy, having, sortOrder, null);
			if (c.moveToFirst()) {
				data = new FriendModel();
				data.setCursor(c);
				doDecrypt(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	// sindex가 '-1'인 로컬 항목 조회
	public FriendModel getLocal(String cindex, String ipn, String email) {
		// Only the first matching row is returned; because of the OR, a row with any sindex can
		// match through ipn or email.
		FriendModel data = null;
		openReadableDatabase();
		String[] projection = null;

		if (ipn == null)
			ipn = "";

		if (email == null)
			email = "";

		String where = String.format("(%s = ? AND %s = '-1') OR %s", CINDEX, SINDEX, getEncryptWhereQuery());
		// Argument order follows the placeholders: cindex for the local branch, then plain ipn and
		// email, then their encrypted forms.
		String[] whereArgs = new String[] { cindex, ipn, email, doEncrypt(ipn), doEncrypt(email) };

		String sortOrder = null;
		String groupBy = null;
		String having = null;

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy, having, sortOrder, null);
			if (c.moveToFirst()) {
				data = new FriendModel();
				data.setCursor(c);
				doDecrypt(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	/** The arguments of updateLocal's and deleteLocal's where clause; a null value matches as "". */
	private String[] getLocalWhereArgs(String cindex, String ipn, String email) {
		// Like getLocal's arguments, but a null cindex also becomes "", so none of the five bind
		// values is null.
		ipn = ipn == null ? "" : ipn;
		email = email == null ? "" : email;
		return new String[] { cindex == null ? "" : cindex, ipn, email, doEncrypt(ipn), doEncrypt(email) };
	}

	/**
	 * Unlike getLocal, the sindex '-1' test is ANDed with the contact match, so only local rows
	 * are found; getEncryptWhereQuery's outer parentheses keep its OR inside that AND.
	 */
	public FriendModel getLocalFromIpnEmail(String ipn, String email) {
		FriendModel data = null;
		openReadableDatabase();
		String[] projection = null;

		if (ipn == null)
			ipn = "";

		if (email == null)
			email = "";

		String where = String.format("%s = '-1' AND %s", SINDEX, getEncryptWhereQuery());
		String[] whereArgs = new String[] { ipn, email, doEncrypt(ipn), doEncrypt(email) };

		String sortOrder = null;
		String groupBy = null;
		String having = null;

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy, having, sortOrder, null);
			if (c.moveToFirst()) {
				data = new FriendModel();
				data.setCursor(c);
				doDecrypt(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return data;
	}

	/**
	 * The statement comes from the query_friend_list_index resource and is sorted with
	 * QUERY_FRIEND_LIST_ORDER; each row gives a title in column 0 and an int index in column 1.
	 */
	public List<FriendHeaderData> getIndexList() {
		openReadableDatabase();

		String query = UIApplication.getInstance().getString(R.string.query_friend_list_index);
		String sql = String.format("%s order by %s", query, QUERY_FRIEND_LIST_ORDER);

		List<FriendHeaderData> list = new ArrayList<FriendHeaderData>();

		Cursor c = null;

		try {
			c = mDb.rawQuery(sql, null);
			while (c.moveToNext()) {
				FriendHeaderData hdata = new FriendHeaderData();
				hdata.title = c.getString(0);
				hdata.index = c.getInt(1);
				list.add(hdata);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	/**
	 * Returns every row that is not blocked, not hidden and has someid_flag 0, decrypted and
	 * converted; an exception midway returns the rows read so far.
	 */
	public List<FriendData> getList() {
		openReadableDatabase();

		String[] projection = null;
		String where = String.format("%s = ? AND %s = ? AND %s = ?", BLOCK_FLAG, HIDE_FLAG, SOMEID_FLAG);
		String[] whereArgs = new String[] { "0", "0", "0" };
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;

		List<FriendData> list = new ArrayList<FriendData>();

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
					having, sortOrder, null);
			while (c.moveToNext()) {
				FriendModel model = new FriendModel();
				model.setCursor(c);
				doDecrypt(model);

				FriendData data = model.toData();
				list.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	/**
	 * Same filter as getList plus an optional substring search; the cursor is returned open and
	 * undecrypted, and the caller owns closing it.
	 */
	public Cursor getListCursor(String searchStr) {
		openReadableDatabase();

		String[] projection = null;
		// hideflag, blockflag, someidflag가 0 이여야 함
		String where = String.format("%s = ? AND %s = ? AND %s = ? ",
				BLOCK_FLAG, HIDE_FLAG, SOMEID_FLAG);
		List<String> selectionList = new ArrayList<String>();
		selectionList.add("0");
		selectionList.add("0");
		selectionList.add("0");

		if (!TextUtils.isEmpty(searchStr)) {
			where += " AND (" + CALL_NAME + " LIKE ? ";
			where += " OR " + SEARCH_TEXT + " LIKE ? )";
			// The term is wrapped as %term%, e.g. "kim" becomes "%kim%"; any % or _ inside the
			// term also act as LIKE wildcards.
			selectionList.add("%" + searchStr + "%");
			selectionList.add("%" + searchStr + "%");
		}
		String[] whereArgs = selectionList.toArray(new String[0]);

		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;

		Cursor c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
				having, sortOrder, null);

		return c;
	}

	/**
	 * Returns an open cursor over blocked rows (block_flag = 1) for the caller to close, already
	 * moved to the first row, so that row is current before any moveToNext.
	 */
	public Cursor getBlockListCursor() {
		openReadableDatabase();

		String[] projection = null;
		String where = BLOCK_FLAG + " = ?";
		List<String> selectionList = new ArrayList<String>();
		selectionList.add("1");
		String[] whereArgs = selectionList.toArray(new String[0]);
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;
		Cursor c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
				having, sortOrder, null);
		if (c != null)
			c.moveToFirst();

		return c;
	}

	/**
	 * Same as getBlockListCursor but for hidden rows (hide_flag = 1), including the early
	 * moveToFirst.
	 */
	public Cursor getHideListCursor() {
		openReadableDatabase();

		String[] projection = null;
		String where = HIDE_FLAG + " = ?";
		List<String> selectionList = new ArrayList<String>();
		selectionList.add("1");
		String[] whereArgs = selectionList.toArray(new String[0]);
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;
		Cursor c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
				having, sortOrder, null);
		if (c != null)
			c.moveToFirst();

		return c;
	}

	/**
	 * Returns unblocked, unhidden rows with someid_flag 1, each marked isHeaderItem.
	 */
	public List<FriendData> getSomeIdList() {
		openReadableDatabase();

		String[] projection = null;
		String where = String.format("%s = ? AND %s = ? AND %s = ?",
				BLOCK_FLAG, HIDE_FLAG, SOMEID_FLAG);

		String[] whereArgs = new String[] { "0", "0", "1" };
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;

		List<FriendData> list = new ArrayList<FriendData>();

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
					having, sortOrder, null);
			while (c.moveToNext()) {
				FriendModel model = new FriendModel();
				model.setCursor(c);
				doDecrypt(model);

				FriendData data = model.toData();
				data.isHeaderItem = true;
				list.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	public int getNewCount(int timeOffset) {
		int count = 0;

		openReadableDatabase();

		// Cutoff is getNow() minus 3600 per unit of timeOffset, e.g. timeOffset 24 gives getNow()
		// - 86400; only rows with update_time strictly above it count.
		long time = TimeUtils.getNow() - 3600L
				* timeOffset;
		// COUNT(*) yields one row whose first column is read below; blocked and hidden rows are
		// excluded but someid_flag is not tested, and no upload-time floor is applied.
		String[] projection = { "COUNT(*)" };
		String where = String.format("%s = ? AND %s = ? AND %s > ?",
				BLOCK_FLAG, HIDE_FLAG, UPDATE_TIME);

		String[] whereArgs = new String[] { "0", "0", String.valueOf(time) };

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, null, null,
					null, null);
			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return count;
	}

	/**
	 * Returns unblocked, unhidden rows updated after the later of the timeOffset cutoff and the
	 * first contacts upload time, each marked isHeaderItem.
	 */
	public List<FriendData> getNewList(int timeOffset) {
		openReadableDatabase();

		long time = TimeUtils.getNow() - 3600L
				* timeOffset;

		long firstUploadTime = UserManager.getInstance().getContactsFirstUploadTime();

		// A zero upload time is replaced by now, which makes the cutoff now, so only rows with
		// update_time later than now are returned.
		if(firstUploadTime == 0){
			firstUploadTime = TimeUtils.getNow();
		}

		// Example: cutoff now - 86400 and upload time now - 3600 gives now - 3600, so contacts
		// changed before the first upload are not listed as new.
		time = Math.max(time, firstUploadTime);

		String[] projection = null;
		String where = String.format("%s = ? AND %s = ? AND %s > ?",
				BLOCK_FLAG, HIDE_FLAG, UPDATE_TIME);

		String[] whereArgs = new String[] { "0", "0", String.valueOf(time) };
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;

		List<FriendData> list = new ArrayList<FriendData>();

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
					having, sortOrder, null);
			while (c.moveToNext()) {
				FriendModel model = new FriendModel();
				model.setCursor(c);
				doDecrypt(model);

				FriendData data = model.toData();
				data.isHeaderItem = true;
				list.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	/**
	 * Returns unblocked, unhidden favourites (favorite_flag 1), each marked isHeaderItem.
	 */
	public List<FriendData> getFavoriteList() {
		openReadableDatabase();

		String[] projection = null;
		String where = String.format("%s = ? AND %s = ? AND %s = ?",
				BLOCK_FLAG, HIDE_FLAG, FAVORITE_FLAG);

		String[] whereArgs = new String[] { "0", "0", "1" };
		String sortOrder = QUERY_FRIEND_LIST_ORDER;
		String groupBy = null;
		String having = null;

		List<FriendData> list = new ArrayList<FriendData>();

		Cursor c = null;

		try {
			c = mDb.query(TABLE_NAME, projection, where, whereArgs, groupBy,
					having, sortOrder, null);
			while (c.moveToNext()) {
				FriendModel model = new FriendModel();
				model.setCursor(c);

				doDecrypt(model);

				FriendData data = model.toData();
				data.isHeaderItem = true;
				list.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	public List<FriendData> getRecentlyList() {
		openReadableDatabase();

		// Up to nine unblocked, unhidden rows with a positive vote_count, highest first;
		// vote_count is raised by updateVoteCount.
		String sql = String.format(
						"SELECT * FROM %s WHERE %s = 0 AND %s = 0 AND %s > 0 ORDER BY %s DESC LIMIT 9 OFFSET 0",
						TABLE_NAME, BLOCK_FLAG, HIDE_FLAG, VOTE_COUNT,
						VOTE_COUNT);

		List<FriendData> list = new ArrayList<FriendData>();

		Cursor c = null;

		try {
			c = mDb.rawQuery(sql, null);
			while (c.moveToNext()) {
				FriendModel model = new FriendModel();
				model.setCursor(c);

				doDecrypt(model);

				FriendData data = model.toData();
				list.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return list;
	}

	/**
	 * sindex is bound as its decimal string against the TEXT column; returns rows deleted, or -1
	 * on an exception.
	 */
	public long delete(long sindex) {
		long result = -1L;
		openWritableDatabase();
		String whereClause = SINDEX + " = ?";
		String[] whereArgs = new String[] { String.valueOf(sindex) };
		try {
			result = mDb.delete(TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Uses the same predicate and arguments as updateLocal, so it can delete several rows: local
	 * ones by cindex and any by ipn or email.
	 */
	public long deleteLocal(FriendModel data) {
		long result = -1L;
		openWritableDatabase();
		String whereClause = String.format("(%s = ? AND %s = '-1') OR %s", CINDEX, SINDEX, getEncryptWhereQuery());
		String[] whereArgs = getLocalWhereArgs(data.cindex, data.ipn, data.email);
		try {
			result = mDb.delete(TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row; the table itself is kept,
	 * unlike onDeleteAll.
	 */
	public long deleteAll() {
		long result = -1L;
		openWritableDatabase();
		String whereClause = null;
		String[] whereArgs = null;
		try {
			result = mDb.delete(TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return result;
	}

	// matches non-empty ipn or email: plain values when encrypt = 0, encrypted values when encrypt = 1
	private String getEncryptWhereQuery(){
		// Contributes four placeholders; the non-empty checks stop an empty argument from matching
		// rows whose column is ''.
		return String.format("((%s = 0 AND ((%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> ''))) OR"
				+ " (%s = 1 AND ((%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> ''))))"
				, ENCRYPT, IPN, IPN, IPN, EMAIL, EMAIL, EMAIL, ENCRYPT, IPN, IPN, IPN, EMAIL, EMAIL, EMAIL);
	}

	/**
	 * Creates the table with _id as the integer primary key; hide_flag, someid_flag, vote_count
	 * and encrypt default to 0, so rows inserted without them are unhidden, unvoted and
	 * unencrypted.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE ").append(TABLE_NAME).append("(")
				.append(ID).append(" ").append("INTEGER PRIMARY KEY").append(",")
				.append(CINDEX).append(" ").append("TEXT").append(",")
				.append(SINDEX).append(" ").append("TEXT").append(",")
				.append(CALL_NAME).append(" ").append("TEXT").append(",")
				.append(DISPLAY_NAME).append(" ").append("TEXT").append(",")
				.append(NICK_NAME).append(" ").append("TEXT").append(",")
				.append(NATION_CODE).append(" ").append("TEXT").append(",")
				.append(UPDATE_TIME).append(" ").append("INTEGER").append(",")
				.append(PRIMARY_PN).append(" ").append("TEXT").append(",")
				.append(EXTRA_PNS).append(" ").append("TEXT").append(",")
				.append(PRIMARY_EMAIL).append(" ").append("TEXT").append(",")
				.append(EXTRA_EMAILS).append(" ").append("INTEGER").append(",")
				.append(PRIVATE_FLAG).append(" ").append("INTEGER").append(",")
				.append(BLOCK_FLAG).append(" ").append("INTEGER").append(",")
				.append(FAVORITE_FLAG).append(" ").append("INTEGER").append(",")
				.append(HIDE_FLAG).append(" ").append("INTEGER DEFAULT 0").append(",")
				.append(SOMEID_FLAG).append(" ").append("INTEGER DEFAULT 0").append(",")
				.append(ANONY_CONTACT_TIME).append(" ").append("INTEGER").append(",")
				.append(ANONY_CONTACT_TIME_OUT).append(" ").append("INTEGER").append(",")
				.append(SOME_ID).append(" ").append("TEXT").append(",")
				.append(IPN).append(" ").append("TEXT").append(",")
				.append(EMAIL).append(" ").append("TEXT").append(",")
				.append(VOTE_COUNT).append(" ").append("INTEGER DEFAULT 0").append(",")
				.append(ENCRYPT).append(" ").append("INTEGER DEFAULT 0").append(",")
				.append(SORT_SECTION).append(" ").append("TEXT").append(",")
				.append(SORT_KEY).append(" ").append("INTEGER").append(",")
				.append(SEARCH_TEXT).append(" ").append("TEXT").append(")");
		Debug.d(TAG, "onCreate query = " + query.toString());
		db.execSQL(query.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 36 get the encrypt column, defaulting existing rows to
		// unencrypted; any exception from the ALTER, such as the column already existing, is
		// swallowed.
		if (oldVersion < 36) {
			try{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + ENCRYPT + " INTEGER DEFAULT 0");
			}
			catch(Exception e){}
		}
	}

	/**
	 * Drops and recreates the table through onCreate, so both the rows and any columns added by
	 * onUpgrade are rebuilt from the current definition.
	 */
	@Override
	public void onDeleteAll() {
		openWritableDatabase();
		String query = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
		mDb.execSQL(query);
		onCreate(mDb);
		closeDatabase();
	}
}
