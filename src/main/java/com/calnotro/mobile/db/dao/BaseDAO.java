/*
 * Base class for the table DAOs. It holds the shared DatabaseHelper, the database handle that the
 * open methods last fetched, and a key helper used to encrypt strings. Subclasses call an open
 * method before using mDb, and they supply table creation and upgrade steps.
 */
package com.calnotro.mobile.db.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.nets.tcp.KeyExchangeHelper;

public abstract class BaseDAO {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected DatabaseHelper mDbHelper;
    protected SQLiteDatabase mDb;

    protected KeyExchangeHelper mKeyHelper;

    public BaseDAO(DatabaseHelper dbHelper) {
        mDbHelper   = dbHelper;
        mKeyHelper = KeyExchangeHelper.getInstance();
    }

    protected SQLiteDatabase openReadableDatabase() {
        mDb = mDbHelper.getReadableDatabase();
        return mDb;
    }

    protected SQLiteDatabase openWritableDatabase() {
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    public SQLiteDatabase getDb(){
        return openWritableDatabase();
    }

    protected void closeDatabase() {
    }

    public String doEncrypt(String ret) {
        byte[]key = mKeyHelper.getNetSharedKey();
        byte[]iv = mKeyHelper.getNetAuthKey();
        // Returns an empty string when either key is missing or the input is empty; otherwise
        // returns Base64 ciphertext from DatabaseHelper.encrypt.
        if (key == null || iv == null || TextUtils.isEmpty(ret)) {
            return "";
        } else {
            return DatabaseHelper.encrypt(key,iv, ret.getBytes());
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * By default data is kept; a subclass whose table must be cleared overrides this.
     */
    public void onDeleteAll() {}

}
