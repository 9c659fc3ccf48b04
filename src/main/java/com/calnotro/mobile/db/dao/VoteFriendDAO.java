/*
 * Keeps a local list of vote friends, each row carrying a number, a name and two identifiers, ipn
 * and email. insert and update write one model's toValues content between openWritableDatabase and
 * closeDatabase. get finds a single friend by either identifier and getList collects the friends
 * with a given number; both fill models through setCursor. onDeleteAll drops the table and
 * recreates it through onCreate.
 */
package com.calnotro.mobile.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.VoteFriendModel;

import java.util.ArrayList;
import java.util.List;

public class VoteFriendDAO extends BaseDAO {

//	Vote Friend List
//	String	ipn
//	String	email
//	int		no
//	String	name
	
	private static final String TABLE_NAME	= "VOTE_FRIEND_LIST";
	
	private static final String ID			= "_id";
	private static final String NO			= "no";
	private static final String NAME			= "name";
	private static final String IPN			= "ipn";
	private static final String EMAIL		= "email";
	
	public VoteFriendDAO(DatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	public long insert(VoteFriendModel voteFriendModel) {
		openWritableDatabase();
		
		long insertedRowID = -1;
		
		try {
			insertedRowID = mDb.insert(TABLE_NAME, null, voteFriendModel.toValues());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return insertedRowID;
	}
	
	public long update(VoteFriendModel voteFriendModel) {
		openWritableDatabase();
		
		String where = String.format("%s = ?", ID);
		String[] whereArgs = new String[] { String.valueOf(voteFriendModel._id)};
		long updatedRowCount = -1;
		try {
			updatedRowCount = mDb.update(TABLE_NAME, voteFriendModel.toValues(), where, whereArgs);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
		closeDatabase();
		
		return updatedRowCount;
	}
	
	public VoteFriendModel get(String ipn, String email) {
		// Null arguments become empty strings so both placeholders are always bound; together with
		// the non-empty checks below, an empty identifier never matches.
		ipn = (ipn == null)? "" : ipn;
		email = (email == null)? "" : email;
		
		openReadableDatabase();
		
		String[] columns = null;
		// A row matches if its ipn equals the given ipn or its email equals the given email, and
		// only non-empty stored values count. Example: get(null, "x@y") compares ipn with "",
		// which the ipn <> '' test rejects, so only the email branch can match. If the two
		// identifiers hit different rows, the first row returned is used, with no ordering given.
		String selection = String.format("(%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> '')", IPN, IPN, IPN, EMAIL, EMAIL, EMAIL);
		String[] selectionArgs = new String[] { ipn, email };

		Cursor cursor = null;
		VoteFriendModel voteFriendModel = null;
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst() == false) {
				return voteFriendModel;
			}
			
			voteFriendModel = new VoteFriendModel();
			voteFriendModel.setCursor(cursor);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return voteFriendModel;
	}
	
	public List<VoteFriendModel> getList(int no) {
		openReadableDatabase();
		
		String[] columns = null;
		String selection = String.format("%s = ?", NO);
		String[] selectionArgs = new String[] { String.valueOf(no) };

		Cursor cursor = null;
		List<VoteFriendModel> voteFriendList = new ArrayList<VoteFriendModel>();
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			// A fresh cursor starts before the first row, so moveToNext visits each row once. No
			// match gives an empty list, and an exception leaves only the rows read so far.
			while(cursor.moveToNext()) {
				VoteFriendModel voteFriendModel = new VoteFriendModel();
				voteFriendModel.setCursor(cursor);
				voteFriendList.add(voteFriendModel);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return voteFriendList;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		StringBuilder stringBuilder = new StringBuilder();
		
		// Produces CREATE TABLE VOTE_FRIEND_LIST(_id INTEGER PRIMARY KEY,no INTEGER,name TEXT,ipn
		// TEXT,email TEXT).
		stringBuilder.append("CREATE TABLE ")
					.append(TABLE_NAME)
					.append("(")
					.append(VoteFriendDAO.ID)
					.append(" ").append("INTEGER PRIMARY KEY")
					.append(",").append(VoteFriendDAO.NO).append(" ").append("INTEGER")
					.append(",").append(VoteFriendDAO.NAME).append(" ").append("TEXT")
					.append(",").append(VoteFriendDAO.IPN).append(" ").append("TEXT")
					.append(",").append(VoteFriendDAO.EMAIL).append(" ").append("TEXT")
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
		
		String query = "DROP TABLE IF EXISTS " + TABLE_NAME;		
		mDb.execSQL(query);
		
		onCreate(mDb);

		closeDatabase();
	}
	
}
