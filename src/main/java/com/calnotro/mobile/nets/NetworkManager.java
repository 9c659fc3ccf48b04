/*
 * Keeps one TCP connection to the main server and moves it through DISCONNECT, CONNECTING,
 * CONNECTED, KEY_EXCHANGED and LOGIN as the TcpClient listener reports events. send either writes
 * a request to the client or parks it in a pending queue, starting a connect if the link is down,
 * and the queue is flushed when the state becomes LOGIN. Replies are routed by matching against
 * the head of a FIFO queue of expected response class names, and anything unmatched is broadcast.
 * init must run before any other member, since it creates the client, both queues and the message
 * manager. Picture uploads use separate PictureClient instances carrying the current temp session
 * id.
 */
package com.calnotro.mobile.nets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.NetworkStateUtil;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.tcp.KeyExchangeHelper;
import com.calnotro.mobile.nets.tcp.OnTcpClientListener;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.TargetData;
import com.calnotro.mobile.nets.tcp.TcpClient;
import com.calnotro.mobile.nets.tcp.message.BaseTcpRequest;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SB_LOGIN_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_NEW_CONNECTION_REQ;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 네트워크 모듈을 관리하는 클래스
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    private MessageManager mMessage;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    protected final String TAG = this.getClass().getSimpleName();

    public enum State {
        DISCONNECT, CONNECTING, CONNECTED, KEY_EXCHANGED, LOGIN
    }

    private int mRetryCount;
    /**
     * Read and written only through the synchronized getState and updateState.
     */
    private State mState;
    private Context mContext;

    private TcpClient mMainClient;

    /**
     * Together with mIsMainCompleted, this gates LOGIN_COMPLETE so it is posted once per login,
     * whichever comes first: reaching LOGIN or onMainInitCompleted; disconnet sets it back to
     * true.
     */
    private boolean mIsFirstLogin;
    private boolean mIsMainCompleted;

    private KeyExchangeHelper mKeyHelper;

    // 요청에 대한 응답을 전달받을 대상 클래스의 큐
    // 요청을 보내는 클래스와 응답을 처리하는 클래스가 다를 수
    // 있는 경우가 있다.
    private Queue<TargetData> mTargetQueue;

    // 앱 로그인이 성공하기 이전에 실행되는 네트워크 요청 패킷의 큐
    private Queue<BaseTcpRequest> mPendingQueue;

    /**
     * Last connectivity status seen, compared against the new one to detect a change.
     */
    private int mNetworkState;

    private OnTcpClientListener mMainClientListener = new OnTcpClientListener() {

        @Override
        public void onConnect() {
            Debug.d(TAG, "onConnect");

            updateState(State.CONNECTED);
            mMessage.sendAll(MessageType.NETWORK_CONNECT);
            // Key exchange starts right after the socket connects, and its completion arrives as
            // onKeyExchange; LOGIN is entered only through a call to updateState from outside this
            // class.
            exchangeKey();
        }

        @Override
        public void onDisconnect() {
            Debug.d(TAG, "onDisconnect");

            updateState(State.DISCONNECT);
            mMessage.sendAll(MessageType.NETWORK_DISCONNECT);
        }

        @Override
        public void onReceive(BaseTcpResponse res) {
            // Notifications skip the target queue entirely and go to every receiver.
            if (res.isNotification()) {
                mMessage.sendAll(MessageType.NETWORK_RESPONSE, res);

            } else {
                // Only the head entry is examined, and it matches by simple class name, e.g. an
                // entry with response "SC_FOO_RES" matches a reply whose class is SC_FOO_RES. On a
                // match the reply goes only to the entry's name and the entry is popped; on a
                // mismatch the entry stays at the head for a later reply and the reply is
                // broadcast, with the two chat notifications exempt from the debug message.
                synchronized (mTargetQueue) {
                    int size = mTargetQueue.size();
                    if (size > 0) {
                        TargetData data = mTargetQueue.peek();
                        if (data.response != null) {
                            String responseName = res.getClass().getSimpleName();

                            if (responseName.equals(data.response)) {
                                res.setExtraData(data.extraData);
                                mMessage.send(MessageType.NETWORK_RESPONSE, res, data.name);
                                mTargetQueue.poll();
                                return;
                            } else if ("SC_NEW_CHAT_MSG_NOTI".equals(responseName)
                                    || "SC_GET_CHAT_ROOMS_MSG_INDEX_NOTI".equals(responseName)) {
                                // do NOTHING
                            } else {
                                // 큐에 등록된 ResponseName과 실제 받은 ResponseName이 다르면
                                mMessage.post(MessageType.APP_SHOW_DEBUG, "responseName = " + responseName, UIApplication.class);
                            }
                        }
                    }

                    // Reached when the queue is empty, the head has no response name, or the names
                    // differ.
                    mMessage.sendAll(MessageType.NETWORK_RESPONSE, res);

                }
            }
        }

        @Override
        public void onError(String errMsg) {
            Debug.d(TAG, "onError = " + errMsg);

            // msg stays null for an empty errMsg; otherwise a fixed localized text replaces the
            // raw error text.
            String msg = null;
            if (!TextUtils.isEmpty(errMsg)) {
                msg = mContext.getString(R.string.network_error_unstable);
            }

            mMessage.send(MessageType.NETWORK_ERROR, msg, UIApplication.class);
        }

        @Override
        public void onKeyExchange() {
            Debug.d(TAG, "onKeyExchange");

            updateState(State.KEY_EXCHANGED);
            mMessage.send(MessageType.NETWORK_KEYEXCHANGE, null, UIApplication.class);
        }
    };

    /**
     * Order matters: updateState(DISCONNECT) clears both queues and resets the salt and session id
     * through mKeyHelper, so the queues and helper must exist first.
     */
    public void init(Context context) {

        this.mContext = context;

        mKeyHelper = KeyExchangeHelper.getInstance();

        mMessage = MessageManager.getInstance();

        mIsFirstLogin = true;

        mMainClient = new TcpClient(mMainClientListener);

        mPendingQueue  = new LinkedList<BaseTcpRequest>();
        mTargetQueue = new LinkedList<TargetData>();

        // Records the starting connectivity without broadcasting a change.
        updateNetworkStatus(true);

        updateState(State.DISCONNECT);
    }

    /**
     * When disconnected this just opens the connection, because setPendingRequest ignores a null
     * request.
     */
    public void start() {
        send(null);
    }

    public void connect() {
        UserManager manager = UserManager.getInstance();
        mMainClient.connect(manager.getMainServerHost(), Constants.MAIN_PORT);
    }

    public void reconnect() {
        mMainClient.disconnect(true);
        connect();
    }

    public void exchangeKey() {
        mMainClient.processKeyExchange();
    }

    /**
     * State is set to DISCONNECT before the socket closes, dropping queued requests and targets;
     * resetting mIsFirstLogin lets the next login post LOGIN_COMPLETE again.
     */
    public synchronized void disconnet(boolean isForceDisconnet) {

        mIsFirstLogin = true;

        updateState(State.DISCONNECT);
        mMainClient.disconnect(isForceDisconnet);
    }

    public synchronized void close() {
        // Clearing this makes the next LOGIN_COMPLETE wait for another onMainInitCompleted.
        mIsMainCompleted = false;
        disconnet(true);
    }

    public boolean sendWithTarget(BaseTcpRequest request, Class<?> target, Class<?> response) {
        return sendWithTarget(request, target, response, null);
    }

    /**
     * A target entry is kept only when send returns true. A request parked in the pending queue
     * returns false, gets no entry, and its response is broadcast. target must be non-null
     * whenever response is given.
     */
    public boolean sendWithTarget(BaseTcpRequest request, Class<?> target, Class<?> response, Object extraData) {
        // The entry is queued before sending, so it is already in place if the reply arrives
        // before send returns.
        TargetData data = null;
        if (response != null) {
            String callName = target.getSimpleName();
            String responseName = response.getSimpleName();

            data = new TargetData(callName, responseName, extraData);
            synchronized (mTargetQueue) {
                mTargetQueue.add(data);
            }
        }

        boolean isSent = send(request);

        // A request that was only parked or refused returns false, so its entry is removed and
        // cannot capture another request's reply.
        if (!isSent && data != null) {
            synchronized (mTargetQueue) {
                mTargetQueue.remove(data);
            }
        }

        return isSent;
    }

    /**
     * Returns true only when the request was handed to the client and sendRequest reported
     * success; parked requests and no-network cases return false.
     */
    public boolean send(BaseTcpRequest request) {
        boolean isSent = false;

        if (!isNetworkEnable()) {
            String errorMsg = mContext.getString(R.string.network_error_unavailable);
            mMessage.send(MessageType.NETWORK_ERROR, errorMsg, UIApplication.class);

        } else {
            State state = getState();
            // The client's own state wins over the cached one, so a dropped socket forces
            // DISCONNECT and clears the queues.
            if (mMainClient.getState() == TcpClient.ClientState.DISCONNECT) {
                state = State.DISCONNECT;
                updateState(State.DISCONNECT);
            }

            // From DISCONNECT the request is parked, unless it is null or a handshake request, and
            // a connect begins.
            if (state == State.DISCONNECT) {
                updateState(State.CONNECTING);
                setPendingRequest(request);
                connect();

            } else {
                // Before LOGIN, e.g. in KEY_EXCHANGED, ordinary requests are parked while
                // SB_NEW_CONNECTION_REQ and SB_LOGIN_REQ go out at once, since they are what lead
                // to LOGIN; in LOGIN without a shared key, ordinary requests are also parked.
                if (state == State.LOGIN && mKeyHelper.getNetSharedKey() != null) {
                    isSent = mMainClient.sendRequest(request);
                } else if (setPendingRequest(request)) {
                    // 로그인 완료 후 전송된다
                } else {
                    isSent = mMainClient.sendRequest(request);
                }
            }
        }

        return isSent;
    }

    /**
     * Returns true only when the request was queued; null and the two handshake request types are
     * never queued.
     */
    private boolean setPendingRequest(BaseTcpRequest request) {
        boolean isSet = false;
        if (request != null &&
                !(request instanceof SB_NEW_CONNECTION_REQ) &&
                !(request instanceof SB_LOGIN_REQ) ) {

            synchronized (mPendingQueue) {
                mPendingQueue.add(request);
                isSet = true;
            }
        }
        return isSet;
    }

    /**
     * Sends in arrival order, ignores each result and empties the queue, holding the lock so
     * concurrent parking waits until the flush ends.
     */
    private void sendPendingRequest() {
        synchronized (mPendingQueue) {
            for (BaseTcpRequest request : mPendingQueue) {
                mMainClient.sendRequest(request);
            }
            mPendingQueue.clear();
        }
    }

    /**
     * mState is assigned before the side effects, so requests flushed in LOGIN and any send made
     * meanwhile see the new state.
     */
    public synchronized void updateState(State state) {
        Debug.d(TAG, "state = " + state.toString());

        mState = state;

        // Going to DISCONNECT drops every parked request and awaited reply, and blanks the salt
        // and temp session id in the key helper.
        if (mState == State.DISCONNECT) {
            synchronized (mTargetQueue) {
                mTargetQueue.clear();
            }

            synchronized (mPendingQueue) {
                mPendingQueue.clear();
            }

            setServerSalt(null);
            setTempSessionId(null);

        } else if (mState == State.CONNECTING) {

        } else if (mState == State.CONNECTED) {

        } else if (mState == State.KEY_EXCHANGED) {

        } else if (mState == State.LOGIN) {
            sendPendingRequest();

            if (mIsMainCompleted && mIsFirstLogin) {
                mIsFirstLogin = false;
                mMessage.postAll(MessageType.LOGIN_COMPLETE);
            }
        }
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * If LOGIN is already reached, completion is posted now; if still disconnected on a first
     * login, a connection is started; otherwise updateState(LOGIN) posts it later.
     */
    public synchronized void onMainInitCompleted() {
        mIsMainCompleted = true;

        State state = getState();
        if (state == State.LOGIN && mIsFirstLogin) {
            mIsFirstLogin = false;
            mMessage.postAll(MessageType.LOGIN_COMPLETE);

        } else if (state == State.DISCONNECT && mIsFirstLogin) {
            send(null);
        }
    }

    public void setServerSalt(String s) {
        mKeyHelper.setServerSalt(s);
    }

    public void setTempSessionId(String s) {
        mKeyHelper.setTempSessionId(s);
    }

    public String getTempSessionId() {
        return mKeyHelper.getTempSessionId();
    }

    public void uploadPicture(int option, PictureModel model, PictureClient.OnPictureClientListener listener) {
        uploadPicture(option, 0, model, listener);
    }

    /**
     * The shorter overload passes a thumbnail width of 0. Each upload builds its own
     * PictureClient, separate from the main TCP client, using the temp session id current at call
     * time.
     */
    public void uploadPicture(int option, int thumbWidth, PictureModel model, PictureClient.OnPictureClientListener listener) {
        PictureClient client = new PictureClient(listener);
        client.setTempSessionId(mKeyHelper.getTempSessionId());
        client.setUserOption(option);
        client.setThumbnailWidth(thumbWidth);
        client.uploadFile(model, false);
    }

    /**
     * Unlike uploadPicture, no thumbnail width is set and uploadFile gets true.
     */
    public void uploadOnePicture(int option, PictureModel model, PictureClient.OnPictureClientListener listener) {
        PictureClient client = new PictureClient(listener);
        client.setTempSessionId(mKeyHelper.getTempSessionId());
        client.setUserOption(option);
        client.uploadFile(model, true);
    }

    public void uploadThumbnail(int option, Bitmap bitmap, PictureClient.OnPictureClientListener listener) {
        PictureClient client = new PictureClient(listener);
        client.setTempSessionId(mKeyHelper.getTempSessionId());
        client.setUserOption(option);
        client.uploadBitmap(bitmap, true);
    }

    /**
     * Any connectivity type other than TYPE_NOT_CONNECTED counts as available.
     */
    public boolean isNetworkEnable() {
        int status = NetworkStateUtil.getConnectivityStatus(mContext);
        return status != NetworkStateUtil.TYPE_NOT_CONNECTED;
    }

    /**
     * With isInit the status is stored silently; otherwise it goes through change detection.
     */
    private int updateNetworkStatus(boolean isInit) {
        int status = NetworkStateUtil.getConnectivityStatus(mContext);
        if (isInit) {
            mNetworkState = status;

        } else {
            updateNetworkStatus(status);
        }
        return status;
    }

    /**
     * On a change, e.g. Wi-Fi to none, an analytics event is logged only while the main client is
     * listening, tracker errors are swallowed, and NETWORK_STATUS_CHANGE is broadcast; the same
     * status twice does neither.
     */
    private void updateNetworkStatus(int status) {
        if (mNetworkState != status) {
            if (mMainClient.isListening()) {
                try {
                    Context context = UIApplication.getInstance().getApplicationContext();
                    EasyTracker tracker = EasyTracker.getInstance(context);
                    if (tracker != null) {
                        tracker.send(MapBuilder.createEvent(
                                "network",
                                "error_user_network_unstable",
                                null,
                                null
                        ).build());
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            mMessage.sendAll(MessageType.NETWORK_STATUS_CHANGE);
        }
        mNetworkState = status;
    }

    /**
     * Entry point for connectivity-change events; compares against the stored status.
     */
    public void onNetworkStatusChanged() {
        updateNetworkStatus(false);
    }

    public boolean isListening() {
        return mMainClient.isListening();
    }
}
