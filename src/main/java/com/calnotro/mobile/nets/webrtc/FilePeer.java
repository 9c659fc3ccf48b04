/*
 * Runs one side of a peer-to-peer file transfer over a WebRTC data channel, either uploading a
 * local file or downloading into a public storage folder. Signals such as request, response,
 * offer, answer, candidate, pause, cancel and error travel as JSON inside P2P_TALK_REQ messages
 * posted to the app, and incoming signals arrive through onFileMessage. The downloader opens its
 * file and sends a request with the resume position; when the uploader responds, the downloader
 * creates the offer and the uploader answers. Once the channel opens, the two sides trade framed
 * packets in lockstep: each REQUEST from the downloader gets one chunk in a RESPONSE, until the
 * size matches and END is sent. WebRTC callbacks become Handler messages, so listener calls and
 * teardown run on the Handler's thread.
 */
package com.calnotro.mobile.nets.webrtc;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_NOTI;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_REQ;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class FilePeer implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;
	private DatabaseManager mDB;
	private MessageManager mMessage;

	private PeerConnection mPeer;
	private DataChannel mDataChannel;

	/**
	 * Transfer record; isUpload and isDownload pick the role, and the send methods address peerId
	 * as the uploader and downloadPeerId as the downloader.
	 */
	private FileModel mModel;
	private String mKey;
	private FileDAO mFileDAO;
	private OnFilePeerListener mListener;

	/**
	 * Byte offset this session resumed from: the existing file length on the downloader, or the
	 * requested position on the uploader. getSpeed subtracts it, so only bytes moved in this
	 * session count.
	 */
	private long mStartPosition;
	private long mStartTime;
	/**
	 * Makes startDownload run only once per instance.
	 */
	private boolean mIsStartDownload;

	/**
	 * One factory shared by every FilePeer, created when the class loads.
	 */
	private static PeerConnectionFactory sPeerFactory = new PeerConnectionFactory();
	private MediaConstraints mConstraints;

	private FileInputStream mFileInput;
	private FileChannel mFileChannel;
	/**
	 * Running byte count. It starts at mStartPosition and grows by each chunk read or written, so
	 * on the downloader it tracks the file's length on disk and is compared against
	 * mModel.fileSize.
	 */
	private long mTotalSize;
	
	/**
	 * Uploader-only buffer holding one chunk read from the file; it is reused for every REQUEST.
	 */
	private ByteBuffer mChunkBuffer;
	/**
	 * Payload cap per packet. The receive buffer adds 8 bytes for the length and command ints, so
	 * a full chunk frames to exactly 65,544 bytes.
	 */
	private final int CHUNK_SIZE = 65536; // 64KB
	/**
	 * Reassembly buffer for incoming data-channel bytes, allocated on the first message; partial
	 * packets stay in it between calls.
	 */
	private ByteBuffer mReadBuffer;

	private FileOutputStream mFileOutput;
	private File mFile;
	
	/**
	 * Set on the first disconnect, so teardown and onDisconnect happen once even though several
	 * paths post DATACHANNEL_DISCONNECTED.
	 */
	private boolean mIsClose;

	// Event Type
	private class Event {
		/**
		 * Handler message codes posted through sendMessage; they stay local and are not sent to
		 * the peer.
		 */
		private static final int DATACHANNEL_CONNECTED = 0;
		private static final int DATACHANNEL_DISCONNECTED = 1;

		private static final int UPLOAD_COMPLETED = 11;
		private static final int UPLOAD_ERROR = 12;

		private static final int DOWNLOAD_BEGIN = 20;
		private static final int DOWNLOAD_COMPLETED = 21;
		private static final int DOWNLOAD_CANCEL = 22;
		private static final int DOWNLOAD_ERROR = 23;
	}

	// Command Type
	private class Command {
		/**
		 * Command codes written as the second int of every data-channel packet; both peers must
		 * use the same values.
		 */
		private static final int START = 0;
		private static final int REQUEST = 1;
		private static final int RESPONSE = 2;
		private static final int END = 3;
		private static final int ERROR = 4;
	}

	/**
	 * A Handler created without a Looper argument binds to the Looper of the thread constructing
	 * this FilePeer, so every event below runs there, one at a time and in posting order.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Event.DATACHANNEL_CONNECTED:
				onDataChannelConnected();
				break;
			case Event.DATACHANNEL_DISCONNECTED:
				// For this event obj carries the Boolean isForce that is passed on to the
				// listener.
				onDataChannelDisconnected((Boolean) msg.obj);
				break;
			case Event.DOWNLOAD_BEGIN:
				if(mListener != null) {
					mListener.onDownloadBegin(FilePeer.this);
				}
				break;
			case Event.DOWNLOAD_CANCEL:
				if(mListener != null) {
					mListener.onDownloadCancel(FilePeer.this);
				}
				break;
			case Event.DOWNLOAD_COMPLETED:
				if (mListener != null) {
					mListener.onDownloadCompleted(FilePeer.this);
				}
				break;
			case Event.DOWNLOAD_ERROR:
				if (mListener != null) {
					mListener.onDownloadError(FilePeer.this, (String) msg.obj);
				}
				break;
			case Event.UPLOAD_COMPLETED:
				if (mListener != null) {
					mListener.onUploadCompleted(FilePeer.this);
				}
				break;
			case Event.UPLOAD_ERROR:
				if (mListener != null) {
					mListener.onUploadError(FilePeer.this, (String) msg.obj);
				}
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Builds the peer connection at once, so mPeer exists before any signaling message is handled.
	 */
	public FilePeer(Context context, FileModel model, String key,
			OnFilePeerListener listener) {

		mContext = context;
		mDB = DatabaseManager.getInstance();
		mMessage = MessageManager.getInstance();
		mFileDAO = mDB.getFileDAO();

		mModel = model;
		mKey = key;
		mListener = listener;

		initWebRTC();
	}

	/**
	 * Downloader entry point; it does nothing on an upload model or on a second call. It posts
	 * DOWNLOAD_BEGIN and stores status 12L before opening the file, and if opening fails the raw
	 * code start_download_error reaches the listener, because onDownloadError has no mapping for
	 * it.
	 */
	public void startDownload() {
		if(mIsStartDownload) {
			return;
		}
		
		mIsStartDownload = true;
		
		if (mModel.isDownload()) {
			sendMessage(Event.DOWNLOAD_BEGIN, null);
			mFileDAO.updateStatus(mModel.fileName, 12L);
			try {
				mStartPosition = initDownloadFile();
			} catch (Exception e) {
				onDownloadError("start_download_error");
				return;
			}
			// The channel is created before the request goes out, so it already exists when the
			// offer is built after the uploader responds.
			createDataChannel();
			sendRequest();
		}
	}
	
	/**
	 * The local file is removed only for a download with isFileDelete set, and only after the
	 * streams are closed. The database record is deleted in every case.
	 */
	public void delete(boolean isFileDelete) {
		if (mModel.isDownload() && isFileDelete) {
			closeFile();

			if (mFile != null) {
				mFile.delete();
			}
		}

		mFileDAO.delete(mModel.fileName, mModel.isUpload());
	}
	
	/**
	 * Tells the remote side first, then tears down locally as a forced disconnect.
	 */
	public void cancelUpload() {
		sendCancel();
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}
	
	/**
	 * DOWNLOAD_CANCEL is posted before the disconnect, so the listener sees the cancel before
	 * onDisconnect.
	 */
	public void cancelDownload() {
		sendCancel();
		sendMessage(Event.DOWNLOAD_CANCEL, null);
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}
	
	/**
	 * The partial file stays on disk; initDownloadFile resumes from its length when a download
	 * starts again.
	 */
	public void pauseDownload() {
		sendPause();
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}
	
	public boolean isUpload() {
		return mModel.isUpload();
	}
	
	public FileModel getModel() {
		return mModel;
	}
	
	public String getKey() {
		return mKey;
	}
	
	/**
	 * Builds the file descriptor placed in the filename field of every signal. Because it is
	 * serialized to a string, that field holds JSON text, not a nested object. Put errors are
	 * swallowed, and whatever keys were added are returned.
	 */
	public String getFileJson() {
		JSONObject file = new JSONObject();
		
		try {
			file.put("filename", mModel.fileName);
			file.put("filepath", mModel.filePath);
			file.put("filetype", mModel.fileType);
		} catch (Exception e) {
		}

		return file.toString();
	}

	/**
	 * Bytes per second for this session: bytes moved since mStartPosition, times 1000, divided by
	 * elapsed milliseconds. Example: resumed at 1,000,000, now at 3,000,000 after 4,000 ms gives
	 * 2,000,000 × 1000 / 4000 = 500,000. It returns 0 when no time has passed, which avoids a
	 * division by zero.
	 */
	public long getSpeed() {
		long now = TimeUtils.getNowMillis();
		long sec = now - mStartTime;
		long speed = 0;
		
		if(sec != 0) {
			long current = mTotalSize - mStartPosition;
			speed = (current * 1000) / sec;
		}
		
		return speed;
	}
	
	/**
	 * Dispatches an incoming signal by its command, compared case-insensitively. Messages missing
	 * action, filename or command, or with any of them empty, are dropped, and commands not
	 * matched below are ignored.
	 */
	public void onFileMessage(P2P_TALK_NOTI noti) {
		JSONObject json = null;
		String command;
		
		try {
			json = new JSONObject(noti.msg);
			
			String action = json.getString("action");
			String filename = json.getString("filename");
			command = json.getString("command");
			
			if(TextUtils.isEmpty(action) || TextUtils.isEmpty(filename) || TextUtils.isEmpty(command)) {
				return;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// Uploader side: an existing channel means a transfer is already running on this peer, so
		// the request is refused with already_in_use_error.
		if ("request".equalsIgnoreCase(command)) {
			if(mDataChannel != null) {
				onUploadError("already_in_use_error");
			} else {
				long startPosition = 0;
				
				// A request without a position starts from byte 0.
				try {
					JSONObject request = json.getJSONObject("request");
					startPosition = request.getLong("position");
				} catch (JSONException e) {
				}
				
				mStartPosition = startPosition;
				String result = initUploadFile();
				
				// A channel is created and the response sent only on ok; any other code goes back
				// to the downloader as an error signal.
				if("ok".equals(result)) {
					createDataChannel();
					sendResponse(result);
				} else {
					onUploadError(result);
				}
			}
		} else if ("response".equalsIgnoreCase(command)) {
			// Downloader side: the uploader accepted, so the offer is built here and
			// onCreateSuccess sends it.
			mPeer.createOffer(this, mConstraints);
		} else if ("offer".equalsIgnoreCase(command)) {
			String type;
			String sdp;
			try {
				JSONObject offer = json.getJSONObject("offer");
				type = offer.getString("type");
				sdp = offer.getString("sdp");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			SessionDescription sessionDescription = new SessionDescription(
					SessionDescription.Type.fromCanonicalForm(type), sdp);

			// Uploader side: the remote offer must be set before createAnswer; the answer is sent
			// from onCreateSuccess.
			mPeer.setRemoteDescription(this, sessionDescription);
			mPeer.createAnswer(this, mConstraints);
		} else if ("answer".equalsIgnoreCase(command)) {
			String type;
			String sdp;
			try {
				JSONObject answer = json.getJSONObject("answer");
				type = answer.getString("type");
				sdp = answer.getString("sdp");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			SessionDescription sessionDescription = new SessionDescription(
					SessionDescription.Type.fromCanonicalForm(type), sdp);

			// Downloader side finishes negotiation by applying the answer; no reply follows.
			mPeer.setRemoteDescription(this, sessionDescription);
		} else if ("candidate".equalsIgnoreCase(command)) {
			int label;
			String id;
			String candidate;

			try {
				JSONObject candidate_json = json.getJSONObject("candidate");
				label = candidate_json.getInt("label");
				id = candidate_json.getString("id");
				candidate = candidate_json.getString("candidate");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// The field names match those written by onIceCandidate on the other peer.
			IceCandidate ice = new IceCandidate(id, label, candidate);
			mPeer.addIceCandidate(ice);
		}  else if("pause".equalsIgnoreCase(command)) {
			onPause();
		} else if ("cancel".equalsIgnoreCase(command)) {
			onCancel();
		} else if ("error".equalsIgnoreCase(command)) {
			String code;
			try {
				JSONObject json_error = json.getJSONObject("error");
				code = json_error.getString("code");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			// Only a downloader acts on error codes; onDownloadError returns at once for an upload
			// model.
			onDownloadError(code);
		}
	}
	
	/**
	 * An offline acknowledgement ends the transfer the same way a remote pause does.
	 */
	public void onFileResponse(P2P_TALK_ACK res) {
		if(res.isOffline()) {
			onPause();
		}
	}

	/**
	 * Sent by the downloader, from downloadPeerId to peerId, carrying the offset the uploader
	 * seeks to.
	 */
	private void sendRequest() {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "request");

			JSONObject request = new JSONObject();
			request.put("position", mStartPosition);
			json.put("request", request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.downloadPeerId;
		String to_peer_id = mModel.peerId;
		
		requestTalk(json, from_peer_id, to_peer_id);
	}

	/**
	 * Responses, answers and errors travel the opposite way to requests and offers, from peerId to
	 * downloadPeerId.
	 */
	private void sendResponse(String result) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "response");

			JSONObject response = new JSONObject();
			response.put("code", result);
			json.put("response", response);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.peerId;
		String to_peer_id = mModel.downloadPeerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}

	private void sendOffer(JSONObject offer) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "offer");
			json.put("offer", offer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.downloadPeerId;
		String to_peer_id = mModel.peerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}

	private void sendAnswer(JSONObject answer) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "answer");
			json.put("answer", answer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.peerId;
		String to_peer_id = mModel.downloadPeerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}

	/**
	 * Candidates, pause and cancel can come from either side, so the role decides the direction.
	 */
	private void sendCandidate(JSONObject canditate) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "candidate");
			json.put("candidate", canditate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.isUpload() ? mModel.peerId : mModel.downloadPeerId;
		String to_peer_id = mModel.isUpload() ? mModel.downloadPeerId : mModel.peerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}
	
	private void sendPause() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "pause");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String from_peer_id = mModel.isUpload() ? mModel.peerId : mModel.downloadPeerId;
		String to_peer_id = mModel.isUpload() ? mModel.downloadPeerId : mModel.peerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}

	private void sendCancel() {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "cancel");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.isUpload() ? mModel.peerId : mModel.downloadPeerId;
		String to_peer_id = mModel.isUpload() ? mModel.downloadPeerId : mModel.peerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}
	
	/**
	 * Static so it can be sent without a FilePeer; filename is put as given, not built by
	 * getFileJson.
	 */
	public static void sendRestart(String filename, String fromPeerId, String toPeerId) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", "upload");
			json.put("filename", filename);
			json.put("command", "restart");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestTalk(json, fromPeerId, toPeerId);
	}

	private void sendError(String result) {
		JSONObject json = new JSONObject();

		try {
			json.put("action", mModel.isUpload() ? "upload" : "download");
			json.put("filename", getFileJson());
			json.put("command", "error");

			JSONObject error = new JSONObject();
			error.put("code", result);
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String from_peer_id = mModel.peerId;
		String to_peer_id = mModel.downloadPeerId;
		requestTalk(json, from_peer_id, to_peer_id);
	}
	
	/**
	 * Static form of sendError for rejecting a request without a FilePeer instance; the receiver
	 * handles it through the error command.
	 */
	public static void sendResponseError(String filename, String fromPeerId, String toPeerId, String errorCode) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("action", "upload");
			json.put("filename", filename);
			json.put("command", "error");
			
			JSONObject error = new JSONObject();
			error.put("code", errorCode);
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		requestTalk(json, fromPeerId, toPeerId);
	}

	/**
	 * Wraps a signal in a P2P_TALK_REQ with no room or chatter and need_push 0, then posts it to
	 * UIApplication as APP_REQUEST_TALK, where delivery happens.
	 */
	public static void requestTalk(JSONObject json, String fromPeerId, String toPeerId) {
		P2P_TALK_REQ body = new P2P_TALK_REQ();
		body.from_peer_id = fromPeerId;
		body.from_room_id = null;
		body.from_chatter_id = null;
		body.to_peer_id = toPeerId;
		body.msg = json.toString();
		body.need_push = 0;

		MessageManager.getInstance().post(
				MessageType.APP_REQUEST_TALK, (Object) body,
				UIApplication.class);
	}

	/********************************************************************************
	 * WebRTC
	 ********************************************************************************/

	private void initWebRTC() {
		// Constraints must exist first, because initConnection passes them to the factory.
		initConstraints();
		initConnection();
	}

	/**
	 * The optional keys ask for DTLS key agreement and SCTP-based data channels; the same object
	 * is reused when creating offers and answers.
	 */
	private void initConstraints() {
		mConstraints = new MediaConstraints();
		mConstraints.optional.add(new MediaConstraints.KeyValuePair(
				"DtlsSrtpKeyAgreement", "true"));
		mConstraints.optional.add(new MediaConstraints.KeyValuePair(
				"internalSctpDataChannels", "true"));
	}

	private void initConnection() {
		// ICE servers come from FilePeerManager, and this object receives the connection's
		// callbacks.
		LinkedList<PeerConnection.IceServer> iceservers = FilePeerManager.getInstance().getIceServerList();
		mPeer = sPeerFactory.createPeerConnection(iceservers, mConstraints,
				this);
	}

	/**
	 * Both roles create a channel. If the remote side's channel arrives, onDataChannel replaces
	 * mDataChannel with it.
	 */
	private void createDataChannel() {
		DataChannel.Init init = new DataChannel.Init();
		mDataChannel = mPeer.createDataChannel("SomeMessengerDataChannel", init);
		mDataChannel.registerObserver(this);
	}

	@Override
	public void onSetFailure(String message) {

	}

	@Override
	public void onSetSuccess() {
	}

	/**
	 * Called for both createOffer and createAnswer. The description is stored locally and then
	 * forwarded, and its type decides whether it goes out as an offer or an answer.
	 */
	@Override
	public void onCreateSuccess(SessionDescription sdp) {
		JSONObject json = new JSONObject();
		String type = sdp.type.canonicalForm();

		try {
			json.put("type", type);
			json.put("sdp", sdp.description);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		mPeer.setLocalDescription(this, sdp);

		if (type.equalsIgnoreCase("offer")) {
			sendOffer(json);
		} else {
			sendAnswer(json);
		}
	}

	@Override
	public void onCreateFailure(String message) {
		Debug.d(TAG, "onCreateFailure : " + message);
	}

	@Override
	public void onAddStream(MediaStream stream) {

	}

	/**
	 * Fires when the remote peer opens a channel. The reference replaces any locally created
	 * channel, and the connected event is handed to the Handler thread.
	 */
	@Override
	public void onDataChannel(DataChannel dataChannel) {
		Debug.d(TAG, "onDataChannel : " + dataChannel.state().toString());
		mDataChannel = dataChannel;
		mDataChannel.registerObserver(this);
		sendMessage(Event.DATACHANNEL_CONNECTED, null);
	}

	/**
	 * Each local ICE candidate is forwarded through signaling as label, id and candidate.
	 */
	@Override
	public void onIceCandidate(IceCandidate candidate) {
		JSONObject json = new JSONObject();
		try {
			json.put("label", candidate.sdpMLineIndex);
			json.put("id", candidate.sdpMid);
			json.put("candidate", candidate.sdp);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		sendCandidate(json);
	}

	/**
	 * Only DISCONNECTED ends the transfer, as a non-forced disconnect; other states are just
	 * logged.
	 */
	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
		Debug.d(TAG, "onIceConnectionChange : " + iceConnectionState.toString());
		
		if(iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
			sendMessage(Event.DATACHANNEL_DISCONNECTED, false);
		}
	}
	
	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

	}

	@Override
	public void onRemoveStream(MediaStream mediaStream) {

	}

	@Override
	public void onRenegotiationNeeded() {

	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState) {

	}

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {

	}

	@Override
	public void onMessage(DataChannel.Buffer dataBuffer) {
		Debug.d(TAG, "onMessage");
		onDataChannelMessage(dataBuffer.data);
	}

	@Override
	public void onBufferedAmountChange(long previousAmount) {
		Debug.d(TAG, "onBufferedAmountChange : " + previousAmount);
	}

	/**
	 * Reads the field once, so the null check and state() use the same channel even if
	 * closeDataChannel clears mDataChannel in between.
	 */
	@Override
	public void onStateChange() {
		DataChannel channel = mDataChannel;
		if (channel != null) {
			if (channel.state() == DataChannel.State.CLOSED) {
				Debug.d(TAG, "onStateChange : " + channel.state().toString());
				sendMessage(Event.DATACHANNEL_DISCONNECTED, false);
			}
		}
	}

	/**
	 * Only the uploader starts the exchange, by sending START; the downloader replies with REQUEST
	 * from onReceivePacket.
	 */
	private void onDataChannelConnected() {
		Debug.d(TAG, "onDataChannelConnected");
		if (mModel.isUpload()) {
			sendDataChannelData(Command.START, null);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
				}
			}, 500);
		}
	}
	
	/**
	 * mIsClose lets only the first disconnect close resources and notify the listener;
	 * close(false) sends no pause signal.
	 */
	private void onDataChannelDisconnected(boolean isForce) {
		Debug.d(TAG, "onDataChannelDisconnected");
		if(!mIsClose) {
			mIsClose = true;
			close(false);
			
			if (mListener != null) {
				mListener.onDisconnect(FilePeer.this, isForce);
			}
		}
	}

	/**
	 * Close errors are ignored, and the fields keep their references.
	 */
	private void closeFile() {
		if (mFileInput != null) {
			try {
				mFileInput.close();
			} catch (IOException e) {
			}
		}

		if (mFileOutput != null) {
			try {
				mFileOutput.close();
			} catch (IOException e) {
			}
		}

		if (mFileChannel != null) {
			try {
				mFileChannel.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The observer is removed before dispose, so no further callbacks reach this object. Both
	 * fields are nulled, so a second call does nothing.
	 */
	private void closeDataChannel() {
		if (mDataChannel != null) {
			mDataChannel.unregisterObserver();
			mDataChannel.dispose();
			mDataChannel = null;
		}

		if (mPeer != null) {
			mPeer.close();
			mPeer.dispose();
			mPeer = null;
		}
	}

	/**
	 * Public teardown; with sendPause true the remote side is told to pause first. It does not set
	 * mIsClose or notify the listener.
	 */
	public void close(boolean sendPause) {
		if (sendPause) {
			sendPause();
		}

		closeFile();
		closeDataChannel();
	}

	// Packets are framed as [int length][int command][payload]
	private void onDataChannelMessage(ByteBuffer buffer) {
		// Reassembles packets from messages that may be split anywhere. The length int counts the
		// command and payload but not itself, and the CHUNK_SIZE + 8 capacity fits one full chunk
		// packet.
		if (mReadBuffer == null) {
			mReadBuffer = BufferUtils.allocateDirect(CHUNK_SIZE + 8);
		}

		// Bytes that do not fit in the free space are treated as a protocol error: the buffer is
		// dropped and the transfer fails.
		if (buffer.remaining() > mReadBuffer.remaining()) {
			mReadBuffer.clear();
			onDataChannelError();
			return;
		}

		mReadBuffer.put(buffer);
		// Switches to reading. Whatever stays unread is moved to the front by compact below, ready
		// for the next append.
		mReadBuffer.flip();

		// Needs more than the 4-byte prefix before decoding, so exactly 4 leftover bytes wait for
		// the next message.
		while (mReadBuffer.remaining() > 4) {
			mReadBuffer.mark();
			int wholePacketLength = mReadBuffer.getInt();
			// A length below 4 cannot hold a command, and one above capacity - 4 (65,540) could
			// never fit, so both are treated as corrupt.
			if (wholePacketLength < 4 || wholePacketLength > mReadBuffer.capacity() - 4) {
				mReadBuffer.clear();
				onDataChannelError();
				return;
			}
			// Incomplete packet: rewinding to the mark makes the length be read again once more
			// bytes arrive.
			if (mReadBuffer.remaining() < wholePacketLength) {
				mReadBuffer.reset();
				break;
			}

			byte[] packetData = new byte[wholePacketLength];
			mReadBuffer.get(packetData);
			onReceivePacket(packetData);
		}

		mReadBuffer.compact();
	}

	private void onDataChannelError() {
		if (mModel.isUpload()) {
			onUploadError("data_channel_upload_error");
		} else {
			onDownloadError("data_channel_download_error");
		}
	}

	/**
	 * packetData excludes the length prefix. Its first int is the command, and the rest, if any,
	 * is the payload handed to downloadFile.
	 */
	private void onReceivePacket(byte[] packetData) {
		ByteBuffer buffer = BufferUtils.wrap(packetData);
		int command = buffer.getInt();

		// START reaches the downloader, REQUEST the uploader, RESPONSE the downloader and END the
		// uploader.
		if (command == Command.START) {
			sendDataChannelData(Command.REQUEST, null);
		} else if (command == Command.REQUEST) {
			uploadFile();
		} else if (command == Command.RESPONSE) {
			downloadFile(buffer);
		} else if (command == Command.END) {
			onUploadCompleted();
		} else if (command == Command.ERROR) {
			if(mModel.isUpload()) {
				onUploadError("data_channel_upload_error");
			} else {
				onDownloadError("data_channel_download_error");
			}
		}
	}

	/**
	 * Opens the target in append mode, so an existing partial file is kept. Its length becomes
	 * both the resume offset returned to startDownload and the starting mTotalSize; a 300,000-byte
	 * partial file makes the request ask for position 300,000.
	 */
	private long initDownloadFile() throws Exception {
		File directory = getDownloadDirectory(mModel.fileType);
		String filename = mModel.fileName;
		File file = new File(directory, filename);
		long size = file.length();

		mFile = file;
		mFileOutput = new FileOutputStream(file, true);
		mFileChannel = mFileOutput.getChannel();
		mTotalSize = size;
		
		mStartTime = TimeUtils.getNowMillis();
		
		return size;
	}

	/**
	 * Appends one chunk, records progress in the database, then either ends the transfer or asks
	 * for the next chunk. Returns the send result, or false when the channel is closed or the
	 * write fails.
	 */
	private boolean downloadFile(ByteBuffer buffer) {
		boolean result = false;

		if (mFileChannel != null && mFileChannel.isOpen()) {
			try {
				int size = mFileChannel.write(buffer);
				mTotalSize += size;
				buffer.clear();
			} catch (IOException e) {
				e.printStackTrace();
				onDataChannelError();
				return result;
			}

			ContentValues values = new ContentValues();
			values.put("downloadSize", mTotalSize);
			values.put("isInvalidate", true);
			mFileDAO.update(mModel.fileName, values);

			// Only an exact match ends the download. The END packet goes to the uploader before
			// local completion is posted.
			if (mTotalSize == mModel.fileSize) {
				result = sendDataChannelData(Command.END, null);
				onDownloadCompleted();
			} else {
				result = sendDataChannelData(Command.REQUEST, null);
			}
		}

		return result;
	}

	/**
	 * Returns ok or an error code that is sent to the downloader; a failure while opening or while
	 * seeking both report file_not_found_error.
	 */
	private String initUploadFile() {
		mChunkBuffer = BufferUtils.allocateDirect(CHUNK_SIZE);
		mFile = new File(mModel.filePath);

		try {
			mFileInput = new FileInputStream(mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "file_not_found_error";
		}

		try {
			mFileChannel = mFileInput.getChannel();
			// Seeking to the requested offset resumes the upload where the downloader's partial
			// file ends.
			mFileChannel.position(mStartPosition);
		} catch (IOException e) {
			e.printStackTrace();
			return "file_not_found_error";
		}

		mTotalSize = mStartPosition;
		mStartTime = TimeUtils.getNowMillis();
		
		return "ok";
	}

	/**
	 * Reads up to CHUNK_SIZE bytes from the current position and sends them as one RESPONSE. Each
	 * REQUEST yields one chunk, so the downloader sets the pace.
	 */
	private boolean uploadFile() {
		try {
			mChunkBuffer.clear();
			int size = mFileChannel.read(mChunkBuffer);
			mTotalSize += size;
			mChunkBuffer.flip();
		} catch (IOException e) {
			e.printStackTrace();
			onDataChannelError();
			return false;
		}

		return sendDataChannelData(Command.RESPONSE, mChunkBuffer);
	}

	/**
	 * delete(false) removes only the upload record; the source file stays.
	 */
	private void onUploadCompleted() {
		delete(false);
		mMessage.postAll(MessageType.FILE_LIST_INVALIDATE);

		sendMessage(Event.UPLOAD_COMPLETED, null);
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}

	private void onDownloadCompleted() {
		mFileDAO.updateStatus(mModel.fileName, 14L);
		mMessage.postAll(MessageType.FILE_LIST_INVALIDATE);

		sendMessage(Event.DOWNLOAD_COMPLETED, null);
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}

	/**
	 * The error code is sent to the downloader first; then the listener is told and the connection
	 * closes as forced.
	 */
	private void onUploadError(String result) {
		sendError(result);
		mMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
		
		sendMessage(Event.UPLOAD_ERROR, result);
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}

	/**
	 * Known codes become localized messages, and any other code passes through unchanged;
	 * not_shared and timeout also store a status (15L and 16L). Returns at once on an upload
	 * model.
	 */
	private void onDownloadError(String result) {
		if(mModel.isUpload()) {
			return;
		}

		String error = result;

		if ("already_in_use_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_already);
		} else if ("not_shared_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_not_shared);
			mFileDAO.updateStatus(mModel.fileName, 15L);
		} else if ("max_connections_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_max);
		} else if ("file_not_found_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_not_found);
		} else if ("not_wifi_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_not_wifi);
		} else if ("timeout_error".equals(error)) {
			error = mContext.getString(R.string.chat_file_error_timeout);
			mFileDAO.updateStatus(mModel.fileName, 16L);
		}

		mMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
		
		sendMessage(Event.DOWNLOAD_ERROR, error);
		sendMessage(Event.DATACHANNEL_DISCONNECTED, true);
	}

	/**
	 * Remote cancel; a downloader stores status 15L. The disconnect is non-forced, unlike a local
	 * cancel.
	 */
	private void onCancel() {
		if(mModel.isDownload()) {
			mFileDAO.updateStatus(mModel.fileName, 15L);
			mMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
		}
		
		sendMessage(Event.DATACHANNEL_DISCONNECTED, false);
	}
	
	/**
	 * A remote pause closes the connection as non-forced.
	 */
	private void onPause() {
		sendMessage(Event.DATACHANNEL_DISCONNECTED, false);
	}

	/**
	 * Frames a packet as [length][command][payload], where length is 4 plus data.limit(). Example:
	 * a full 65,536-byte chunk gives length 65,540 and a 65,544-byte buffer. Returns false without
	 * a channel; otherwise it returns the result of send, with the buffer marked binary.
	 */
	private boolean sendDataChannelData(int command, ByteBuffer data) {
		boolean result = false;

		if (mDataChannel == null) {
			return result;
		}

		int length = 4;

		if (data != null) {
			length += data.limit();
		}

		ByteBuffer buffer = BufferUtils.allocate(length + 4);
		buffer.putInt(length);
		buffer.putInt(command);

		if (data != null) {
			buffer.put(data);
		}

		buffer.flip();

		DataChannel.Buffer buff = new DataChannel.Buffer(buffer, true);
		result = mDataChannel.send(buff);

		return result;
	}

	/********************************************************************************
	 * ETC function
	 ********************************************************************************/

	public static File getDownloadDirectory(String fileType) {
		// Video goes to Movies and music to Music; anything else, null included, goes to
		// Downloads, all in public external storage.
		String key = Environment.DIRECTORY_DOWNLOADS;

		if ("video".equals(fileType)) {
			key = Environment.DIRECTORY_MOVIES;
		} else if ("music".equals(fileType)) {
			key = Environment.DIRECTORY_MUSIC;
		}

		return Environment.getExternalStoragePublicDirectory(key);
	}

	/**
	 * Posts to the Handler, so listener and teardown code runs on its thread in posting order.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

}
