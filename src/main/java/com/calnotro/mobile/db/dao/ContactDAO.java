/*
 * Stores contact rows in a SQLite table and converts between them and ContactModel objects. Phone
 * and email fields are encrypted by doEncrypt before every insert and update, and decrypted by
 * doDecrypt after every read, using the shared and auth keys from mKeyHelper. Rows are addressed
 * by cindex for status, server-index and delete calls, but by _id for full updates. The copy and
 * command columns split rows into pending sets, each queried as a list and a count with the same
 * filter. onCreate, onUpgrade and onDeleteAll define, migrate and reset the table schema.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.ContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Write methods open a writable database, run one statement and close it again, returning -1 when
 * the statement throws.
 */
public class ContactDAO extends BaseDAO{

	/**
	 * The table and column names below are used both in the CREATE TABLE statement and in every
	 * query, so a rename must stay consistent across both.
	 */
	private static final String TABLE_NAME = "CONTACT_LIST";
	
	private static final String ID = "_id";
	
	private static final String CINDEX = "cindex";

	private static final String SINDEX = "sindex";

	private static final String NAME = "name";

	private static final String PHONE = "phone";

	private static final String EXTRA_PHONE = "extra_phone";

	private static final String EMAIL = "email";

	private static final String EXTRA_EMAIL = "extra_email";

	private static final String COPY = "copy";
	
	private static final String ENCRYPT = "encrypt";
	
	private static final String COMMAND = "command";
	
	public ContactDAO(DatabaseHelper dbHelper)
	{
		super(dbHelper);
	}
	
	/**
	 * Changes the passed model in place and returns the same object, so the caller's instance
	 * holds ciphertext afterward. If either key is null, the fields stay plaintext and encrypt is
	 * set to 0; that flag is what later tells doDecrypt whether to decrypt.
	 */
	public ContactModel doEncrypt(ContactModel inModel) {
		
		/* Encrypt user data */
		ContactModel model = inModel;
		byte[] key = mKeyHelper.getNetSharedKey();
		byte[] auth = mKeyHelper.getNetAuthKey();

		if (key != null && auth != null) {
			model.encrypt = 1;

			// Null fields become empty strings first, so getBytes below cannot throw; an empty
			// field is still encrypted.
			model.phone = (model.phone == null ? "" : model.phone);
			model.extra_phone = (model.extra_phone == null ? "" : model.extra_phone);
			model.email = (model.email == null ? "" : model.email);
			model.extra_email = (model.extra_email == null ? "" : model.extra_email);
	
			// Bytes come from the platform default charset.
			model.phone = DatabaseHelper.encrypt(key, auth, model.phone.getBytes());
			model.extra_phone = DatabaseHelper.encrypt(key, auth, model.extra_phone.getBytes());
			model.email = DatabaseHelper.encrypt(key, auth, model.email.getBytes());
			model.extra_email = DatabaseHelper.encrypt(key, auth, model.extra_email.getBytes());
			
		} else {
			model.encrypt = 0;
		}
	
		return model;
	}

	/**
	 * Decrypts in place only when both keys exist and the row was stored with encrypt = 1.
	 * Otherwise the fields are returned as read: plaintext for encrypt = 0 rows, or still
	 * ciphertext if the keys are gone. The name field is never touched by either method.
	 */
	public ContactModel doDecrypt(ContactModel inModel) {

		ContactModel model = inModel;
		byte[] key = mKeyHelper.getNetSharedKey();
		byte[] auth = mKeyHelper.getNetAuthKey();
		
		if (key != null && auth != null) {
			
			if (model.encrypt == 1) {
				
				// Empty or null values are skipped, so they reach the caller unchanged.
				if (!TextUtils.isEmpty(model.phone)) {
					model.phone = DatabaseHelper.decrypt(key, auth, model.phone);
				}
				if (!TextUtils.isEmpty(model.extra_phone)) {
					model.extra_phone = DatabaseHelper.decrypt(key, auth, model.extra_phone);
				}
				if (!TextUtils.isEmpty(model.email)) {
					model.email = DatabaseHelper.decrypt(key, auth, model.email);
				}
				if (!TextUtils.isEmpty(model.extra_email)) {
					model.extra_email = DatabaseHelper.decrypt(key, auth, model.extra_email);
				}
			}
		} 
		
		return model;
	}
	
	/**
	 * Returns the new row ID, which equals _id because that column is INTEGER PRIMARY KEY. It
	 * returns -1 if SQLiteDatabase.insert reports an error or throws.
	 */
	public long insert(ContactModel model)
	{
		// Encryption runs before the database is opened, so the values written are the ones
		// already transformed on the caller's model.
		model = doEncrypt(model);
		openWritableDatabase();
		long affected = -1;
		
		try {
			affected = mDb.insert(TABLE_NAME, null, model.toValues());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;
	}
	
	/**
	 * Rewrites every column from the model for the row whose _id matches, and returns the number
	 * of rows changed (0 if none match).
	 */
	public long update(ContactModel model) {
		model = doEncrypt(model);
		openWritableDatabase();
		String whereClause = ContactDAO.ID + " = ?";
		String[] whereArgs =  { String.valueOf(model._id) };
		long affected = -1;
		
		try {
			affected = mDb.update(TABLE_NAME, model.toValues(), whereClause, whereArgs);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;
	}
	
	/**
	 * Sets only the command column on every row with the given cindex, leaving the encrypted
	 * fields as they are.
	 */
	public long updateStatus(String cindex, int status)
	{
		openWritableDatabase();
		String whereClause = ContactDAO.CINDEX + " = ?";
		String[] whereArgs =  { cindex };				
		ContentValues cv = new ContentValues();
		cv.put(ContactDAO.COMMAND, status);
		long affected = -1;
		
		try {
			affected = mDb.update(TABLE_NAME, cv, whereClause, whereArgs);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;
	}
	
	/**
	 * Records the server-side index together with a new command value for the local cindex, in one
	 * UPDATE.
	 */
	public long updateServerIndex(long cindex, long sindex, int status)
	{
		openWritableDatabase();
		String whereClause = ContactDAO.CINDEX + " = ?";
		String[] whereArgs =  { String.valueOf(cindex) };				
		ContentValues cv = new ContentValues();
		cv.put(ContactDAO.SINDEX, sindex);
		cv.put(ContactDAO.COMMAND, status);
		long affected = -1;
		
		try {
			affected = mDb.update(TABLE_NAME, cv, whereClause, whereArgs);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;
	}
	
	/**
	 * Returns the first matching row, decrypted, or null when no row matches or the query throws.
	 */
	public ContactModel get(long cindex)
	{
		
		openReadableDatabase();
		String[] columns = null; 
		String selection = ContactDAO.CINDEX + " = ? AND " + ContactDAO.COMMAND + " <> ?" ;
		// Skip rows whose command is 2
		String[] selectionArgs = { String.valueOf(cindex), String.valueOf(2) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		
		ContactModel model = null;
		Cursor cursor = null;
		
		try {
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor.moveToFirst()) {
				model = new ContactModel();		
				model.setCursor(cursor);	
				model = doDecrypt(model);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return model;
	}
	
	/**
	 * Returns every row, including those with command 2, in no set order; on an exception the rows
	 * read so far are returned.
	 */
	public List<ContactModel> getList()
	{
		openReadableDatabase();
		String[] columns = null; 
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		
		List<ContactModel> models = new ArrayList<ContactModel>();
		Cursor cursor = null;
		
		try {
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			while (cursor.moveToNext()) {
				ContactModel model = new ContactModel();		
				model.setCursor(cursor);	
				model = doDecrypt(model);
				models.add(model);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return models;
	}

	/**
	 * Selects rows with copy = 0 in ascending cindex order. limit is passed straight to the query,
	 * so null means no limit and "50" returns at most fifty rows.
	 */
	public List<ContactModel> getCopyList(String limit) {

		openReadableDatabase();
		String[] columns = null; 
		String selection = String.format("%s = ? ", ContactDAO.COPY);
		String[] selectionArgs = { String.valueOf(0) };
		String groupBy = null;
		String having = null;
		String orderBy = ContactDAO.CINDEX + " ASC";
		
		List<ContactModel> models = new ArrayList<ContactModel>();
		Cursor cursor = null;

		try {
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			while (cursor.moveToNext()) {
				ContactModel model = new ContactModel();
				model.setCursor(cursor);
				model = doDecrypt(model);
				models.add(model);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return models;	
	}

	/**
	 * Counts the same copy = 0 rows as getCopyList, without a limit, by running the full query and
	 * reading the cursor size.
	 */
	public int getCopyCount() {

		openReadableDatabase();
		String[] columns = null; 
		String selection = String.format("%s = ?", ContactDAO.COPY);
		String[] selectionArgs = { String.valueOf(0) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;

		int count = 0;
		Cursor cursor = null;
		
		try {
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor != null) {
				count = cursor.getCount();	
			}			
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return count;

	}

	/*
	 *	Rows whose command lies strictly between 0 and 11, ordered by cindex.
	 */
	public List<ContactModel> getUpdateList(String limit) {

		// The limit behaves as in getCopyList. For example, command values 1 through 10 are
		// returned, while 0 and 11 are not.
		openReadableDatabase();

		String[] columns = null; 
		String selection = String.format("%s > ? AND %s < ?", ContactDAO.COMMAND, ContactDAO.COMMAND);
		String[] selectionArgs = { String.valueOf(0), String.valueOf(11) };
		String groupBy = null;
		String having = null;
		String orderBy = ContactDAO.CINDEX + " ASC";
		
		List<ContactModel> models = new ArrayList<ContactModel>();
		Cursor cursor = null;
		
		try {		
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit );
			while (cursor.moveToNext()) {		
				ContactModel model = new ContactModel();
				model.setCursor(cursor);
				model = doDecrypt(model);
				models.add(model);
			} 
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return models;

	}

	/**
	 * Uses the same command range as getUpdateList but without a limit, so the count can exceed
	 * the size of one limited list.
	 */
	public int getUpdateCount() {

		openReadableDatabase();

		String[] columns = null; 
		String selection = String.format("%s > ? AND %s < ?", ContactDAO.COMMAND, ContactDAO.COMMAND);
		String[] selectionArgs = { String.valueOf(0), String.valueOf(11) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;

		int count = 0;
		Cursor cursor = null;
		
		try {		
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor != null) {
				count = cursor.getCount();	
			}						
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;				
			}			
		}
		return count;

	}
	
	/**
	 * Deletes every row with this cindex and returns how many were removed.
	 */
	public long delete(long cindex) {

		openWritableDatabase();
		String whereClause = ContactDAO.CINDEX + " = ?";
		String[] whereArgs =  { String.valueOf(cindex) };				
		long affected = -1;
		
		try {
			affected = mDb.delete(TABLE_NAME, whereClause, whereArgs);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;

	}	
	
	/**
	 * A null where clause makes SQLiteDatabase.delete remove all rows and return their count,
	 * while the table itself is kept.
	 */
	public long deleteAll() {

		openWritableDatabase();
		String whereClause = null;
		String[] whereArgs =  null;			
		long affected = -1;
		
		try {
			affected = mDb.delete(TABLE_NAME, whereClause, whereArgs);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		closeDatabase();
		return affected;

	}		
	
	/**
	 * Builds the schema from the column constants. encrypt defaults to 0, so a row written without
	 * that value is read back as plaintext.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StringBuilder sbSql_CreateTable = new StringBuilder();
		sbSql_CreateTable.append("CREATE TABLE ").append(TABLE_NAME).append("(")
			.append(ContactDAO.ID).append(" ")
			.append("INTEGER PRIMARY KEY")
			.append(",")
			.append(ContactDAO.CINDEX).append(" ")
			.append("INTEGER")
			.append(",")
			.append(ContactDAO.SINDEX).append(" ")
			.append("INTEGER")
			.append(",")
			.append(ContactDAO.NAME).append(" ")
			.append("TEXT")
			.append(",")
			.append(ContactDAO.PHONE).append(" ")
			.append("TEXT")
			.append(",")
			.append(ContactDAO.EXTRA_PHONE).append(" ")
			.append("TEXT")
			.append(",")
			.append(ContactDAO.EMAIL).append(" ")
			.append("TEXT")
			.append(",")
			.append(ContactDAO.EXTRA_EMAIL).append(" ")
			.append("TEXT")
			.append(",")
			.append(ContactDAO.COPY).append(" ")
			.append("INTEGER")
			.append(",")
			.append(ContactDAO.ENCRYPT).append(" ")
			.append("INTEGER DEFAULT 0")
			.append(",")
			.append(ContactDAO.COMMAND).append(" ")
			.append("INTEGER")
			.append(")")
			;
		Debug.d(TAG, "onCreate query = "+ sbSql_CreateTable.toString());
		db.execSQL(sbSql_CreateTable.toString());
	}
	
	/**
	 * Only versions below 36 need a migration; every other column already exists in those
	 * versions' schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 36) {
			// Add 'encrypt' column
			try {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + ENCRYPT + " INTEGER DEFAULT 0");
			} catch (Exception e) {
				// In case column encrypt is already exists.
			}
		}
	}
	
	/**
	 * Drops the table and rebuilds it through onCreate, so all rows are lost and newly assigned
	 * _id values start over.
	 */
	@Override
	public void onDeleteAll()
	{
		openWritableDatabase();
		String[] query = 
			{
				"DROP TABLE IF EXISTS  " + TABLE_NAME
			};
		for (String q : query)
			mDb.execSQL(q);
		// Runs on the same handle before it is closed, so the table exists again when this method
		// returns.
		onCreate(mDb);
		closeDatabase();
	}
	
}
