/*
 * Stores chat messages in one SQLite table keyed by room, message index and sub-index, encrypting
 * message text on the way in and decrypting it on the way out. Insert and update encrypt the model
 * first. Single-row reads decrypt it. The list cursor returns rows as stored. Deleting a message
 * only sets its status, while the other delete methods remove rows. Each write opens the database,
 * runs one statement, catches and prints any exception, and closes the database again.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.ChatModel;

public class ChatDAO extends BaseDAO {

    private static final String TABLE_NAME = "CHAT_LIST";

    /**
     * Column names used both by the CREATE/ALTER statements and by every where-clause, so renaming
     * one here changes the schema and the queries together.
     */
    private static final String ID = "_id";
    private static final String ROOM_ID = "roomId";
    private static final String CHATTER_ID = "chatterId";
    private static final String MSG_INDEX = "msg_index";
    private static final String SUB_INDEX = "sub_index";
    private static final String MSG = "msg";
    private static final String STATUS = "status";
    private static final String TS = "ts";
    private static final String ENCRYPT = "encrypt";

    /**
     * Values of the status column; STATUS_DELETE marks a message hidden from the list without
     * removing its row.
     */
    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_DELETE = 1;

    public ChatDAO(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Mutates and returns the same model, so after insert or update the caller's object holds
     * ciphertext with encrypt = 1. If either key is null the text is left as plain text and
     * encrypt = 0, which tells doDecrypt to skip the row later.
     */
    public ChatModel doEncrypt(ChatModel model) {
        byte[] netSharedKey = mKeyHelper.getNetSharedKey();
        byte[] netAuthKey = mKeyHelper.getNetAuthKey();

        if (netSharedKey != null && netAuthKey != null) {
            model.encrypt = 1;
            // A null message becomes "" so getBytes cannot throw; an empty message is still
            // encrypted and flagged.
            model.msg = model.msg == null ? "" : model.msg;
            model.msg = mDbHelper.encrypt(netSharedKey, netAuthKey, model.msg.getBytes());
        } else {
            model.encrypt = 0;
        }
        return model;
    }

    public ChatModel doDecrypt(ChatModel model) {
        byte[] netSharedKey = mKeyHelper.getNetSharedKey();
        byte[] netAuthKey = mKeyHelper.getNetAuthKey();
        // Decrypts only when both keys exist, the row was flagged as encrypted and the text is
        // non-empty; otherwise the model is returned untouched, so plain-text rows pass through
        // unchanged.
        if (netSharedKey == null || netAuthKey == null || model.encrypt != 1 || TextUtils.isEmpty(model.msg)) {

        } else {
            model.msg = mDbHelper.decrypt(netSharedKey, netAuthKey, model.msg);
        }
        return model;
    }


    public long insert(ChatModel model) {
        doEncrypt(model);
        openWritableDatabase();
        long rowId = -1;
        try {
            // Returns the new row id, or -1 if the insert fails or throws.
            rowId = mDb.insert(TABLE_NAME, null, model.toValues());
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return rowId;
    }

    /**
     * Matches on the room, msg_index and sub_index triple rather than _id; the returned value is
     * the number of rows changed, not a row id.
     */
    public long update(ChatModel model) {
        doEncrypt(model);
        openWritableDatabase();
        String whereClause = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] whereArgs = {
                model.roomId,
                String.valueOf(model.msg_index),
                String.valueOf(model.sub_index)
        };

        long rowId = -1;
        try {
            rowId = mDb.update(TABLE_NAME, model.toValues(), whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return rowId;
    }

    public ChatModel get(String roomId, int msg_index, int sub_index) {
        ChatModel model = null;
        openReadableDatabase();

        String[] columns = null;
        String selection = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] selectionArgs = {
                roomId,
                String.valueOf(msg_index),
                String.valueOf(sub_index)
        };

        Cursor c = null;

        try {
            c = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            // Only the first matching row is read; soft-deleted rows are still returned here.
            if (c.moveToFirst()) {
                model = new ChatModel();
                model.setCursor(c);
                doDecrypt(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return model;
    }

    /**
     * Leaves the database open and hands the cursor to the caller, who must close it. Message text
     * is not decrypted here.
     */
    public Cursor getListCursor(String romdId) {

        openReadableDatabase();
        String table = TABLE_NAME;
        String[] columns = null;
        // Excludes soft-deleted rows; rows come back ordered by msg_index, then sub_index, so
        // (3,0),(3,1),(4,0) read in that order.
        String selection = String.format("%s = ? AND %s <> ?", ROOM_ID, STATUS);
        String[] selectionArgs = {
                romdId,
                String.valueOf(STATUS_DELETE)
        };
        String groupBy = null;
        String having = null;
        String orderBy = MSG_INDEX + " ASC, " + SUB_INDEX + " ASC";

        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public int getLocalLastIndex(String roomId) {
        int index = -1;
        openReadableDatabase();

        // MAX runs over every row of the room, soft-deleted ones included. With no rows the
        // aggregate still yields one row holding NULL, so the -1 default is kept only if the
        // cursor has no row at all.
        String[] columns = {"MAX(" + MSG_INDEX + ")"};
        String selection = ROOM_ID + " = ?";
        String[] selectionArgs = {
                roomId
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            if (c != null && c.moveToFirst()) {
                index = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return index;
    }

    public int getLocalLastSubIndex(String roomId, int msgIndxex) {
        int index = -1;
        openReadableDatabase();

        // Same aggregate as above, limited to one msg_index, giving the highest sub_index stored
        // for that message.
        String[] columns = {"MAX(" + SUB_INDEX + ")"};
        String selection = ROOM_ID + " = ? AND " + MSG_INDEX + " = ?";
        String[] selectionArgs = {
                roomId, String.valueOf(msgIndxex)
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            if (c != null && c.moveToFirst()) {
                index = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return index;
    }

    /**
     * Soft delete: sets status to 1 so getListCursor hides the row, while get and the index
     * lookups still see it. Returns the number of rows changed.
     */
    public long deleteMessage(String roomId, int msgIndex, int sub_index) {
        openWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(STATUS, 1);
        String whereClause = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";

        String[] whereArgs = {
                roomId,
                String.valueOf(msgIndex),
                String.valueOf(sub_index)
        };

        long row = -1;
        try {
            row = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return row;
    }

    /**
     * Hard delete of the single message matching the triple; returns the number of rows removed, 0
     * if none matched.
     */
    public long delete(String roomId, int msgIndex, int sub_index) {
        openWritableDatabase();

        String whereClause = ROOM_ID + " = ? AND " + MSG_INDEX + " = ? AND " + SUB_INDEX + " = ?";
        String[] whereArgs = {
                roomId,
                String.valueOf(msgIndex),
                String.valueOf(sub_index)
        };

        long row = -1;
        try {
            row = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return row;
    }

    public long deleteTimeout(String roomId, int hour) {
        openWritableDatabase();

        // With hour = 24 the cutoff is the current time minus 86,400, and every row of the room
        // with ts below it is removed whatever its status. The 3600L literal keeps the product in
        // long arithmetic.
        long ts = TimeUtils.getNow() - (3600L * hour);
        String whereClause = String.format("%s = ? AND %s < ? ", ROOM_ID, TS);
        String[] whereArgs = {
                roomId,
                String.valueOf(ts),
        };

        long row = -1;
        try {
            row = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return row;
    }

    /**
     * Removes every row of one room, including soft-deleted ones.
     */
    public long deleteRoom(String roomId) {
        openWritableDatabase();

        String whereClause = ROOM_ID + " = ?";
        String[] whereArgs = {
                roomId
        };

        long row = -1;
        try {
            row = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return row;
    }

    public long deleteAll() {
        openWritableDatabase();

        // A null where-clause deletes every row of the table; the return value is the number of
        // rows removed.
        String whereClause = null;
        String[] whereArgs = null;

        long row = -1;
        try {
            row = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return row;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        StringBuilder query = new StringBuilder();
        // _id INTEGER PRIMARY KEY is SQLite's row-id alias. Status and encrypt default to 0, so
        // rows inserted without them count as normal and unencrypted.
        query.append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append(ID).append(" ").append("INTEGER PRIMARY KEY").append(",")
                .append(ROOM_ID).append(" ").append("TEXT").append(",")
                .append(CHATTER_ID).append(" ").append("TEXT").append(",")
                .append(MSG_INDEX).append(" ").append("INTEGER").append(",")
                .append(SUB_INDEX).append(" ").append("INTEGER").append(",")
                .append(MSG).append(" ").append("TEXT").append(",")
                .append(STATUS).append(" ").append("INTEGER DEFAULT 0").append(",")
                .append(ENCRYPT).append(" ").append("INTEGER DEFAULT 0").append(",")
                .append(TS).append(" ").append("INTEGER")
                .append(")");
        Debug.d(TAG, "onCreate query = " + query.toString());
        database.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // For databases older than version 36, adds the encrypt column with default 0, so existing
        // rows read as unencrypted. Any exception, such as the column already existing, is ignored
        // so the upgrade continues.
        if (oldVersion < 36) {
            try {
                String query = "ALTER TABLE " + TABLE_NAME + " ADD " + ENCRYPT + " INTEGER DEFAULT 0";
                database.execSQL(query);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onDeleteAll() {
        openWritableDatabase();
        // Dropping and recreating rather than deleting rows also resets the schema, so the table
        // ends with the current columns.
        String query = "DROP TABLE IF EXISTS  " + TABLE_NAME;
        mDb.execSQL(query);
        onCreate(mDb);
        closeDatabase();
    }
}
