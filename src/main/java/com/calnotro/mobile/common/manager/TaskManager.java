/*
 * Holds one close flag in a lazily created, synchronized singleton: close raises it, init clears
 * it again, and isClose reads it.
 */
package com.calnotro.mobile.common.manager;

public class TaskManager {
    private final String TAG = getClass().getSimpleName();

    // 초기화/자료
    private static TaskManager sInstance;

    private boolean mIsClose;

    public static synchronized TaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new TaskManager();
        }
        return sInstance;
    }

    public void init() {
        mIsClose = false;
    }

    public void close() {
        mIsClose = true;
    }

    public boolean isClose() {
        return mIsClose;
    }
}
