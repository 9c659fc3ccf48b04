/*
 * Plays the other party in a peer-to-peer file transfer for tests. A daemon thread polls the
 * client for P2P_TALK_NOTI messages and passes each to onTalk, which drives signaling: request,
 * response, offer/answer, then candidates. Once the data channel is open, frames flow in a fixed
 * order. The uploader sends START. The downloader replies with REQUEST, and each REQUEST gets one
 * RESPONSE chunk. The downloader sends END when its byte count reaches the expected size. Call
 * share or download before traffic arrives, and call close to stop the polling thread.
 */
package com.calnotro.mobile;

import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.stub.server.StubClient;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Test helper: the other user's side of one file transfer, for tests where the app is one user.
 * It signs in with a StubClient (the stand-in's own protocol client) and speaks what FilePeer
 * speaks: the P2P_TALK commands (request, response, offer, answer, candidate, pause, cancel,
 * error) and the data channel's frames (int length, int command, payload; START, REQUEST,
 * RESPONSE, END), over the org.webrtc stand-in. As uploader it serves its shared files, one
 * transfer at a time, and can hold back chunks (allow); as downloader it fetches one into a file.
 */
public class FilePeerUser implements PeerConnection.Observer, SdpObserver, DataChannel.Observer {
    private static final int START = 0;
    private static final int REQUEST = 1;
    private static final int RESPONSE = 2;
    private static final int END = 3;
    /**
     * Each RESPONSE carries at most this many bytes, so a 150000-byte file goes as 65536, 65536
     * and 18928.
     */
    private static final int CHUNK_SIZE = 65536;

    private final PeerConnectionFactory mFactory = new PeerConnectionFactory();
    private final StubClient mClient;
    private final Thread mTalkThread;
    private volatile boolean mIsClosed;

    private final java.util.Map<String, File> mShared = new java.util.HashMap<String, File>();
    private String mPeerId;
    private String mOtherPeerId;
    private String mFileJson;
    private boolean mIsUpload;
    private File mFile;
    private long mFileSize;
    private RandomAccessFile mData;
    private PeerConnection mPeer;
    private DataChannel mChannel;

    /**
     * Serving is unlimited until allow is called, and every served chunk decrements this count.
     */
    private int mAllowance = Integer.MAX_VALUE;
    /**
     * Set when a REQUEST arrives while the allowance is zero or less; allow serves that parked
     * request once more chunks are permitted.
     */
    private boolean mIsRequestWaiting;

    /** Chunks served (uploader) or bytes received (downloader) so far. */
    public volatile int chunks;
    public volatile long received;
    /** True once END was sent (downloader) or received (uploader). */
    public volatile boolean done;
    /** The talk commands received, in order, and the last error code. */
    public final java.util.List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<String>();
    public volatile String error;

    public FilePeerUser(StubClient client) {
        mClient = client;
        mTalkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mIsClosed) {
                    try {
                        // The bounded wait lets the loop recheck mIsClosed regularly, so close can
                        // end it even when no message comes.
                        JSONObject noti = mClient.await("P2P_TALK_NOTI", 100);
                        if (noti != null) {
                            onTalk(noti);
                        }
                    } catch (Exception e) {
                        // The failure is printed and polling continues, so one bad message does
                        // not stop the thread.
                        e.printStackTrace();
                    }
                }
            }
        }, "file-peer-user");
        // As a daemon, an instance that is never closed does not keep the JVM alive.
        mTalkThread.setDaemon(true);
        mTalkThread.start();
    }

    /** Serves file, shared under that name, to the downloaders of peer id peerId, as FilePeerManager's upload side does. */
    public synchronized void share(String peerId, String name, File file) {
        // This only records the peer id and file; the transfer begins when a request notification
        // reaches onTalk.
        mPeerId = peerId;
        mShared.put(name, file);
    }

    /** Downloads the file shared by peer uploaderPeerId into file, as FilePeer.startDownload does. */
    public synchronized void download(String peerId, String uploaderPeerId, String fileJson, long fileSize, File file)
            throws Exception {
        mPeerId = peerId;
        mOtherPeerId = uploaderPeerId;
        mIsUpload = false;
        mFile = file;
        mFileSize = fileSize;
        mFileJson = fileJson;
        received = 0;
        done = false;
        error = null;
        // Chunks are written sequentially from the file pointer, which starts at 0 to match the
        // position sent in the request below.
        mData = new RandomAccessFile(file, "rw");
        mPeer = mFactory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(), new MediaConstraints(), this);
        // The downloader creates the data channel; the uploader receives it through onDataChannel.
        mChannel = mPeer.createDataChannel("SomeMessengerDataChannel", new DataChannel.Init());
        mChannel.registerObserver(this);
        // The downloader always asks from position 0.
        talk("request", "request", new JSONObject().put("position", 0));
    }

    /** From now on the uploader serves only this many more chunks, until allowed more. */
    public synchronized void allow(int chunkCount) {
        mAllowance = chunkCount;
        // A parked request is served now; an allowance of zero keeps it parked.
        if (mIsRequestWaiting && mAllowance > 0) {
            mIsRequestWaiting = false;
            serveChunk();
        }
    }

    public void close() {
        mIsClosed = true;
        closePeer();
        mClient.close();
    }

    private synchronized void onTalk(JSONObject noti) throws Exception {
        // The notification's msg field is itself a JSON string and must be parsed again.
        JSONObject msg = new JSONObject(noti.getString("msg"));
        String command = msg.getString("command");
        commands.add(command);
        if ("request".equals(command)) {
            mOtherPeerId = noti.getString("from_peer_id");
            mIsUpload = true;
            // The filename value is a JSON string, and its own filename field selects the entry in
            // mShared.
            mFileJson = msg.getString("filename");
            mFile = mShared.get(new JSONObject(mFileJson).getString("filename"));
            mFileSize = mFile.length();
            // Any earlier transfer's connection and file are dropped first, so only one transfer
            // runs at a time.
            closePeer();
            mData = new RandomAccessFile(mFile, "r");
            // Reading starts at the requested position.
            mData.seek(msg.getJSONObject("request").getLong("position"));
            done = false;
            mPeer = mFactory.createPeerConnection(new LinkedList<PeerConnection.IceServer>(), new MediaConstraints(), this);
            talk("response", "response", new JSONObject().put("code", "ok"));
        } else if ("response".equals(command)) {
            // Only the downloader receives a response, and it answers by creating the offer;
            // onCreateSuccess then sends it.
            mPeer.createOffer(this, new MediaConstraints());
        } else if ("offer".equals(command) || "answer".equals(command)) {
            JSONObject sdp = msg.getJSONObject(command);
            mPeer.setRemoteDescription(this, new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp")));
            // Only the side that received an offer creates an answer; a received answer just
            // completes the remote description.
            if ("offer".equals(command)) {
                mPeer.createAnswer(this, new MediaConstraints());
            }
        } else if ("candidate".equals(command)) {
            JSONObject candidate = msg.getJSONObject("candidate");
            mPeer.addIceCandidate(new IceCandidate(candidate.getString("id"), candidate.getInt("label"),
                    candidate.getString("candidate")));
        } else if ("pause".equals(command) || "cancel".equals(command)) {
            // Pause and cancel both end the transfer by closing the connection, and the counters
            // are left as they are.
            closePeer();
        } else if ("error".equals(command)) {
            // The error code is kept for tests to inspect before the connection is torn down.
            error = msg.getJSONObject("error").getString("code");
            closePeer();
        }
    }

    private synchronized void closePeer() {
        // A parked request is discarded together with its connection.
        mIsRequestWaiting = false;
        if (mPeer != null) {
            mPeer.close();
            mPeer = null;
            mChannel = null;
        }
        if (mData != null) {
            try {
                mData.close();
            } catch (IOException e) {
            }
            mData = null;
        }
    }

    private void talk(String command, String key, Object value) throws Exception {
        JSONObject msg = new JSONObject();
        // The action reflects this side's role, and the filename JSON is echoed unchanged so the
        // peer can match the transfer.
        msg.put("action", mIsUpload ? "upload" : "download");
        msg.put("filename", mFileJson);
        msg.put("command", command);
        msg.put(key, value);
        JSONObject req = new JSONObject();
        req.put("from_peer_id", mPeerId);
        req.put("to_peer_id", mOtherPeerId);
        // The message travels as a string inside the request, mirroring how onTalk unpacks it.
        req.put("msg", msg.toString());
        req.put("need_push", 0);
        mClient.send("P2P_TALK_REQ", req);
    }

    private synchronized void serveChunk() {
        try {
            // The size is the smaller of CHUNK_SIZE and the bytes left before mFileSize, so at
            // pointer 65536 of a 100000-byte file the chunk is 34464 bytes.
            byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, mFileSize - mData.getFilePointer())];
            mData.readFully(chunk);
            // The allowance is decremented per chunk, so allow(2) lets exactly two more chunks
            // out.
            mAllowance--;
            chunks++;
            send(RESPONSE, chunk);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(int command, byte[] payload) {
        ByteBuffer buffer = BufferUtils.allocate(8 + payload.length);
        // The length field counts the command int plus the payload but not itself, so an empty
        // START frame is 8 bytes with length 4.
        buffer.putInt(4 + payload.length);
        buffer.putInt(command);
        buffer.put(payload);
        // Flipping rewinds the buffer so the channel sends from the first byte.
        buffer.flip();
        mChannel.send(new DataChannel.Buffer(buffer, true));
    }

    // ---- SdpObserver ----

    @Override
    public synchronized void onCreateSuccess(SessionDescription sdp) {
        try {
            // The local description is applied, then forwarded; its canonical type ("offer" or
            // "answer") serves as both command and key, matching what onTalk expects.
            mPeer.setLocalDescription(this, sdp);
            String type = sdp.type.canonicalForm();
            talk(type, type, new JSONObject().put("type", type).put("sdp", sdp.description));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        this.error = error;
    }

    @Override
    public void onSetFailure(String error) {
        this.error = error;
    }

    // ---- PeerConnection.Observer ----

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            // The keys label, id and candidate match the ones onTalk reads when adding a remote
            // candidate.
            talk("candidate", "candidate", new JSONObject().put("label", candidate.sdpMLineIndex)
                    .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onDataChannel(DataChannel dataChannel) {
        dataChannel.registerObserver(this);
        // Only the uploader adopts the remote channel and opens the exchange with START; the
        // downloader already holds the channel it created.
        if (mIsUpload) {
            mChannel = dataChannel;
            send(START, new byte[0]);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    // ---- DataChannel.Observer ----

    @Override
    public synchronized void onMessage(DataChannel.Buffer buffer) {
        // The incoming bytes are copied into a fresh buffer whose reads start at 0.
        ByteBuffer frame = BufferUtils.allocate(buffer.data.remaining());
        frame.put(buffer.data);
        frame.flip();
        // The length is skipped because each message carries exactly one frame.
        frame.getInt(); // length
        int command = frame.getInt();
        try {
            if (command == START) {
                // START is answered with the first request for data.
                send(REQUEST, new byte[0]);
            } else if (command == REQUEST) {
                if (mAllowance > 0) {
                    serveChunk();
                } else {
                    // The request is parked until allow raises the allowance.
                    mIsRequestWaiting = true;
                }
            } else if (command == RESPONSE) {
                byte[] chunk = new byte[frame.remaining()];
                frame.get(chunk);
                mData.write(chunk);
                received += chunk.length;
                // Completion needs an exact match with mFileSize; when it matches, END is sent and
                // the file is closed.
                if (received == mFileSize) {
                    send(END, new byte[0]);
                    mData.close();
                    done = true;
                } else {
                    // Requesting one chunk at a time keeps only a single RESPONSE in flight.
                    send(REQUEST, new byte[0]);
                }
            } else if (command == END) {
                // The uploader learns that the transfer finished only from END.
                done = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }
}
