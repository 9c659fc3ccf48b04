/*
 * Stores discovery records in one SQLite table, keyed for lookups by the sindex text column. Each
 * write method opens a writable handle from the base class, runs one statement, catches and prints
 * any exception, then closes the handle; reads open a readable handle and close only their cursor.
 * Activity is tracked by two times per row: a row counts as active while its lastTime is greater
 * than its disableTime. Single-row queries build DiscoverModel from the cursor, and getList also
 * converts each model to DiscoverData for the UI.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.DiscoverModel;
import com.calnotro.mobile.ui.data.DiscoverData;

import java.util.ArrayList;
import java.util.List;

public class DiscoverDAO extends BaseDAO {

    private static final String TABLE_NAME = "DISCOVER_LIST";

    /**
     * Declared INTEGER PRIMARY KEY in onCreate, so it aliases the SQLite rowid and is the value
     * insert returns.
     */
    private static final String ID = "_id";
    
    private static final String CINDEX = "cindex";
    /**
     * No UNIQUE constraint is declared on this column, so every method that filters by it acts on
     * all rows sharing the value.
     */
    private static final String SINDEX = "sindex";
    private static final String CALL_NAME = "call_name";
    private static final String IPN = "ipn";
    private static final String EMAIL = "email";
    private static final String SOME_ID = "some_id";
    private static final String ANONY_CONTACT = "anony_contact";
    /**
     * Compared against DISABLE_TIME to decide whether a row is active.
     */
    private static final String LAST_TIME = "lastTime";
    private static final String DISABLE_TIME = "disableTime";
    
    public DiscoverDAO(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which yields -1 on failure; -1 is also
     * kept if an exception is caught.
     */
    public long insert(DiscoverModel model) {
        openWritableDatabase();
        long res = -1;
        try {
            res = mDb.insert(TABLE_NAME, null, model.toValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }

    /**
     * Rewrites every column produced by toValues on all rows whose sindex matches, returning the
     * number of rows changed or -1 after an exception.
     */
    public long update(DiscoverModel model) {
        openWritableDatabase();

        String whereClause = SINDEX + " = ?";
        String[] whereArgs = new String[] { model.sindex };

        long res = -1;
        try {
            res = mDb.update(TABLE_NAME, model.toValues(), whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }
    
    /**
     * Despite the method name, only the anony_contact column is written; lastTime and disableTime
     * are left untouched.
     */
    public long updateTime(DiscoverModel model) {
        openWritableDatabase();

        String whereClause = SINDEX + " = ?";
        String[] whereArgs = new String[] { model.sindex };
        
        ContentValues values = new ContentValues();
        values.put(ANONY_CONTACT, model.anony_contact);
        
        long res = -1;
        try {
            res = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }
    
    /**
     * Setting disableTime to a row's current lastTime makes that row inactive, since the active
     * test lastTime > disableTime then fails on equality.
     */
    public long updateDisableTime(String sindex, long lastTime) {
        openWritableDatabase();

        String whereClause = SINDEX + " = ?";
        String[] whereArgs = new String[] { sindex };
        
        ContentValues values = new ContentValues();
        values.put(DISABLE_TIME, lastTime);
        
        long res = -1;
        try {
            res = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }
    
    /**
     * Gives every row the same disableTime, the largest lastTime in the table, so afterwards no
     * row is active until its lastTime is raised above that value. Example: rows with lastTime 100
     * and 250 both get disableTime 250, and 250 > 250 is false. On an empty table there are no
     * rows to update.
     */
    public void updateAllDisableTime() {
        openWritableDatabase();
        
        String query = String.format("UPDATE %s SET %s = ( SELECT MAX(%s) FROM %s)", 
                TABLE_NAME, DISABLE_TIME, LAST_TIME, TABLE_NAME);
        
        try {
            mDb.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();
    }
    
    public int getActiveCount() {
        openReadableDatabase();

        String[] columns = null;
        // Compares two columns of the same row, so no arguments are bound; rows where either time
        // is NULL fail the comparison and are not counted.
        String selection = String.format("%s>%s", LAST_TIME, DISABLE_TIME);
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            
            // Counting is done by fetching all matching rows and reading the cursor size; 0 is
            // returned if the query throws.
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    
    /**
     * Returns the active row with the newest lastTime strictly after dateTime, or null when none
     * qualifies or the query throws.
     */
    public DiscoverModel getLastActive(long dateTime) {
        openReadableDatabase();

        // dateTime is a long, so formatting it into the SQL yields a plain numeric literal.
        // Example: dateTime 1000 keeps only rows with lastTime above 1000 that also exceed their
        // own disableTime.
        String whereClause = String.format("%s > %s AND %s > %s", LAST_TIME, DISABLE_TIME, LAST_TIME, dateTime);
        String orderBy = String.format("%s DESC", LAST_TIME);
        String query = String.format("SELECT * FROM %s WHERE %s ORDER BY %s LIMIT 1", TABLE_NAME, whereClause, orderBy);
        
        DiscoverModel result = null;
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(query, null);
            
            if (cursor.moveToFirst()) {
                result = new DiscoverModel();
                result.setCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Returns null when no row has this sindex; with duplicates only the first row the cursor
     * yields is used.
     */
    public DiscoverModel get(String sindex) {
        openReadableDatabase();

        String[] columns = null;
        String selection = SINDEX + " = ?";
        String[] selectionArgs = new String[] { sindex };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        DiscoverModel result = null;
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            
            if (cursor.moveToFirst()) {
                result = new DiscoverModel();
                result.setCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Returns an empty list, never null, when the table is empty or the query fails; rows read
     * before an exception stay in the list.
     */
    public List<DiscoverData> getList() {
        openReadableDatabase();

        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        List<DiscoverData> resultList = new ArrayList<DiscoverData>();
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            
            // moveToNext starts from before the first row, so the first call lands on row one and
            // the loop ends after the last.
            while (cursor.moveToNext()) {
                DiscoverModel model = new DiscoverModel();
                model.setCursor(cursor);
                
                DiscoverData data = model.toData();
                
                resultList.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }
    
    /**
     * Unlike the other reads, the cursor is returned open and is not wrapped in a try, so the
     * caller must close it and any query exception reaches the caller.
     */
    public Cursor getListCursor() {
        openReadableDatabase();

        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        
        return cursor;
    }

    /**
     * Returns the number of rows deleted, which can exceed one when sindex values repeat.
     */
    public long delete(String sindex) {
        openWritableDatabase();

        String whereClause = SINDEX + " = ?";
        String[] whereArg = new String[] { sindex };

        long res = -1;
        try {
            res = mDb.delete(TABLE_NAME, whereClause, whereArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }
    
    /**
     * A null where clause makes SQLiteDatabase.delete remove all rows and report their count.
     */
    public long deleteAll() {
        openWritableDatabase();

        String whereClause = null;
        String[] whereArg = null;

        long res = -1;
        try {
            res = mDb.delete(TABLE_NAME, whereClause, whereArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();

        return res;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        // Column order here must stay in step with whatever DiscoverModel.toValues and setCursor
        // read and write, since both refer to these column names.
        query.append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append(ID).append(" ").append("INTEGER PRIMARY KEY").append(",")
                .append(CINDEX).append(" ").append("TEXT").append(",")
                .append(SINDEX).append(" ").append("TEXT").append(",")
                .append(CALL_NAME).append(" ").append("TEXT").append(",")
                .append(IPN).append(" ").append("TEXT").append(",")
                .append(EMAIL).append(" ").append("TEXT").append(",")
                .append(SOME_ID).append(" ").append("TEXT").append(",")
                .append(ANONY_CONTACT).append(" ").append("TEXT").append(",")
                .append(LAST_TIME).append(" ").append("INTEGER").append(",")
                .append(DISABLE_TIME).append(" ").append("INTEGER")
                .append(")");

        Debug.d(TAG, "onCreate query = " + query.toString());
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rebuilds the table empty by dropping it and calling onCreate on the same open handle; an
     * exception from execSQL propagates to the caller rather than being caught as in the other
     * methods.
     */
    @Override
    public void onDeleteAll() {
        openWritableDatabase();

        String query = "DROP TABLE IF EXISTS " + TABLE_NAME;
        mDb.execSQL(query);
        onCreate(mDb);

        closeDatabase();
    }
}
