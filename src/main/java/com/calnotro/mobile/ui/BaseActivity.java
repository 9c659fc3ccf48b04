/*
 * Base activity that connects each screen to shared app singletons and keeps lifecycle state in
 * step with them. onCreate asks the activity stack manager whether this instance should go on.
 * Only if it does are the message listener registered under the class, the root view captured and
 * the tracker obtained; otherwise mIsRestart is set for subclasses to check. Start, stop, focus
 * and destroy are reported to the stack manager, pause and resume toggle a flag that makes
 * onMessageReceive ignore messages, and resume rechecks a network-unavailable popup. Helpers show
 * and hide a loading popup and start other activities.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.google.analytics.tracking.android.EasyTracker;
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
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.ui.dialog.CommonLoadingPopup;
import com.calnotro.mobile.ui.dialog.NetworkPopup;

public class BaseActivity extends Activity implements OnMessageListener {

    /**
     * Singletons fetched once at class initialization and shared by every instance of every
     * subclass.
     */
    protected static UIApplication sApp = UIApplication.getInstance();
    protected static UserManager sUser = UserManager.getInstance();
    protected static ActivityStackManager sStack = ActivityStackManager.getInstance();
    protected static KeyboardHelper sKeyboard = KeyboardHelper.getInstance();
    protected static NetworkManager sNetwork = NetworkManager.getInstance();
    protected static FilePeerManager sFilePeer = FilePeerManager.getInstance();
    protected static MessageManager sMessage = MessageManager.getInstance();
    protected static DataManager sData = DataManager.getInstance();
    protected static DatabaseManager sDb = DatabaseManager.getInstance();

    /**
     * Lifecycle flags read through the synchronized getters; mIsPause gates onMessageReceive.
     */
    private boolean mIsStop;
    private boolean mIsPause;

    /**
     * Per-instance log tag set to the runtime subclass's simple name, for example
     * AdviceWriteCategoryActivity.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Set when the stack manager declines this creation. Subclasses then skip their own setup, and
     * mRootView and mTracker stay null.
     */
    protected boolean mIsRestart;

    private CommonLoadingPopup mLoadingPopup;
    private NetworkPopup mNetworkPopup;

    protected View mRootView;

    protected EasyTracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Activity Stack에서 존재하는지 검증
        if (!sStack.onActivityCreate(this, savedInstanceState)) {
            // No message listener is registered in this branch, so this instance is not added to
            // the message manager.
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

        // While this flag is true, onMessageReceive returns at once, so messages delivered during
        // the pause are not handled here.
        mIsPause = true;
        // JPush
        JPushInterface.onPause(this);
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first, then the network popup is rechecked because connectivity may
        // have changed while the screen was paused.
        mIsPause = false;
        // JPush
        JPushInterface.onResume(this);
        
        // Network Popup 업데이트
        updateNetworkPopup(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // stack 관리
        sStack.onActivityStart(this);
        // mTracker is null when creation was declined, hence the check.
        if (mTracker != null) {
            mTracker.activityStart(this);
        }

        // 키보드 초기화
        sKeyboard.setActivity(this);

        // 정지 상태 업데이트
        mIsStop = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 정지 상태 업데이트
        mIsStop = false;
    }

    @Override
    public void onStop() {
        // Also passes isFinishing, which Android reports as true once finish() has been called on
        // this activity.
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

    /**
     * The stack manager is told and both popups are hidden before super.onDestroy, while the
     * window still exists.
     */
    @Override
    protected void onDestroy() {
        // stack 관리
        sStack.onActivityDestroy(this, isFinishing());

        // Loading 확인
        if (isLoading()) {
            hideLoading();
        }

        // Popup 확인
        if (mNetworkPopup != null && mNetworkPopup.isShown()) {
            mNetworkPopup.hide();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The listener is removed as soon as finish is called, before the activity goes through
        // stop and destroy.
        sMessage.removeListener(getClass());

        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle that a recreated instance receives in onCreate, and passes to
        // sStack.onActivityCreate, carries this flag.
        outState.putBoolean("isRestore", true);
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
        // The popup view is inflated on first use and reused afterwards.
        if (mNetworkPopup == null) {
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

    public void showLoading() {
        showLoading(null);
    }

    /**
     * With no parent given, the popup is anchored to mRootView; the no-argument overload passes a
     * null message.
     */
    protected void showLoading(String message) {
        showLoading(mRootView, message);
    }

    protected void showLoading(View parent, String message) {
        // The loading popup is inflated once and reused for every later show.
        if (mLoadingPopup == null) {
            mLoadingPopup = (CommonLoadingPopup) getLayoutInflater().inflate(R.layout.dialog_common_loading, null);
        }

        // If showing fails, the exception message appears as a toast and is not thrown to the
        // caller.
        try {
            mLoadingPopup.show(parent, message);
        } catch (Exception e) {
            ToastUtils.showToast(e.getMessage());
            e.printStackTrace();
        }
    }

    protected void showLazyLoading() {
        // Posting to the root view delays the popup until the UI thread reaches it, and it is
        // skipped if the activity has started finishing by then.
        mRootView.post(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    showLoading();
                }
            }
        });
    }

    public void hideLoading() {
        // Does nothing when the popup was never created, and any exception from hide is swallowed.
        if (mLoadingPopup != null) {
            try {
                mLoadingPopup.hide();
            } catch (Exception e) {

            }
        }
    }

    protected void hideLazyLoading() {
        mRootView.post(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    hideLoading();
                }
            }
        });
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
        // sStack.finishAll runs before the intent is started, and this activity is not finished
        // separately afterwards.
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
        // While paused, every message type is ignored here, including network resets.
        if (isPause()) {
            return;
        }

        // 키보드 메세지
        if (message.type == MessageType.KEYBOARD_CHANGE) {
            // KEYBOARD_CHANGE carries a Boolean visibility flag, which is passed to the
            // onKeyboardChange hook that subclasses may override.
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
}
