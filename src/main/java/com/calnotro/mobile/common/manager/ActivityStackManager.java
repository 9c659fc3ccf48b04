/*
 * Tracks every activity of the app in creation order, with a visible flag and a focused flag for
 * each, to spot when the app as a whole starts, goes to the background, comes back to the
 * foreground or stops. The lifecycle callbacks must arrive in order for each activity:
 * onActivityCreate registers it, onActivityStart, onActivityWindowFocusChanged and onActivityStop
 * update its flags, and onActivityDestroy removes it. Foreground and background changes go to
 * UIApplication unless a one-shot lock-screen flag absorbs them, and a one-shot ignore flag lets a
 * start skip the foreground check. finishAll closes activities from the newest down.
 */
package com.calnotro.mobile.common.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityStackManager {
    private final String TAG = getClass().getSimpleName();

    // 초기화/자료
    private static ActivityStackManager sInstance;
    /**
     * Insertion-ordered map, so index 0 of any key copy is the oldest registered activity.
     */
    private Map<Activity, Status> mActivities;

    private Context mContext;
    /**
     * One-shot flag that the next onActivityStart consumes and then clears.
     */
    private boolean mIsIgnore;
    /**
     * One-shot flag that the next foreground or background change consumes instead of notifying
     * UIApplication.
     */
    private boolean mIsLockScreen;

    public static synchronized ActivityStackManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityStackManager();
        }
        return sInstance;
    }

    public ActivityStackManager() {
        mActivities = new LinkedHashMap<Activity, Status>();
    }

    public void init(Context context) {
        mContext = context;
    }

    public void finish(Activity activity) {
        activity.finish();
    }

    public void finishAll() {
        finishAll(0);
    }

    /**
     * Finishes the activities at positions mod and above, newest first, and keeps the mod oldest.
     * With 5 activities and mod 2, indices 4, 3 and 2 are finished and 0 and 1 stay; mod 0
     * finishes all of them. The copy keeps the loop apart from any removal that onActivityDestroy
     * makes to the map.
     */
    public void finishAll(int mod) {
        // 변경이 없는 임시리스트
        ArrayList<Activity> copy = new ArrayList<Activity>(mActivities.keySet());

        // 뒤에서부터 mod 위치까지 종료
        for (int i = copy.size() - 1; i >= mod; i--) {
            Activity activity = copy.get(i);
            try {
                finish(activity);
            } catch (Exception e) {
                // A failure on one activity is logged, and the loop goes on to the older ones.
                e.printStackTrace();
            }
        }
    }

    public boolean isApplicationRunning() {
        return getActivityCount() > 0;
    }

    public int getActivityCount() {
        // 리스트 조사
        int count = 0;
        if (mActivities != null) {
            ArrayList<Activity> keys = new ArrayList<Activity>(mActivities.keySet());
            count = keys.size();
        }

        return count;
    }

    public void setLockScreen(boolean isLockScreen) {
        mIsLockScreen = isLockScreen;
    }

    public void setIgnore(boolean isIgnore) {
        mIsIgnore = isIgnore;
    }

    /**
     * Returns the oldest visible activity in creation order, or null if none is visible.
     */
    public Activity getVisibleActivity() {
        // 화면에 보이는 엑티비티 조사
        Activity activity = null;
        for (Iterator<Activity> i = mActivities.keySet().iterator(); i.hasNext(); ) {
            Activity a = i.next();

            // 화면에 보이는 엑티비티 검색
            Status status = mActivities.get(a);
            if (status.isVisible) {
                activity = a;
                break;
            }
        }

        return activity;
    }

    public boolean hasVisibleActivity() {
        // 화면에 보이는 엑티비티 조사
        boolean exist = false;
        for (Status status : mActivities.values()) {
            if (status.isVisible) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    private boolean hasFocusedActivity() {
        // 포커스를 가지고 있는 엑티비티 조사
        boolean exist = false;
        for (Status status : mActivities.values()) {
            if (status.isFocused) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * Every activity is registered, whatever the result. The result is false only for a restored
     * state whose "isRestore" is true; in that case APP_RESTART is sent to UIApplication.
     */
    public boolean onActivityCreate(Activity activity, Bundle savedInstanceState) {
        // 시작 여부를 검사
        boolean isStarting = savedInstanceState == null;

        // 어플리케이션시작
        if (isStarting && mActivities.isEmpty()) {
            // Only a fresh create, with no saved state, while nothing else is registered counts as
            // the app starting.
            onApplicationStart();
        }

        // 엑티비티등록
        mActivities.put(activity, new Status());

        // 값이 회복이면 재시작 메시지 발송
        if (isStarting || !savedInstanceState.getBoolean("isRestore")) {
            return true;
        } else {
            MessageManager.getInstance().send(MessageType.APP_RESTART, null, UIApplication.class);
            return false;
        }
    }

    /**
     * The activity must already be registered by onActivityCreate, since its status is read
     * without a null check.
     */
    public void onActivityStart(Activity activity) {
        // 무시
        if (mIsIgnore) {
            mIsIgnore = false;
            mActivities.get(activity).isVisible = true;
        } else {
            // 어플리케이션포그라운드
            if (!hasVisibleActivity() && !hasFocusedActivity()) {
                onApplicationForeground(activity);
            }

            // 화면표시
            Status status = mActivities.get(activity);
            status.isVisible = true;
        }
    }

    public void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
        // 포커스를 갱신
        Status status = mActivities.get(activity);
        status.isFocused = hasFocus;
    }

    /**
     * A finishing activity never triggers the background change, and neither does a stop while any
     * other activity is still visible or focused.
     */
    public void onActivityStop(Activity activity, boolean isFinishing) {
        // 화면표시 해제
        Status status = mActivities.get(activity);
        status.isVisible = false;

        // 어플리케이션백그라운드
        if (!isFinishing && !hasVisibleActivity() && !hasFocusedActivity()) {
            onApplicationBackground(activity);
        }
    }

    public void onActivityDestroy(Activity activity, boolean isFinishing) {
        // 엑티비티해제
        mActivities.remove(activity);

        // 어플리케이션종료
        if (isFinishing && mActivities.isEmpty()) {
            onApplicationStop();
        }
    }

    private void onApplicationStart() {
    }

    private void onApplicationBackground(Activity activity) {
        if (mIsLockScreen) {
            mIsLockScreen = false;
        } else {
            UIApplication.getInstance().onApplicationBackground(activity);
        }
    }

    private void onApplicationForeground(Activity activity) {
        if (mIsLockScreen) {
            mIsLockScreen = false;
        } else {
            UIApplication.getInstance().onApplicationForeground(activity);
        }
    }

    private void onApplicationStop() {
    }

    /**
     * Both flags start as true, so a new activity is counted as on screen and focused until a stop
     * or focus change clears them.
     */
    private class Status {
        public boolean isVisible = true;
        public boolean isFocused = true;
    }
}
