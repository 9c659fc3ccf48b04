/*
 * Keeps per-uid flags for advice items (like, reply, hide and mute) along with a type and a
 * timestamp. Each update method reads the uid's row with get, sets a flag and writes it back with
 * update, or inserts a new row when none exists. deleteTimeout removes rows by timestamp. onCreate
 * builds the table, onUpgrade adds the hide and mute columns to older databases, and onDeleteAll
 * drops and rebuilds the table.
 */
package com.calnotro.mobile.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.AdviceInfoModel;

public class AdviceInfoDAO extends BaseDAO {

    private static final String TABLE_NAME = "ADVICE_INFO_LIST";
    private static final String ID = "_id";
    private static final String TYPE = "type";
    private static final String UID = "uid";
    private static final String LIKE = "like";
    private static final String REPLY = "reply";
    private static final String HIDE = "hide";
    private static final String MUTE = "mute";
    private static final String TS = "ts";

    public AdviceInfoDAO(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * Returns the new row id, or -1 when SQLite reports an error or an exception is caught.
     */
    public long insert(AdviceInfoModel adviceInfo) {
        long id = -1;
        openWritableDatabase();
        try {
            id = mDb.insert(TABLE_NAME, null, adviceInfo.toValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();
        return id;
    }

    /**
     * Matches on _id, so adviceInfo must be a row read by get; returns the number of rows changed,
     * or -1 on exception.
     */
    public long update(AdviceInfoModel adviceInfo) {
        long id = -1;
        openWritableDatabase();
        String where = ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(adviceInfo._id)};
        try {
            id = mDb.update(TABLE_NAME, adviceInfo.toValues(), where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();
        return id;
    }

    /**
     * like=true sets like, otherwise reply is set; on an existing row the other flag keeps its
     * stored value. A new row gets type 0, the chosen flag 1, the other 0, and ts now. Returns the
     * update count for an existing row, or the new row id.
     */
    public long updateArticleInfo(String uid, boolean like) {
        AdviceInfoModel adviceInfo = get(uid);
        long id = 0;
        if (adviceInfo != null) {
            if (like) {
                adviceInfo.like = 1;
            } else {
                adviceInfo.reply = 1;
            }
            id = update(adviceInfo);
        } else {
            adviceInfo = new AdviceInfoModel();
            adviceInfo.type = 0;
            adviceInfo.uid = uid;
            if (like) {
                adviceInfo.like = 1;
                adviceInfo.reply = 0;
            } else {
                adviceInfo.like = 0;
                adviceInfo.reply = 1;
            }
            adviceInfo.ts = TimeUtils.getNow();
            id = insert(adviceInfo);
        }
        return id;
    }

    /**
     * Sets hide to 1; when no row exists, inserts one with only uid, hide and ts set, so other
     * fields take the model's defaults.
     */
    public long updateHidden(String uid) {
        AdviceInfoModel adviceInfo = get(uid);
        long id = 0;
        if (adviceInfo != null) {
            adviceInfo.hide = 1;
            id = update(adviceInfo);
        } else {
            adviceInfo = new AdviceInfoModel();
            adviceInfo.uid = uid;
            adviceInfo.hide = 1;
            adviceInfo.ts = TimeUtils.getNow();
            id = insert(adviceInfo);
        }
        return id;
    }

    /**
     * Sets like to 1; a new row gets type 1, like 1, reply 0 and ts now.
     */
    public long updateReplyInfo(String uid) {
        AdviceInfoModel adviceInfo = get(uid);
        long id = 0;
        if (adviceInfo != null) {
            adviceInfo.like = 1;
            id = update(adviceInfo);
        } else {
            adviceInfo = new AdviceInfoModel();
            adviceInfo.type = 1;
            adviceInfo.uid = uid;
            adviceInfo.like = 1;
            adviceInfo.reply = 0;
            adviceInfo.ts = TimeUtils.getNow();
            id = insert(adviceInfo);
        }
        return id;
    }

    /**
     * Returns the first row whose uid matches, or null when there is none or the query throws; any
     * cursor that was opened is closed.
     */
    public AdviceInfoModel get(String uid) {
        openReadableDatabase();
        AdviceInfoModel adviceInfo = null;
        Cursor c = null;
        String where = UID + " = ?";
        String[] whereArgs = new String[]{uid};
        try {
            c = mDb.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);
            if (c.moveToFirst()) {
                adviceInfo = new AdviceInfoModel();
                adviceInfo.setCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return adviceInfo;
    }

    public long deleteTimeout(int withInHours) {
        openWritableDatabase();
        // 3600L makes the product long, so large hour counts do not overflow int. For
        // withInHours=24 the cutoff is now − 86400; rows with ts below it are deleted and their
        // count returned, or -1 on exception.
        long date = TimeUtils.getNow() - withInHours * 3600L;
        String where = String.format("%s < ?", TS);
        String[] whereArgs = new String[]{String.valueOf(date)};
        long id = -1;
        try {
            id = mDb.delete(TABLE_NAME, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeDatabase();
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ")
                .append(TABLE_NAME)
                .append("(")
                .append(ID).append(" ").append("INTEGER PRIMARY KEY")
                .append(",")
                .append(TYPE).append(" ").append("INTEGER")
                .append(",")
                .append(UID).append(" ").append("TEXT")
                .append(",")
                .append(LIKE).append(" ").append("INTEGER")
                .append(",")
                .append(REPLY).append(" ").append("INTEGER")
                .append(",")
                .append(HIDE).append(" ").append("INTEGER DEFAULT 0")
                .append(",")
                .append(MUTE).append(" ").append("INTEGER DEFAULT 0")
                .append(",")
                .append(TS).append(" ").append("INTEGER")
                .append(")");
        Debug.d(TAG, "onCreate query = " + query.toString());
        db.execSQL(query.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than schema version 35 lack hide and mute. Each ALTER has its own try,
        // so a column that already exists skips only that one statement.
        if (oldVersion < 35) {
            try {
                String query = "ALTER TABLE " + TABLE_NAME + " ADD " + HIDE + " INTEGER DEFAULT 0";
                db.execSQL(query);
            } catch (Exception e) {
            }
            try {
                String query = "ALTER TABLE " + TABLE_NAME + " ADD " + MUTE + " INTEGER DEFAULT 0";
                db.execSQL(query);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDeleteAll() {
        openWritableDatabase();
        // Dropping the table and then calling onCreate leaves an empty table with the current
        // schema.
        String query = "DROP TABLE IF EXISTS " + TABLE_NAME;
        mDb.execSQL(query);
        onCreate(mDb);
        closeDatabase();
    }

}
