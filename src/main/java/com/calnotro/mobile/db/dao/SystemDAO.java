/*
 * Stores system information rows in one SQLite table, each row holding an integer, a text value
 * and a type code that separates kinds of entry. Writes call openWritableDatabase, run one insert
 * or update on mDb with the model's toValues content, then call closeDatabase. Reads open the
 * database for reading, copy the first matching row into a new SystemInfoModel through setCursor,
 * and close only the cursor. onDeleteAll reuses onCreate after dropping the table, so the schema
 * is defined in one place.
 */
package com.calnotro.mobile.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.SystemInfoModel;

public class SystemDAO extends BaseDAO {

//	System Info List
//	int		intField
//	String	textField
//	int		type
	
	private static final String TABLE_NAME	= "SYSTEM_INFO_LIST";
	
	private static final String ID			= "_id";
	private static final String INT_FIELD	= "intField";
	private static final String TEXT_FIELD	= "textField";
	
	private static final String TYPE			= "type";
	
	public SystemDAO(DatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	public long insert(SystemInfoModel systemInfoModel) {
		openWritableDatabase();
		
		// Stays -1 if mDb.insert throws, which matches what SQLiteDatabase.insert returns on
		// failure, so callers check a single error value.
		long insertedRowID = -1;
		
		try {
			insertedRowID = mDb.insert(TABLE_NAME, null, systemInfoModel.toValues());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return insertedRowID;
	}
	
	public long update(SystemInfoModel systemInfoModel) {
		openWritableDatabase();
		
		// Matches on the primary key only, so at most one row changes; a model whose _id is not
		// stored updates nothing and the result is 0, while -1 means the update threw.
		String where = String.format("%s = ?", ID);
		String[] whereArgs = new String[] { String.valueOf(systemInfoModel._id)};
		long updatedRowCount = -1;
		try {
			updatedRowCount = mDb.update(TABLE_NAME, systemInfoModel.toValues(), where, whereArgs);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
		closeDatabase();
		
		return updatedRowCount;
	}
	
	public SystemInfoModel get(int id) {
		openReadableDatabase();
		
		String[] columns = null;
		String selection = String.format("%s = ?", ID);
		String[] selectionArgs = new String[] { String.valueOf(id) };

		Cursor cursor = null;
		SystemInfoModel systemInfoModel = null;
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			// No matching row gives null, and the finally block still closes the cursor on this
			// early return.
			if(cursor.moveToFirst() == false) {
				return systemInfoModel;
			}
			
			systemInfoModel = new SystemInfoModel();
			systemInfoModel.setCursor(cursor);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return systemInfoModel;
	}
	
	public SystemInfoModel getNotice(long intField) {
		openReadableDatabase();
		
		String[] columns = null;
		// Both conditions must hold, so intField is looked up only among type 0 rows; getNotice(5)
		// binds "0" and "5".
		String selection = String.format("%s = ? AND %s = ?", TYPE, INT_FIELD);
		// type 0 marks a notice entry
		String[] selectionArgs = new String[] { String.valueOf(0), String.valueOf(intField) };

		Cursor cursor = null;
		SystemInfoModel systemInfoModel = null;
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst() == false) {
				return systemInfoModel;
			}
			
			systemInfoModel = new SystemInfoModel();
			systemInfoModel.setCursor(cursor);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return systemInfoModel;
	}
	
	public SystemInfoModel getCategoryList() {
		openReadableDatabase();
		
		String[] columns = null;
		// Several type 1 rows could exist; only the first row the query returns is read, and no
		// ordering is given.
		String selection = String.format("%s = ?", TYPE);
		// type 1 marks the category list entry
		String[] selectionArgs = new String[] { String.valueOf(1) };

		Cursor cursor = null;
		SystemInfoModel systemInfoModel = null;
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst() == false) {
				return systemInfoModel;
			}
			
			systemInfoModel = new SystemInfoModel();
			systemInfoModel.setCursor(cursor);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return systemInfoModel;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		StringBuilder stringBuilder = new StringBuilder();
		
		// Builds CREATE TABLE SYSTEM_INFO_LIST(_id INTEGER PRIMARY KEY,type INTEGER,textField
		// TEXT,intField INTEGER); as an INTEGER PRIMARY KEY, _id is assigned by SQLite when an
		// insert leaves it out.
		stringBuilder.append("CREATE TABLE ")
					.append(TABLE_NAME)
					.append("(")
					.append(SystemDAO.ID)
					.append(" ").append("INTEGER PRIMARY KEY")
					.append(",").append(SystemDAO.TYPE).append(" ").append("INTEGER")
					.append(",").append(SystemDAO.TEXT_FIELD).append(" ").append("TEXT")
					.append(",").append(SystemDAO.INT_FIELD).append(" ").append("INTEGER")
					.append(")");
		
		Debug.d(TAG, "onCreate query = " + stringBuilder.toString());
		
		db.execSQL(stringBuilder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDeleteAll() {
		openWritableDatabase();
		
		// IF EXISTS keeps the drop from failing when the table is missing, and calling onCreate on
		// the same handle rebuilds it empty.
		String query = "DROP TABLE IF EXISTS " + TABLE_NAME;		
		mDb.execSQL(query);
		
		onCreate(mDb);

		closeDatabase();
	}
	
}
