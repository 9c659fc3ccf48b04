/*
 * Keeps one row per chat room in the ROOM_LIST SQLite table, along with its message indexes, last
 * message, status and a hidden flag that decides whether the room is listed. Most lookups and
 * updates key on roomId, while the three-argument get matches the invitee column instead. Each
 * write opens a writable database, runs one SQLiteDatabase call whose exceptions are printed and
 * swallowed, calls closeDatabase, and returns the library result or -1. Reads open a readable
 * database and build RoomModel objects through setCursor. getListCursor hands its open cursor to
 * the caller, who must close it. onCreate defines the schema, and onDeleteAll rebuilds it.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.RoomModel;

import java.util.ArrayList;
import java.util.List;

public class RoomDAO extends BaseDAO {

    public RoomDAO(DatabaseHelper pDatabaseHelper) {
        super(pDatabaseHelper);
    }

    private static final String TABLE_NAME      = "ROOM_LIST";

    private static final String ID              = "_id";
    private static final String ROOM_ID         = "roomId";
    private static final String CHATTER_ID      = "chatterId";
    /**
     * get(String, String, String) compares all three of its arguments against this single column.
     */
    private static final String INVITEE         = "invitee"; /**phone, email, someid**/
    private static final String UPDATE_TIME     = "updateTime";
    private static final String LAST_MESSAGE    = "lastMessage";
    private static final String LAST_INDEX      = "lastIndex";
    private static final String READ_INDEX      = "readIndex";
    private static final String STATUS          = "status";
    private static final String HIDDEN          = "hidden";         // 채팅방 목록 노출 유무.
    private static final String DATA            = "data";

    //---------------------------------------------------------------------------------------------------------------

    public long insert(RoomModel pRoomModel) {
        openWritableDatabase();

        long id = -1;
        try {
            id = mDb.insert(TABLE_NAME, null,
                    pRoomModel.toValues());
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long update(RoomModel pRoomModel) {
        openWritableDatabase();

        // Where
        String where = ROOM_ID + " = ?";
        String[] selectionArgs = {
                pRoomModel.roomId
        };

        // Every row with this roomId is overwritten with the model's values. The result is the
        // number of rows changed, 0 if none matched, or -1 if update threw.
        long id = -1;
        try {
            id = mDb.update(TABLE_NAME, pRoomModel.toValues(), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeDatabase();
        return id;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long updateStatus(String pRoomId, String pStatus) {
        openWritableDatabase();

        // Where
        String where = String.format("%s = ?", ROOM_ID);
        String[] selectionArgs = {
                pRoomId
        };

        // Value
        ContentValues values = new ContentValues();
        // Status is a TEXT column in onCreate, so the string is stored exactly as given.
        values.put(STATUS, pStatus);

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

    public long updateLastIndex(String pRoomId, int pLastIndex, long pUpdateTime, String pLastMessage, boolean isNoti) {
        openWritableDatabase();

        // Where
        String where = String.format("%s = ?", ROOM_ID);
        String[] selectionArgs = {
                pRoomId
        };

        // Value
        ContentValues values = new ContentValues();
        // updateTime and lastIndex are always written, but passing a null lastMessage leaves the
        // stored message as it was.
        values.put(UPDATE_TIME, pUpdateTime);
        if (pLastMessage != null) {
            values.put(LAST_MESSAGE, pLastMessage);
        }
        values.put(LAST_INDEX, pLastIndex);

        // A notification makes the room visible again
        if (isNoti) {
            values.put(HIDDEN, 0);
        }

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

    public long updateReadIndex(String pRoomId, int pReadIndex) {
        openWritableDatabase();

        // Where
        String where = String.format("%s = ? ", ROOM_ID);
        String[] selectionArgs = {
                pRoomId
        };

        // Value
        ContentValues values = new ContentValues();
        // readIndex is stored as given, with no check against lastIndex. getNewMessageCount
        // subtracts it from lastIndex, so a readIndex above lastIndex lowers that total.
        values.put(READ_INDEX, pReadIndex);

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

    /**
     * 숨김 처리 & 해제
     */
    public long updateHidden(String pRoomId, int pHidden) {
        openWritableDatabase();

        // Where
        String where = String.format("%s = ?", ROOM_ID);
        String[] selectionArgs = {
                pRoomId
        };

        // Value
        ContentValues values = new ContentValues();
        // getNewMessageCount and getListCursor both filter on hidden = 0. A value of 0 therefore
        // includes the room in both, and any other value leaves it out of both.
        values.put(HIDDEN, pHidden);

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

    public RoomModel get(String pRoomId) {
        RoomModel result = null;

        // A null or empty id returns null before any database is opened.
        if (TextUtils.isEmpty(pRoomId)) {
            return result;
        }

        String[] columns = null;

        String selection = ROOM_ID + " = ?";
        String[] selectionArgs = {
                pRoomId
        };

        openReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            // Only the first matching row is used. The finally block closes the cursor on this
            // early return as well.
            if (!cursor.moveToFirst()) {
                return result;
            }

            result = new RoomModel();
            result.setCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------------------------

    public int getNewMessageCount() {
        openReadableDatabase();

        // Sums the unread messages of every visible room as lastIndex minus readIndex. SQLite
        // column names are case-insensitive, so lastindex matches lastIndex. Example: visible
        // rooms with (10, 7) and (5, 5) give 3 + 0 = 3, and a hidden room adds nothing.
        String[] columns = new String[] {
                "SUM(lastindex-readindex)"
        };

        String selection = String.format("%s = ?", HIDDEN);
        String[] selectionArgs = {
                "0"
        };

        // Stays -1 when the cursor has no row. Unlike the other methods, this one does not catch
        // query exceptions, so they reach the caller, though the finally block still closes the
        // cursor.
        int count = -1;
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    //---------------------------------------------------------------------------------------------------------------
    public boolean isExist(String roomId, String chatterId) {
        openReadableDatabase();
        String[] columns = null;

        // True only when a single row matches both roomId and chatterId. An exception is printed
        // and the method returns false.
        String selection = String.format("%s = ? AND %s = ?", ROOM_ID, CHATTER_ID);
        String[] selectionArgs = {roomId, chatterId};

        Cursor cursor = null;

        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------------------------

    public RoomModel get(String pPhone, String pEmail, String pSomeId) {
        RoomModel result = null;
        // Nulls become empty strings for binding. Every branch also requires invitee <> '', so an
        // empty argument can never match, and a missing identifier simply drops out. Example:
        // (null, "a@b", null) selects only rows whose invitee equals a@b.
        pPhone    = (pPhone == null)  ? "" : pPhone;
        pEmail    = (pEmail == null)  ? "" : pEmail;
        pSomeId   = (pSomeId == null) ? "" : pSomeId;

        String[] columns = null;

        String selection = String.format("(%s = ? AND %s IS NOT NULL AND %s <> '') OR (%s = ? AND %s IS NOT NULL AND %s <> '')" +
                "OR (%s = ? AND %s IS NOT NULL AND %s <> '')",
                INVITEE, INVITEE, INVITEE,
                INVITEE, INVITEE, INVITEE,
                INVITEE, INVITEE, INVITEE);
        String[] selectionArgs = {
                pPhone, pEmail, pSomeId
        };

        openReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            // The query has no ORDER BY, so when several rooms match, which one comes first is not
            // defined. Only that first row is returned.
            if (!cursor.moveToFirst()) {
                return result;
            }

            result = new RoomModel();
            result.setCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------------------------

    public List<RoomModel> getList() {
        openReadableDatabase();

        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        List<RoomModel> resultList = new ArrayList<RoomModel>();
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            // On a new cursor, moveToNext lands on the first row, so no moveToFirst is needed.
            // Every room, hidden or not, is returned, in no defined order.
            while(cursor.moveToNext()) {
                RoomModel contact = new RoomModel();
                contact.setCursor(cursor);
                resultList.add(contact);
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

    //---------------------------------------------------------------------------------------------------------------

    public Cursor getListCursor() {
        openReadableDatabase();

        String[] columns = null;
        // Selects only visible rooms, newest updateTime first. The cursor is returned open, and
        // the caller must close it.
        String selection = HIDDEN + " = 0";
        String[] selectionArgs = null;
        String orderBy = UPDATE_TIME + " DESC";

        return mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, null);
    }

    //---------------------------------------------------------------------------------------------------------------

    public List<String> getRoomIdList() {
        openReadableDatabase();

        String[] columns = new String[] {ROOM_ID};
        String selection = null;
        String[] selectionArgs = null;
        List<String> resultList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
            int roomIdColumnIndex;
            while(cursor.moveToNext()) {
                // The column index is looked up again on every row. Rows with a null or empty
                // roomId are skipped, so the list can be shorter than the number of rows.
                roomIdColumnIndex = cursor.getColumnIndex(ROOM_ID);
                if(roomIdColumnIndex != -1) {
                    String roomId = cursor.getString(roomIdColumnIndex);
                    if(!TextUtils.isEmpty(roomId)) {
                        resultList.add(roomId);
                    }
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }finally{
            if(cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    //---------------------------------------------------------------------------------------------------------------

    public long delete(String pRoomId) {
        openWritableDatabase();

        String where;
        String[] selectionArgs = new String[] {
                pRoomId
        };

        // Where
        if (TextUtils.isEmpty(pRoomId)) {
            where = String.format("%s IS NULL", ROOM_ID);
            // The IS NULL clause has no placeholder, so the args must be null, because SQLite
            // rejects bind arguments that have no placeholder. An empty string also takes this
            // branch, so rows whose roomId is '' are not deleted.
            selectionArgs = null;
        } else {
            where = String.format("%s = ?", ROOM_ID);
        }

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

    public long deleteAll() {
        openWritableDatabase();

        // A null where clause and null args remove every room row but keep the table and its
        // schema.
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
        // hidden defaults to 0, so an insert that omits it creates a visible room. Status is TEXT
        // here, which matches the string that updateStatus writes.
        query.append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append(ID).append(" ").append("INTEGER PRIMARY KEY").append(",")
                .append(ROOM_ID).append(" ").append("TEXT").append(",")
                .append(CHATTER_ID).append(" ").append("TEXT").append(",")
                .append(INVITEE).append(" ").append("TEXT").append(",")
                .append(UPDATE_TIME).append(" ").append("INTEGER").append(",")
                .append(LAST_MESSAGE).append(" ").append("TEXT").append(",")
                .append(LAST_INDEX).append(" ").append("INTEGER").append(",")
                .append(READ_INDEX).append(" ").append("INTEGER").append(",")
                .append(STATUS).append(" ").append("TEXT").append(",")
                .append(HIDDEN).append(" ").append("INTEGER").append(" DEFAULT 0").append(",")
                .append(DATA).append(" ").append("TEXT").append(")");

        Debug.d(TAG, "onCreate query = " + query.toString());
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {

    }

    @Override
    public void onDeleteAll() {
        openWritableDatabase();

        // Unlike deleteAll, dropping the table and then calling onCreate also restores the table
        // to the onCreate schema.
        String query = "DROP TABLE IF EXISTS  " + TABLE_NAME;
        mDb.execSQL(query);

        // 다시 만들기
        onCreate(mDb);

        closeDatabase();
    }
}
