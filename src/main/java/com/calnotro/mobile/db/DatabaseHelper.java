/*
 * Opens the app's SQLite database and hands schema creation and upgrades to the DatabaseManager
 * singleton, which runs them on every registered DAO. Static AES helpers derive a key and an IV
 * from a shared key and an auth key. They turn bytes into Base64 text and turn that text back into
 * a string.
 */
package com.calnotro.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.MathUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * Fetched when the helper is built; DatabaseManager.init must fill its DAO map before SQLite
     * calls onCreate or onUpgrade.
     */
    private DatabaseManager dbManager = DatabaseManager.getInstance();

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        dbManager.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dbManager.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * 加密
     */
    public static String encrypt(byte[] sharedKey, byte[] authKey, byte[] data) {
        DynamicBuffer buffer = new DynamicBuffer();
        buffer.put(sharedKey);
        buffer.put(authKey);
        byte[] key = MathUtils.getSha1ToKey(buffer.array());

        buffer = new DynamicBuffer();
        buffer.put(authKey);
        buffer.put(sharedKey);
        // The key hashes shared followed by auth, and the IV hashes auth followed by shared, so
        // the two differ even though they come from the same inputs.
        byte[] iv = MathUtils.getSha1ToKey(buffer.array());

        int size = data.length;
        // Zero-pads to a multiple of 16 bytes. For 20 bytes, 16 − 4 = 12 padding bytes give 32 in
        // total; for exactly 32 bytes the result is 16, which is reset to 0 so no extra block is
        // added.
        int end = 16 - size % 16;
        if (end == 16) {
            end = 0;
        }

        byte[] padding = new byte[end];
        buffer = new DynamicBuffer();
        buffer.put(data);
        buffer.put(padding);

        // NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(CipherUtils.aesEncrypt(key, iv, buffer.array()), Base64.NO_WRAP);
    }

    public static String decrypt(byte[] sharedKey, byte[] authKey, String data) {
        DynamicBuffer buffer = new DynamicBuffer();
        buffer.put(sharedKey);
        buffer.put(authKey);
        byte[] key = MathUtils.getSha1ToKey(buffer.array());

        buffer = new DynamicBuffer();
        buffer.put(authKey);
        buffer.put(sharedKey);
        byte[] iv = MathUtils.getSha1ToKey(buffer.array());
        byte[] b = Base64.decode(data, Base64.NO_WRAP);

        b = CipherUtils.aesDecrypt(key, iv, b);
        // A null result from aesDecrypt comes back as an empty string.
        if (b != null) {
            // Strip the zero padding added by encrypt
            int start = -1;
            // Everything from the first zero byte onward is dropped, so the result ends at the
            // first zero in the decrypted bytes.
            for (int i = 0; i < b.length; i++) {
                if (b[i] == 0) {
                    start = i;
                    break;
                }
            }
            if (start != -1) {
                byte[] temp = new byte[start];
                System.arraycopy(b, 0, temp, 0, start);
                b = temp;
            }
            // Decoded with the platform default charset, which matches the default-charset
            // getBytes in BaseDAO.doEncrypt.
            return new String(b);
        } else {
            return "";
        }
    }

}
