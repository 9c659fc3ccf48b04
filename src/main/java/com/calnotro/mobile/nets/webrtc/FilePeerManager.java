/*
 * Keeps one registry of live FilePeer transfers for the app, keyed by direction, file name and
 * remote peer id, and persists their rows through FileDAO. Peers come from three places: downloads
 * the user starts or resumes, rows restored after login, and upload requests that arrive as
 * P2P_TALK_NOTI messages, which pass Wi-Fi, sharing, expiry and connection-limit checks first.
 * init must run once before any other call, because it fills every manager, DAO, map and ICE
 * field. MessageManager events for login, disconnect and connectivity change close and restart
 * peers, and uploads run only on Wi-Fi. Every peer reports back through mFilePeerListener, which
 * drops ended peers from the map and tells the server when a download ends.
 */
package com.calnotro.mobile.nets.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.OnMessageListener;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.NetworkStateUtil;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.P2P_BEGIN_DOWNLOAD_FILE_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_BEGIN_DOWNLOAD_FILE_REQ;
import com.calnotro.mobile.nets.tcp.message.P2P_FINISH_DOWNLOAD_FILE_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_FINISH_DOWNLOAD_FILE_REQ;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_NOTI;
import com.calnotro.mobile.nets.tcp.message.SS_HEART_BEAT_ACK;
import com.calnotro.mobile.nets.tcp.message.SS_HEART_BEAT_REQ;
import com.calnotro.mobile.nets.webrtc.data.FileInfoData;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Process-wide singleton: get it with getInstance, then call init with a Context, since every
 * field below stays null until init runs.
 */
public class FilePeerManager implements OnMessageListener {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static FilePeerManager sInstance;

    protected final String TAG = getClass().getSimpleName();

    private Context mContext;

    private MessageManager mMessage;
    private NetworkManager mNetwork;
    private DataManager mData;
    private DatabaseManager mDB;
    private FileDAO mFileDAO;

    /**
     * Set when uploads are held back because the device is not on Wi-Fi; a later switch to Wi-Fi
     * checks it to decide whether to send a heartbeat.
     */
    private boolean mIsWifiPause;
    /**
     * Last connectivity status read from NetworkStateUtil; it holds -1 until init records the real
     * value.
     */
    private int mNetworkState = -1;

    /**
     * Built once by initIceServerList and handed out as is by getIceServerList.
     */
    private LinkedList<PeerConnection.IceServer> mIceServerList;
    /**
     * Values are keyed by getFilePeerKey, so one file and remote peer can hold at most one upload
     * entry and one download entry at the same time.
     */
    private Map<String, FilePeer> mPeerMap;

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized FilePeerManager getInstance() {
        if(sInstance == null) {
            sInstance = new FilePeerManager();
        }

        return sInstance;
    }

    public void init(Context context) {
        mContext = context;

        mMessage = MessageManager.getInstance();
        // Registering here is what routes login and network events into onMessageReceive.
        mMessage.addListener(getClass(), this);
        mNetwork = NetworkManager.getInstance();
        mData = DataManager.getInstance();
        mDB = DatabaseManager.getInstance();
        mFileDAO = mDB.getFileDAO();

        mPeerMap = new Hashtable<String, FilePeer>();

        initIceServerList();

        // With isInit true the current status is only stored; no peers are closed or restarted at
        // startup.
        updateNetworkStatus(true);
    }

    /**
     * The three resource arrays are read in parallel by index, so the id and password arrays must
     * be at least as long as the URL array, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void initIceServerList() {
        Resources res = mContext.getResources();

        String[] urlArray = res.getStringArray(R.array.ice_server_url);
        String[] idArray = res.getStringArray(R.array.ice_server_id);
        String[] passwordArray = res.getStringArray(R.array.ice_server_password);

        mIceServerList = new LinkedList<>();

        // The Google server string is added first, and only when DataManager does not report
        // China.
        if(mData.isChina() == false) {
            mIceServerList.add(new PeerConnection.IceServer(res.getString(R.string.ice_server_google_url)));
        }

        for(int i = 0; i < urlArray.length; i++) {
            String url = urlArray[i];
            String id = idArray[i];
            String password = passwordArray[i];
            // A credential is used only when both the id and the password are non-empty; otherwise
            // the entry becomes a URL-only server.
            if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(password)) {
                mIceServerList.add(new PeerConnection.IceServer(url, id, password));
            } else {
                mIceServerList.add(new PeerConnection.IceServer(url));
            }
        }
    }

    public LinkedList<PeerConnection.IceServer> getIceServerList() {
        return mIceServerList;
    }

    ////////////////////////////////////////////////////////////
    // Common method
    ////////////////////////////////////////////////////////////
    public void close() {
        closeAllPeers();
    }

    /**
     * Each peer is force-closed with close(true), and the map is then cleared so no stale entries
     * stay behind.
     */
    private void closeAllPeers() {
        if(mPeerMap != null) {
            for (String key : mPeerMap.keySet()) {
                FilePeer peer = mPeerMap.get(key);
                if(peer != null) {
                    peer.close(true);
                }
            }
            mPeerMap.clear();
        }
    }

    /**
     * Counts map entries whose peer reports isUpload; null values are skipped.
     */
    private int uploadingPeerCount() {
        int count = 0;

        if(mPeerMap != null) {
            for (String key : mPeerMap.keySet()){
                FilePeer peer = mPeerMap.get(key);
                if(peer != null && peer.isUpload()) {
                    count++;
                }
            }
        }

        return count;
    }

    private void closeUploadPeers() {
        if(mPeerMap != null) {
            // Iterates over a copy of the key set because entries are removed inside the loop.
            for (String key : new LinkedList<String>(mPeerMap.keySet())){
                FilePeer peer = mPeerMap.get(key);
                if(peer != null) {
                    if(peer.isUpload()) {
                        peer.close(true);
                        mPeerMap.remove(key);
                    }
                }
            }
        }
    }

    private void closeDownloadPeers() {
        if(mPeerMap != null) {
            for (String key : mPeerMap.keySet()){
                FilePeer peer = mPeerMap.get(key);
                if(peer != null) {
                    if(!peer.isUpload()) {
                        peer.close(true);
                    }
                }
            }
            mPeerMap.clear();
        }
    }

    /**
     * Downloads are restarted before uploads.
     */
    private void restartAllPeers() {
        restartDownloadPeers();
        restartUploadPeers();
    }

    /**
     * Recreates a FilePeer for each row from getDownloadList(false); isResume is true, so
     * addDownloadPeer does not insert the rows again.
     */
    private void restartDownloadPeers() {
        List<FileModel> list = mFileDAO.getDownloadList(false);
        for (FileModel model : list) {
            addDownloadPeer(model, true);
        }
    }

    /**
     * The upload side creates no local peer here; it sends a restart notice from the uploader
     * peerId to the stored downloader, and that device's onFileMessage handles the "restart"
     * command.
     */
    private void restartUploadPeers() {
        List<FileModel> list = mFileDAO.getUploadList(false);
        for (FileModel model : list) {
            FileInfoData fileInfo = new FileInfoData();
            fileInfo.setFileKey(model.fileName);
            fileInfo.setFilePath(model.filePath);
            fileInfo.fileType = model.fileType;
            String fileName = fileInfo.getFileInfo();
            String from = model.peerId;
            String to = model.downloadPeerId;
            FilePeer.sendRestart(fileName, from, to);
        }
    }

    ////////////////////////////////////////////////////////////
    // Deploy
    ////////////////////////////////////////////////////////////
    public boolean addDeployFile(FileModel model) {
        boolean isAdded = false;

        FileModel modelDB = mFileDAO.getDeployItem(model.fileName, false);
        if(modelDB == null) {
            mFileDAO.insert(model);
            isAdded = true;
        }

        return isAdded;
    }

    /**
     * Cancels and deletes each live upload peer for the file with delete(false), removes it from
     * the map, then stores deploy status 5 whatever was found; the method always returns true.
     */
    public boolean cancelDeployFile(String fileName) {
        List<FileModel> list = mFileDAO.getUploadList(fileName);
        for (FileModel model : list) {
            // A row with no downloadPeerId cannot form a peer key, so it is skipped.
            if(model.downloadPeerId != null) {
                String key = getFilePeerKey(model.fileName, true, model.downloadPeerId);
                FilePeer fileClient = getFilePeer(key);
                if(fileClient != null) {
                    fileClient.cancelUpload();
                    fileClient.delete(false);
                    mPeerMap.remove(key);
                }
            }
        }


        mFileDAO.updateDeployStatus(fileName, 5L);

        return true;
    }

    ////////////////////////////////////////////////////////////
    // Download
    ////////////////////////////////////////////////////////////
    public boolean addDownloadPeer(FileModel model, boolean isResume) {
        boolean isAdded = true;

        // The direction comes from model.isUpload(), so a model flagged as upload gets a "U_" key
        // even though it is started as a download.
        String key = getFilePeerKey(model.fileName, model.isUpload(), model.peerId);
        // An existing key returns false and leaves the running peer untouched, which makes
        // repeated resume or restart calls harmless.
        if(existFilePeer(key)) {
            isAdded = false;
        } else {
            FilePeer fileClient = new FilePeer(mContext, model, key, mFilePeerListener);
            if(isResume) {
                fileClient.startDownload();
            } else {
                // A fresh download inserts its row before starting; a resumed one already has a
                // row.
                mFileDAO.insert(model);
                fileClient.startDownload();
            }
            // The peer is stored only after startDownload returns.
            mPeerMap.put(key, fileClient);
        }

        return isAdded;
    }

    /**
     * Without a live peer it optionally deletes the downloaded file and then the database row, and
     * returns false; with a live peer it cancels, deletes through the peer and drops the map
     * entry, returning true.
     */
    public boolean cancelDownloadFile(String filePath, String peerId, boolean isFileDelete) {
        boolean isCanceled = false;

        String key = getFilePeerKey(filePath, false, peerId);
        FilePeer fileClient = getFilePeer(key);
        if(fileClient == null) {
            if(isFileDelete) {
                FileModel model = getFileFromDB(filePath, false);
                if(model != null) {
                    // The local file is found in the download directory for the row's file type,
                    // under the name StringUtils.getFilename derives from model.fileName.
                    File externalStorageDir = FilePeer.getDownloadDirectory(model.fileType);
                    String fileName = StringUtils.getFilename(model.fileName);
                    File file = new File(externalStorageDir, fileName);
                    if(file != null) {
                        file.delete();
                    }
                }
            }
            mFileDAO.delete(filePath, false);
        } else {
            fileClient.cancelDownload();
            fileClient.delete(isFileDelete);
            mPeerMap.remove(key);
            isCanceled = true;
        }

        return isCanceled;
    }

    /**
     * Status 13 is written even when no peer is live, and the paused peer stays in the map; the
     * method always returns true.
     */
    public boolean pauseDownload(String filePath, String peerId) {
        FileModel model = mFileDAO.getDownloadItem(filePath);
        if(model != null) {
            mFileDAO.updateStatus(model.fileName, 13L);
        }

        String key = getFilePeerKey(filePath, false, peerId);
        FilePeer fileClient = getFilePeer(key);
        if(fileClient != null) {
            fileClient.pauseDownload();
        }

        return true;
    }

    /**
     * Status 12 is set on the in-memory model only; addDownloadPeer returns false when a peer
     * already exists, and the method also returns false when no row is found.
     */
    public boolean resumeDownload(String filePath, String peerId) {
        boolean isResumed = false;

        FileModel model = mFileDAO.getDownloadItem(filePath);
        if(model != null) {
            model.status = 12;
            isResumed = addDownloadPeer(model, true);
        }

        return isResumed;
    }

    ////////////////////////////////////////////////////////////
    // FilePeer
    ////////////////////////////////////////////////////////////
    private FilePeer getFilePeer(String file, boolean isUpload, String peerId) {
        String key = getFilePeerKey(file, isUpload, peerId);
        return getFilePeer(key);
    }

    /**
     * Returns null when no peer is registered under the key.
     */
    private FilePeer getFilePeer(String key) {
        return mPeerMap.get(key);
    }

    public boolean existFilePeer(String key) {
        return mPeerMap.containsKey(key);
    }

    /**
     * Example: ("a.txt", false, "p1") gives "D_a.txt_p1", and ("a.txt", true, "p1") gives
     * "U_a.txt_p1".
     */
    public String getFilePeerKey(String file, boolean isUpload, String peerId) {
        StringBuilder sb = new StringBuilder();
        sb.append(isUpload ? "U" : "D").append("_").append(file).append("_").append(peerId);
        return sb.toString();
    }

    /**
     * Uploads are looked up with getDeployItem(name, false) and downloads with
     * getDownloadItem(name).
     */
    public FileModel getFileFromDB(String fileName, boolean isUpload) {
        return isUpload ? mFileDAO.getDeployItem(fileName, false) : mFileDAO.getDownloadItem(fileName);
    }

    /**
     * Always calls getDeployItem with its flag set to true.
     */
    public FileModel getUploadFileFromPath(String filePath, boolean isUpload) {
        return mFileDAO.getDeployItem(filePath, true);
    }

    public boolean isExistFileFromDB(String fileName, boolean isUpload) {
        FileModel model = getFileFromDB(fileName, isUpload);
        return model != null;
    }

    public int getDeployFileCount() {
        return mFileDAO.getDeployList().size();
    }

    public int getDeployFileCount(String filePath) {
        int count = mFileDAO.getDeployCount(filePath);
        return count;
    }

    /**
     * Counts live upload peers in the map rather than database rows; onFileMessage uses this count
     * to cap new uploads per file.
     */
    public int getUploadFileCount(String filePath) {
        int count = 0;

        Set<String> keySet = mPeerMap.keySet();
        for(String key : keySet) {
            FilePeer client = mPeerMap.get(key);
            if(client != null) {
                FileModel model = client.getModel();
                if(model != null) {
                    if(model.isUpload() && model.fileName.equals(filePath)) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    public int getDownloadFileCount() {
        List<FileModel> list = mFileDAO.getDownloadList(true);
        return list.size();
    }

    /**
     * Returns -1 when no download peer exists, so callers can tell a missing peer from a speed of
     * 0.
     */
    public long getDownloadFileSpeed(String filePath, String peerId) {
        long speed = -1L;

        FilePeer fileClient = getFilePeer(filePath, false, peerId);
        if(fileClient != null) {
            speed = fileClient.getSpeed();
        }

        return speed;
    }

    /**
     * Adds up the speeds of every live upload peer serving this file, one for each downloader row;
     * it returns 0 when none is running.
     */
    public long getUploadFileSpeed(String filePath) {
        long speed = 0l;

        List<FileModel> list = mFileDAO.getUploadList(filePath);
        for (FileModel model : list) {
            if(model.downloadPeerId != null) {
                String key = getFilePeerKey(model.fileName, true, model.downloadPeerId);
                FilePeer fileClient = getFilePeer(key);
                if(fileClient != null) {
                    speed += fileClient.getSpeed();
                }
            }
        }

        return speed;
    }

    public boolean isExistDownloadFilePeer(String filePath, String peerId) {
        String key = getFilePeerKey(filePath, false, peerId);
        return existFilePeer(key);
    }

    ////////////////////////////////////////////////////////////
    // Listener
    ////////////////////////////////////////////////////////////
    private OnFilePeerListener mFilePeerListener = new OnFilePeerListener() {
        @Override
        public void onDisconnect(FilePeer file, boolean isForce) {
            String key = file.getKey();
            mPeerMap.remove(key);

            if(!isForce) {
                ToastUtils.showDebug("접속이 종료되었습니다.\n" + key);
            }
        }

        @Override
        public void onUploadCompleted(FilePeer file) {
            ToastUtils.showDebug("업로드를 완료하였습니다!");
        }

        @Override
        public void onUploadError(FilePeer file, String message) {
            ToastUtils.showDebug("업로드에 실패하였습니다!\n" + message);
        }

        @Override
        public void onDownloadBegin(FilePeer file) {
            ToastUtils.showDebug("다운로드를 시작하였습니다!");
        }

        // Completion, cancel and error all send a finish request; only completion passes true,
        // which becomes reason 0.
        @Override
        public void onDownloadCompleted(FilePeer file) {
            ToastUtils.showDebug("다운로드를 완료하였습니다!");
            requestFinishDownloadFile(file.getModel(), true);
        }

        @Override
        public void onDownloadCancel(FilePeer file) {
            ToastUtils.showDebug("다운로드를 취소하였습니다!");
            requestFinishDownloadFile(file.getModel(), false);
        }

        @Override
        public void onDownloadError(FilePeer file, String message) {
            // An empty message skips the toast, but the finish request is still sent.
            if(!TextUtils.isEmpty(message)) {
                ToastUtils.showDebug(message);
            }
            requestFinishDownloadFile(file.getModel(), false);
        }
    };

    ////////////////////////////////////////////////////////////
    // Event
    ////////////////////////////////////////////////////////////
    private void onLoginComplete() {
        closeAllPeers();

        restartDownloadPeers();

        if(isNetworkWifi()) {
            mIsWifiPause = false;
            restartUploadPeers();
        } else {
            mIsWifiPause = true;
        }
    }

    private void onNetworkDisconnect() {
        Debug.d(TAG, "onNetworkDisconnect");
        closeAllPeers();
    }

    /**
     * Outside init it acts only when the status has changed: leaving Wi-Fi sets the pause flag and
     * closes upload peers, and reaching Wi-Fi while paused sends a heartbeat request.
     */
    private void updateNetworkStatus(boolean isInit) {
        int status = NetworkStateUtil.getConnectivityStatus(mContext);
        if(isInit) {
            mNetworkState = status;
        } else {
            if(mNetworkState != status) {
                mNetworkState = status;

                if(!isNetworkWifi()) {
                    mIsWifiPause = true;
                    closeUploadPeers();
                }

                else {
                    if(isNetworkEnable() && mIsWifiPause) {
                        SS_HEART_BEAT_REQ req = new SS_HEART_BEAT_REQ();
                        mNetwork.sendWithTarget(req, getClass(), SS_HEART_BEAT_ACK.class);
                    }
                }
            }
        }
    }

    /**
     * Both checks read the cached mNetworkState, so they reflect the last init or status-change
     * event, not a live query.
     */
    public boolean isNetworkEnable() {
        return mNetworkState != NetworkStateUtil.TYPE_NOT_CONNECTED;
    }

    public boolean isNetworkWifi() {
        return mNetworkState == NetworkStateUtil.TYPE_WIFI;
    }

    ////////////////////////////////////////////////////////////
    // TCP Message
    ////////////////////////////////////////////////////////////
    public void onFileResponse(P2P_TALK_ACK res) {
        JSONObject message = null;
        String action = null;
        String filePath = null;
        String filename = null;
        String command = null;
        try {
            message = new JSONObject(res.msg);
            action = message.getString("action");
            String fileJson = message.getString("filename");
            JSONObject file = new JSONObject(fileJson);
            filePath = file.getString("filepath");
            filename = file.getString("filename");
            command = message.getString("command");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(filename)
                && !TextUtils.isEmpty(command)) {
            boolean isUpload = action.equalsIgnoreCase("upload");
            // The key direction follows the action as sent and uses to_peer_id; for example action
            // "upload", filename "a" and to_peer_id "p1" look up "U_a_p1", and if that peer is
            // missing the response is dropped.
            FilePeer fileClient = getFilePeer(filename, isUpload, res.to_peer_id);
            if(fileClient != null) {
                fileClient.onFileResponse(res);
            }
        }
    }

    /**
     * Parses noti.msg the same way as onFileResponse, but catches only JSONException.
     */
    public void onFileMessage(P2P_TALK_NOTI noti) {
        JSONObject message = null;
        String action = null;
        JSONObject file = null;
        String filePath = null;
        String filename = null;
        String command = null;
        try {
            message = new JSONObject(noti.msg);
            action = message.getString("action");
            String fileJson = message.getString("filename");
            file = new JSONObject(fileJson);
            filePath = file.getString("filepath");
            filename = file.getString("filename");
            command = message.getString("command");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(filename)
                && !TextUtils.isEmpty(command)) {
            // A restart notice resumes the local download only when its stored row has status 12;
            // a row left at 13 by pauseDownload is not restarted.
            if("restart".equals(command)) {
                FileModel model = mFileDAO.getDownloadItem(filename);
                if(model != null) {
                    if(model.status == 12) {
                        addDownloadPeer(model, true);
                    }
                }
                return;
            }

            boolean isUpload = action.equalsIgnoreCase("upload");

            // The direction is inverted and keyed by the sender: an incoming "download" action
            // looks up this device's upload peer "U_<name>_<from_peer_id>".
            FilePeer fileClient = getFilePeer(filename, !isUpload, noti.from_peer_id);
            if(fileClient == null) {
                // A new upload peer is made only for a "request" command. The checks run in order:
                // Wi-Fi, a shared row, the age limit and the connection limit, and each failure
                // sends its error code back with the from and to ids swapped.
                if("request".equalsIgnoreCase(command)) {
                    // Request Upload
                    if(!isNetworkWifi()) {
                        FilePeer.sendResponseError(file.toString(), noti.to_peer_id, noti.from_peer_id, "not_wifi_error");
                        return;
                    }

                    FileModel model = getFileFromDB(filename, true);
                    if(model == null) {
                        FilePeer.sendResponseError(file.toString(), noti.to_peer_id, noti.from_peer_id, "not_shared_error");
                        return;
                    }

                    long hour = TimeUtils.getUpdateTime(model.uploadTime);
                    // The value from TimeUtils.getUpdateTime for the row's uploadTime is compared
                    // with Constants.FILE_DEPLOY_EXPIRE; reaching it rejects the request.
                    if(Constants.FILE_DEPLOY_EXPIRE <= hour) {
                        FilePeer.sendResponseError(file.toString(), noti.to_peer_id, noti.from_peer_id, "timeout_error");
                        return;
                    }

                    int peerCount = getUploadFileCount(filename);
                    // With 98 live upload peers the request is accepted, making 99; at 99 it is
                    // rejected, so this path never goes above 99 per file.
                    if(99 <= peerCount) {
                        FilePeer.sendResponseError(file.toString(), noti.to_peer_id, noti.from_peer_id, "max_connections_error");
                        return;
                    }

                    String key = getFilePeerKey(filename, true, noti.from_peer_id);
                    if(!existFilePeer(key)) {
                        // The deploy row is changed in memory to status 3 with the requester as
                        // downloadPeerId; it is inserted as a new upload row only when none exists
                        // for that file and downloader, otherwise the stored row is used.
                        model.status = 3;
                        model.downloadPeerId = noti.from_peer_id;
                        FileModel dbModel = mFileDAO.getUploadItem(filename, model.downloadPeerId);
                        if(dbModel == null) {
                            mFileDAO.insert(model);
                            dbModel = model;
                        }
                        fileClient = new FilePeer(mContext, dbModel, key, mFilePeerListener);
                        mPeerMap.put(key, fileClient);
                    }
                }
            }

            // Any peer found or just created receives the notification; other commands with no
            // matching peer are dropped.
            if(fileClient != null) {
                fileClient.onFileMessage(noti);
            }
        }
    }

    /**
     * Sends the begin-download request built from the model, with no downloader chatter id and
     * need_push 0; the ACK comes back through onMessageReceive.
     */
    private void requestBeginDownloadFile(FileModel model) {
        P2P_BEGIN_DOWNLOAD_FILE_REQ req = new P2P_BEGIN_DOWNLOAD_FILE_REQ();
        req.uploader_peer_id = model.peerId;
        req.uploader_room_id = model.roomId;
        req.uploader_chatter_id = model.chatterId;
        req.downloader_chatter_id = null;
        req.downloader_peer_id = model.downloadPeerId;
        req.file_name = model.fileName;
        req.need_push = 0;

        mNetwork.sendWithTarget(req, getClass(), P2P_BEGIN_DOWNLOAD_FILE_ACK.class);
    }

    private void responseBeginDownloadFile(P2P_BEGIN_DOWNLOAD_FILE_ACK res) {
        if(!res.isSuccess()) {
        }
    }

    private void requestFinishDownloadFile(FileModel model, boolean isfinish) {
        P2P_FINISH_DOWNLOAD_FILE_REQ req = new P2P_FINISH_DOWNLOAD_FILE_REQ();
        req.uploader_peer_id = model.peerId;
        req.uploader_room_id = model.roomId;
        req.uploader_chatter_id = model.chatterId;
        req.downloader_chatter_id = null;
        req.downloader_peer_id = model.downloadPeerId;
        req.file_name = model.fileName;
        // Reason 0 means the download completed; 1 covers cancel and error.
        req.reason = isfinish ? 0 : 1;
        req.need_push = 0;

        mNetwork.sendWithTarget(req, getClass(), P2P_FINISH_DOWNLOAD_FILE_ACK.class);
    }

    private void responseFinishDownloadFile(P2P_FINISH_DOWNLOAD_FILE_ACK res) {
        if(!res.isSuccess()) {
        }
    }

    ////////////////////////////////////////////////////////////
    // Message Listener
    ////////////////////////////////////////////////////////////
    @Override
    public void onMessageReceive(MessageData message) {
        if (message.type == MessageType.LOGIN_COMPLETE) {
            onLoginComplete();
        } else if (message.type == MessageType.NETWORK_DISCONNECT) {
            onNetworkDisconnect();
        } else if (message.type == MessageType.NETWORK_STATUS_CHANGE) {
            updateNetworkStatus(false);
        } else if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse)message.data;
            if(res instanceof P2P_BEGIN_DOWNLOAD_FILE_ACK) {
                responseBeginDownloadFile((P2P_BEGIN_DOWNLOAD_FILE_ACK)res);
            } else if(res instanceof P2P_FINISH_DOWNLOAD_FILE_ACK) {
                responseFinishDownloadFile((P2P_FINISH_DOWNLOAD_FILE_ACK)res);
            }
        }
    }
}
