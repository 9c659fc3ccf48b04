/*
 * Stores rank records in one SQLite table keyed by _id, each row holding a number, a current and a
 * new rank, and a ts value. insert and update write a model's toValues content between
 * openWritableDatabase and closeDatabase. get reads the row for a number into a VoteRankModel
 * through setCursor. onDeleteAll empties the table by dropping it and calling onCreate again.
 */
package com.calnotro.mobile.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.VoteRankModel;

public class VoteRankDAO extends BaseDAO {

//	Vote Rank List
//	int		no
//	int		new_rank
//	int		rank
//	int		ts
	
	private static final String TABLE_NAME	= "VOTE_RANK_LIST";
	
	private static final String ID			= "_id";
	private static final String NO			= "no";
	private static final String NEW_RANK		= "new_rank";
	private static final String RANK			= "rank";
	private static final String TS			= "ts";
	
	public VoteRankDAO(DatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	public long insert(VoteRankModel voteRankModel) {
		openWritableDatabase();
		
		long insertedRowID = -1;
		
		try {
			insertedRowID = mDb.insert(TABLE_NAME, null, voteRankModel.toValues());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return insertedRowID;
	}
	
	public long update(VoteRankModel voteRankModel) {
		openWritableDatabase();
		
		String where = String.format("%s = ?", ID);
		// The update targets the row by _id, not by no, so the model must carry the _id of a
		// stored row; otherwise 0 rows change.
		String[] whereArgs = new String[] { String.valueOf(voteRankModel._id)};
		long updatedRowCount = -1;
		try {
			updatedRowCount = mDb.update(TABLE_NAME, voteRankModel.toValues(), where, whereArgs);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
		closeDatabase();
		
		return updatedRowCount;
	}
	
	public VoteRankModel get(int no) {
		openReadableDatabase();
		
		String[] columns = null;
		// no is not declared unique in onCreate, so several rows may share it. Only the first row
		// the query returns is read, and null is returned when none matches.
		String selection = String.format("%s = ?", NO);
		String[] selectionArgs = new String[] { String.valueOf(no) };

		Cursor cursor = null;
		VoteRankModel voteRankModel = null;
		
		try {
			
			cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst() == false) {
				return voteRankModel;
			}
			
			voteRankModel = new VoteRankModel();
			voteRankModel.setCursor(cursor);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return voteRankModel;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		StringBuilder stringBuilder = new StringBuilder();
		
		// Produces CREATE TABLE VOTE_RANK_LIST(_id INTEGER PRIMARY KEY,no INTEGER,new_rank
		// INTEGER,rank INTEGER,ts INTEGER).
		stringBuilder.append("CREATE TABLE ")
					.append(TABLE_NAME)
					.append("(")
					.append(VoteRankDAO.ID)
					.append(" ").append("INTEGER PRIMARY KEY")
					.append(",").append(VoteRankDAO.NO).append(" ").append("INTEGER")
					.append(",").append(VoteRankDAO.NEW_RANK).append(" ").append("INTEGER")
					.append(",").append(VoteRankDAO.RANK).append(" ").append("INTEGER")
					.append(",").append(VoteRankDAO.TS).append(" ").append("INTEGER")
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
		
		// IF EXISTS lets this run even when the table is missing, and the onCreate call right
		// after restores it.
		String query = "DROP TABLE IF EXISTS " + TABLE_NAME;		
		mDb.execSQL(query);
		
		onCreate(mDb);

		closeDatabase();
	}
	
}
