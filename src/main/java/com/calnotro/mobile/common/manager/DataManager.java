package com.calnotro.mobile.common.manager;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calnotro.mobile.app.UIApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Data shared between screens for the life of the process: the room and board now open, objects
 * handed from one screen to the next, and the unlock state.
 */
public class DataManager {
    private static DataManager sInstance;

    private Context mContext;
    private Map<String, Object> mSharedObjects;

    private String mCurrentRoomId;
    private String mCurrentBoardId;
    private boolean mIsUnlock;

    public static synchronized DataManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    public DataManager() {
        mSharedObjects = new HashMap<String, Object>();
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * True when the network country, or else the SIM country, is China. It works before init,
     * because FilePeerManager asks first, by using the application itself.
     */
    public boolean isChina() {
        Context context = mContext;
        if (context == null) {
            context = UIApplication.getInstance();
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = tm.getSimCountryIso();
        }

        return "CN".equalsIgnoreCase(country);
    }

    public String getCurrentRoomId() {
        return mCurrentRoomId;
    }

    public void setCurrentRoomId(String roomId) {
        mCurrentRoomId = roomId;
    }

    public String getCurrentBoardId() {
        return mCurrentBoardId;
    }

    public void setCurrentBoardId(String boardId) {
        mCurrentBoardId = boardId;
    }

    public void setUnlock(boolean isUnlock) {
        mIsUnlock = isUnlock;
    }

    public synchronized void putSharedObject(String key, Object object) {
        mSharedObjects.put(key, object);
    }

    /**
     * Returns the object and removes it, so it can be taken only once.
     */
    public synchronized Object popSharedObject(String key) {
        return mSharedObjects.remove(key);
    }
}
