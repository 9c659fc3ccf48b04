/*
 * Counterpart of BaseActivity for screens that host a YouTube player. It extends
 * YouTubeBaseActivity and repeats the same bookkeeping: stack manager checks, a message listener
 * keyed by class, pause and stop flags, the tracker and the network popup. It implements
 * YouTubePlayer.OnInitializedListener with an empty failure callback, so onInitializationSuccess
 * is left to subclasses, which must also supply the player provider and key. Its loading helpers
 * are smaller: protected showLoading and hideLoading over the root view, with no lazy variants and
 * no toast on failure.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.OnMessageListener;
import com.calnotro.mobile.common.utils.KeyboardHelper;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.ui.dialog.CommonLoadingPopup;
import com.calnotro.mobile.ui.dialog.NetworkPopup;

public abstract class BaseYoutubeActivity extends YouTubeBaseActivity implements OnMessageListener,
        YouTubePlayer.OnInitializedListener {
    /**
     * Singletons fetched once at class initialization and shared by all subclasses; unlike
     * BaseActivity, there is no file peer manager here.
     */
    protected static UIApplication sApp = UIApplication.getInstance();
    protected static UserManager sUser = UserManager.getInstance();
    protected static ActivityStackManager sStack = ActivityStackManager.getInstance();
    protected static KeyboardHelper sKeyboard = KeyboardHelper.getInstance();
    protected static NetworkManager sNetwork = NetworkManager.getInstance();
    protected static MessageManager sMessage = MessageManager.getInstance();
    protected static DataManager sData = DataManager.getInstance();
    protected static DatabaseManager sDb = DatabaseManager.getInstance();

    /**
     * Lifecycle flags read through the synchronized getters; mIsPause makes onMessageReceive
     * ignore messages.
     */
    private boolean mIsStop;
    private boolean mIsPause;

    protected final String TAG = getClass().getSimpleName();
    /**
     * Set when the stack manager declines creation, so subclasses can skip their setup; mRootView
     * and mTracker then stay null.
     */
    protected boolean mIsRestart;

    private CommonLoadingPopup mLoadingPopup;
    private NetworkPopup mNetworkPopup;

    protected View mRootView;

    protected EasyTracker mTracker;

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Activity Stack에서 존재하는지 검증
        if (!sStack.onActivityCreate(this, savedInstanceState)) {
            // No listener, root view, popup setup or tracker in this branch.
            mIsRestart = true;
        } else {
            // 2. Message Listener 설정
            sMessage.addListener(getClass(), this);

            // 3. 최상위 View
            mRootView = getWindow().getDecorView().getRootView();

            // 4. Popup 초기화
            initPopup();

            // 5. Tracker
            mTracker = EasyTracker.getInstance(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // From here until onResume, incoming messages are dropped by onMessageReceive.
        mIsPause = true;
        // JPush
        JPushInterface.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the network popup is rechecked on return to the foreground.
        mIsPause = false;
        // JPush
        JPushInterface.onResume(this);

        // Network Popup 업데이트
        updateNetworkPopup(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // stack 관리
        sStack.onActivityStart(this);

        // mTracker is null when creation was declined, hence the check.
        if (mTracker != null) {
            mTracker.activityStart(this);
        }

        // 키보드 초기화
        sKeyboard.setActivity(this);

        // 정지상태 업데이트
        mIsStop = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 정지 상태 업데이트
        mIsStop = false;
    }

    @Override
    protected void onStop() {
        // Marks the activity stopped, then reports the stop and whether it is finishing to the
        // stack manager.
        super.onStop();

        // 정지 상태 업데이트
        mIsStop = true;

        // stack 관리
        sStack.onActivityStop(this, isFinishing());
        if (mTracker != null) {
            mTracker.activityStop(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        sStack.onActivityWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onDestroy() {
        // Here super.onDestroy runs first, and then the stack manager is told and the popups are
        // hidden.
        super.onDestroy();

        // stack 관리
        sStack.onActivityDestroy(this, isFinishing());

        if (isLoading()) {
            hideLoading();
        }

        // Popup 확인
        if (mNetworkPopup != null && mNetworkPopup.isShown()) {
            mNetworkPopup.hide();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Messages stop reaching this class's listener as soon as finish is called.
        sMessage.removeListener(getClass());
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The flag is put inside a try, and any exception is dropped so the save finishes
            // either way.
            outState.putBoolean("isRestore", true);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    private void initPopup() {
    }

    // ****************************************************************//
    // * Getter
    // ****************************************************************//

    public synchronized boolean isStop() {
        return mIsStop;
    }

    public synchronized boolean isPause() {
        return mIsPause;
    }

    // ****************************************************************//
    // * Network Popup
    // ****************************************************************//

    private void updateNetworkPopup(boolean isChanged) {
        if (mNetworkPopup == null) {
            // The popup view is inflated on first use and reused afterwards.
            mNetworkPopup = (NetworkPopup) getLayoutInflater().inflate(R.layout.dialog_network, null);
        }

        // Shown only while sNetwork reports no network; otherwise hide is called, even if the
        // popup was never shown.
        if (sNetwork.isNetworkEnable()) {
            // Pop-Up
            mNetworkPopup.hide();
        } else {
            // Pop-Up
            String message = getString(R.string.network_error_unavailable);
            mNetworkPopup.show(message);
        }
    }

    // ****************************************************************//
    // * Loading Popup
    // ****************************************************************//

    protected void showLoading() {
        showLoading(null);
    }

    protected void showLoading(String message) {
        // The popup is inflated once and always anchored to mRootView, which is null when creation
        // was declined.
        if (mLoadingPopup == null) {
            mLoadingPopup = (CommonLoadingPopup) getLayoutInflater().inflate(R.layout.dialog_common_loading, null);
        }

        try {
            // A failure to show is only printed to the log; the caller is not told.
            mLoadingPopup.show(mRootView, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideLoading() {
        // Does nothing when the popup was never created, and exceptions from hide are swallowed.
        if (mLoadingPopup != null) {
            try {
                mLoadingPopup.hide();
            } catch (Exception e) {

            }
        }
    }

    protected boolean isLoading() {
        // Reports false until the popup has been inflated.
        return mLoadingPopup == null ? false : mLoadingPopup.isShowing();
    }

    // ****************************************************************//
    // * Start Activity
    // ****************************************************************//

    protected Activity getActivity() {
        return this;
    }

    protected void start(Class<?> clazz) {
        start(clazz, false);
    }

    protected void start(Class<?> clazz, boolean isFinish) {
        Intent intent = new Intent(getBaseContext(), clazz);
        start(intent, isFinish);
    }

    protected void start(Intent intent) {
        start(intent, false);
    }

    protected void start(Intent intent, boolean isFinish) {
        // The new activity is started first, and only when isFinish is true is this one then
        // closed through sStack.finish.
        super.startActivity(intent);

        if (isFinish) {
            sStack.finish(this);
        }
    }

    protected void startWithClear(Intent intent) {
        // sStack.finishAll runs before the intent is started.
        sStack.finishAll();

        start(intent, false);
    }

    // ****************************************************************//
    // * Keyboard Listener
    // ****************************************************************//

    /**
     * 키보드 SHOW,Hide 메세지 수신
     * 
     * @param isVisible
     */
    protected void onKeyboardChange(boolean isVisible) {
    }

    // ****************************************************************//
    // * Message Listener
    // ****************************************************************//

    @Override
    public void onMessageReceive(MessageData message) {
        // While paused, every message type is ignored here.
        if (isPause()) {
            return;
        }

        // 키보드 메세지
        if (message.type == MessageType.KEYBOARD_CHANGE) {
            // KEYBOARD_CHANGE carries a Boolean visibility flag, passed to the overridable
            // onKeyboardChange hook.
            onKeyboardChange((Boolean) message.data);
        }

        // 네트워크 초기화 메세지
        else if (message.type == MessageType.NETWORK_RESET) {
            // 로딩 중이면 로딩 중단
            if (isLoading()) {
                // A network reset ends any loading popup shown by this activity.
                hideLoading();
            }
        }

        // 네트워크 Popup 메세지
        else if (message.type == MessageType.NETWORK_UPDATE_POPUP) {
            // Rechecks network state and shows or hides the network popup to match.
            updateNetworkPopup(true);
        }
    }

    /**
     * Player initialization failures are ignored here; errorReason is neither shown nor logged.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult errorReason) {
    }

    /**
     * Each subclass returns the YouTubePlayer.Provider its player uses.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();

    /**
     * Each subclass returns the key string for its player.
     */
    protected abstract String getYouTubeKey();
}
