/*
 * Stores picture records in the PICTURE_LIST SQLite table, one row per picture, looked up by room
 * id, message index and sub-index together. Every write follows one pattern: openWritableDatabase,
 * then one SQLiteDatabase call inside a try that prints and swallows any exception, then
 * closeDatabase. It returns the library result, or -1 when the call threw. The read opens a
 * readable database and fills a PictureModel from the first matching row through setCursor.
 * onCreate builds the schema, and onDeleteAll drops the table and rebuilds it through onCreate.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.PictureModel;

public class PictureDAO extends BaseDAO {

    public PictureDAO(DatabaseHelper pDatabaseHelper) {
        super(pDatabaseHelper);
    }

    private static final String TABLE_NAME         = "PICTURE_LIST";

    private static final String ID                 = "_id";
    private static final String ROOM_ID            = "roomId";
    private static final String CHATTER_ID         = "chatterId";
    private static final String MSG_INDEX          = "msg_index";
    private static final String SUB_INDEX          = "sub_index";
    private static final String PICTURE            = "picture";
    private static final String PICTURE_WIDTH      = "picture_width";
    private static final String PICTURE_HEIGHT     = "picture_height";
    private static final String THUMNAIL           = "thumnail";
    private static final String THUMNAIL_WIDTH     = "thumnail_width";
    private static final String THUMNAIL_HEIGHT    = "thumnail_height";
    private static final String STATUS             = "status";
    private static final String PERCENT            = "percent";
    private static final String TS                 = "ts";

    //---------------------------------------------------------------------------------------------------------------

    public long insert(PictureModel pPictureModel) {
        openWritableDatabase();

        // Stays -1 when insert throws. SQLiteDatabase.insert also returns -1 for a failed insert,
        // so a caller sees both failures the same way.
        long id = -1;
        try {
            id = mDb.insert(TABLE_NAME, null,
                    pPictureModel.toValues());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This line is reached after a caught exception too, so closeDatabase runs whether or not
        // the insert succeeded.
        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long update(PictureModel pPictureModel) {
        openWritableDatabase();

        // Rows are addressed by the triple roomId, msg_index and sub_index, not by _id. If several
        // rows share the triple, every one of them gets the model's values.
        String where = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] selectionArgs = {
                pPictureModel.roomId, String.valueOf(pPictureModel.msg_index), String.valueOf(pPictureModel.sub_index)
        };

        // Holds the number of rows changed, not a row id. 0 means no row matched the triple, and
        // -1 means update threw.
        long id = -1;
        try {
            id = mDb.update(TABLE_NAME, pPictureModel.toValues(), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Uploading to Upload_Error
     */
    public long updateUploadingToUploadError(String pRoomId) {
        openWritableDatabase();

        // Value
        ContentValues values = new ContentValues();
        values.put(STATUS, 3);

        // Where
        String where = String.format("%s = ? AND %s = ?", ROOM_ID, STATUS);
        // Only this room's rows whose status is 1 change to 3, and rows with any other status keep
        // it. Example: a room with statuses 1, 1, 2 ends with 3, 3, 2, and the method returns 2.
        String[] selectionArgs = {pRoomId, String.valueOf(1)};

        long id = -1;
        try {
            id = mDb.update(TABLE_NAME, values, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public PictureModel get(String pRoomId, int pMsgIndex, int pSubIndex) {
        PictureModel pictureModel = null;
        String[] columns = new String[0];

        String selection = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] selectionArgs = {
                pRoomId, String.valueOf(pMsgIndex), String.valueOf(pSubIndex)
        };

        openReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            // With no match the method returns null, and the finally block still closes the cursor
            // before that return completes.
            if (!cursor.moveToFirst()) {
                return pictureModel;
            }

            // If the triple matches several rows, only the first row the cursor yields fills the
            // model.
            pictureModel = new PictureModel();
            pictureModel.setCursor(cursor);
        } catch (Exception e) {
            // When the query throws, pictureModel is still null, so a failed read looks the same
            // as a missing row.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pictureModel;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long delete(PictureModel pPictureModel) {
        openWritableDatabase();

        String where = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] selectionArgs = {
                pPictureModel.roomId, String.valueOf(pPictureModel.msg_index), String.valueOf(pPictureModel.sub_index)
        };

        long id = -1;
        try {
            // Removes every row carrying the same triple and returns how many rows were deleted,
            // or -1 if delete threw.
            id = mDb.delete(TABLE_NAME, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long deleteRoom(String pRoomId) {
        openWritableDatabase();

        String where = ROOM_ID + " = ?";
        String[] selectionArgs = {
                pRoomId
        };

        long id = -1;
        try {
            // Removes all pictures of one room, whatever their msg_index or sub_index.
            id = mDb.delete(TABLE_NAME, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long deleteAll() {
        openWritableDatabase();

        // A null where clause and null args make delete remove every row while the table and its
        // schema remain.
        String where = null;
        String[] selectionArgs = null;

        long id = -1;
        try {
            id = mDb.delete(TABLE_NAME, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------
    // Override
    //---------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert supplies none. No
        // uniqueness is declared on the roomId, msg_index, sub_index triple that the other methods
        // key on.
        query.append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append(ID).append(" ").append("INTEGER PRIMARY KEY").append(",")
                .append(ROOM_ID).append(" ").append("TEXT").append(",")
                .append(CHATTER_ID).append(" ").append("TEXT").append(",")
                .append(MSG_INDEX).append(" ").append("INTEGER").append(",")
                .append(SUB_INDEX).append(" ").append("INTEGER").append(",")
                .append(PICTURE).append(" ").append("TEXT").append(",")
                .append(PICTURE_WIDTH).append(" ").append("INTEGER").append(",")
                .append(PICTURE_HEIGHT).append(" ").append("INTEGER").append(",")
                .append(THUMNAIL).append(" ").append("TEXT").append(",")
                .append(THUMNAIL_WIDTH).append(" ").append("INTEGER").append(",")
                .append(THUMNAIL_HEIGHT).append(" ").append("INTEGER").append(",")
                .append(STATUS).append(" ").append("INTEGER").append(",")
                .append(PERCENT).append(" ").append("INTEGER").append(",")
                .append(TS).append(" ").append("INTEGER").append(")");

        Debug.d(TAG, "onCreate query = " + query.toString());
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {

    }

    @Override
    public void onDeleteAll() {
        openWritableDatabase();

        // Dropping the table and calling onCreate empties it and also restores the onCreate
        // schema, whereas deleteAll only removes rows.
        String query = "DROP TABLE IF EXISTS  " + TABLE_NAME;
        mDb.execSQL(query);

        // 다시 만들기
        onCreate(mDb);

        closeDatabase();
    }
}
