// Stand-in for the libjingle/WebRTC Java API's org.webrtc.PeerConnection, for data channels only
// (no media, no STUN/TURN, no DTLS/SCTP). The transport is one loopback TCP socket: once its offer
// is set as the local description, the offerer listens on 127.0.0.1 and names the port in its ICE
// candidate ("candidate:1 1 tcp 2122260223 127.0.0.1 <port> typ host tcptype passive"), which the
// app relays like any candidate; the answerer connects to it once its answer is set and that
// candidate is added. Every data channel of the connection travels over that socket as frames
// (byte kind, int channel id, int length, bytes). As in the real library, the observers are
// called back on the factory's signalling thread.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Only a loopback TCP transport is simulated here: the library's getLocalDescription,
 * getRemoteDescription, signalingState, addStream and getStats are absent, and onSignalingChange,
 * onIceGatheringChange, onIceConnectionReceivingChange and onRenegotiationNeeded are never called,
 * while the library calls them.
 */
public class PeerConnection {

    // Frame kinds: a channel the sender opened (data: its label), a text or a binary message.
    private static final int FRAME_OPEN = 0;
    private static final int FRAME_TEXT = 1;
    private static final int FRAME_BINARY = 2;

    private final Executor mSignaling;
    private final Observer mObserver;

    // Touched on the signalling thread only, except where noted.
    private final List<DataChannel> mLocalChannels = new ArrayList<DataChannel>();
    private final Map<Integer, DataChannel> mChannels = new ConcurrentHashMap<Integer, DataChannel>();
    private SessionDescription mLocalDescription;
    private SessionDescription mRemoteDescription;
    private String mRemoteHost;
    private int mRemotePort;
    // Stream ids as SCTP gives them: even for the offerer's channels, odd for the answerer's.
    private int mNextId;
    private volatile ServerSocket mServerSocket;
    private volatile Socket mSocket;
    private DataOutputStream mOut;
    private volatile boolean mIsClosed;

    PeerConnection(Executor signaling, Observer observer) {
        mSignaling = signaling;
        mObserver = observer;
    }

    /**
     * The Init argument is ignored; the library reads ordering, retransmit and negotiated-id
     * settings from it.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel channel = new DataChannel(this, label);
        signal(new Runnable() {
            @Override
            public void run() {
                mLocalChannels.add(channel);
                if (mOut != null) {
                    open(channel);
                }
            }
        });
        return channel;
    }

    /**
     * Constraints are ignored and the offer is a fixed minimal SDP; the library's offer reflects
     * them and carries ICE credentials and a DTLS fingerprint.
     */
    public void createOffer(final SdpObserver observer, MediaConstraints constraints) {
        signal(new Runnable() {
            @Override
            public void run() {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
            }
        });
    }

    /**
     * Constraints are ignored, as in createOffer.
     */
    public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
        signal(new Runnable() {
            @Override
            public void run() {
                if (mRemoteDescription == null) {
                    observer.onCreateFailure("CreateAnswer called without a remote offer");
                } else {
                    observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
                }
            }
        });
    }

    /**
     * Only a failed listen reports onSetFailure; the description text itself is never checked,
     * unlike the library.
     */
    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        signal(new Runnable() {
            @Override
            public void run() {
                String candidate;
                if (sdp.type == SessionDescription.Type.OFFER) {
                    try {
                        listen();
                    } catch (IOException e) {
                        observer.onSetFailure(e.getMessage());
                        return;
                    }
                    candidate = "candidate:1 1 tcp 2122260223 127.0.0.1 " + mServerSocket.getLocalPort()
                            + " typ host tcptype passive";
                    mNextId = 0;
                } else {
                    candidate = "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active";
                    mNextId = 1;
                }
                mLocalDescription = sdp;
                observer.onSetSuccess();
                mObserver.onIceCandidate(new IceCandidate("data", 0, candidate));
                connectIfReady();
            }
        });
    }

    /**
     * Any description is accepted unparsed, so onSetFailure never comes; the library reports it
     * for malformed SDP.
     */
    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        signal(new Runnable() {
            @Override
            public void run() {
                mRemoteDescription = sdp;
                observer.onSetSuccess();
                connectIfReady();
            }
        });
    }

    /**
     * Always returns true, and candidates other than passive ones are silently dropped; the
     * library returns false for a candidate it cannot add.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        signal(new Runnable() {
            @Override
            public void run() {
                // candidate:<foundation> <component> tcp <priority> <host> <port> typ host tcptype <passive|active>
                String[] fields = candidate.sdp.split(" ");
                if (fields.length >= 10 && "passive".equals(fields[9])) {
                    mRemoteHost = fields[4];
                    mRemotePort = Integer.parseInt(fields[5]);
                    connectIfReady();
                }
            }
        });
        return true;
    }

    /** Any thread. Closes the transport; the other side sees its channels close. */
    public void close() {
        mIsClosed = true;
        for (DataChannel channel : mChannels.values()) {
            channel.setClosed();
        }
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Only closes; the library also frees the native connection and its local streams.
     */
    public void dispose() {
        close();
    }

    /** Runs on the signalling thread, unless the connection was closed meanwhile. */
    private void signal(final Runnable task) {
        mSignaling.execute(new Runnable() {
            @Override
            public void run() {
                if (!mIsClosed) {
                    task.run();
                }
            }
        });
    }

    private String sdp() {
        return "v=0\r\n"
                + "o=- " + Integer.toHexString(System.identityHashCode(this)) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=application 9 TCP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:data\r\n";
    }

    private void listen() throws IOException {
        mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ServerSocket serverSocket = mServerSocket;
        start("webrtc-accept", new Runnable() {
            @Override
            public void run() {
                try {
                    final Socket socket = serverSocket.accept();
                    serverSocket.close();
                    signal(new Runnable() {
                        @Override
                        public void run() {
                            onConnected(socket);
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** The answerer connects once it has its answer set and the offerer's address. */
    private void connectIfReady() {
        if (mSocket != null || mRemotePort == 0 || mRemoteDescription == null || mLocalDescription == null
                || mLocalDescription.type != SessionDescription.Type.ANSWER) {
            return;
        }
        try {
            onConnected(new Socket(mRemoteHost, mRemotePort));
        } catch (IOException e) {
            mObserver.onIceConnectionChange(IceConnectionState.FAILED);
        }
    }

    private void onConnected(Socket socket) {
        try {
            mSocket = socket;
            if (mIsClosed) {
                socket.close();
                return;
            }
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            start("webrtc-network", new Runnable() {
                @Override
                public void run() {
                    read(in);
                }
            });
        } catch (IOException e) {
            mObserver.onIceConnectionChange(IceConnectionState.FAILED);
            return;
        }
        mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (DataChannel channel : mLocalChannels) {
            open(channel);
        }
    }

    private void open(DataChannel channel) {
        channel.id = mNextId;
        mNextId += 2;
        mChannels.put(channel.id, channel);
        if (write(FRAME_OPEN, channel.id, channel.label.getBytes(StandardCharsets.UTF_8))) {
            channel.setState(DataChannel.State.OPEN);
        }
    }

    /** The network thread: hands each frame to the signalling thread, in order. */
    private void read(DataInputStream in) {
        try {
            while (true) {
                final int kind = in.readByte();
                final int id = in.readInt();
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                signal(new Runnable() {
                    @Override
                    public void run() {
                        onFrame(kind, id, data);
                    }
                });
            }
        } catch (IOException e) {
            signal(new Runnable() {
                @Override
                public void run() {
                    onDisconnected();
                }
            });
        }
    }

    private void onFrame(int kind, int id, byte[] data) {
        if (kind == FRAME_OPEN) {
            DataChannel channel = new DataChannel(this, new String(data, StandardCharsets.UTF_8));
            channel.id = id;
            channel.setState(DataChannel.State.OPEN);
            mChannels.put(id, channel);
            mObserver.onDataChannel(channel);
        } else {
            DataChannel channel = mChannels.get(id);
            if (channel != null) {
                channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(data), kind == FRAME_BINARY));
            }
        }
    }

    private void onDisconnected() {
        for (DataChannel channel : mChannels.values()) {
            channel.setState(DataChannel.State.CLOSED);
        }
        mObserver.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    }

    /** Any thread (DataChannel.send). */
    boolean send(DataChannel channel, DataChannel.Buffer buffer) {
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        return write(buffer.binary ? FRAME_BINARY : FRAME_TEXT, channel.id, data);
    }

    private synchronized boolean write(int kind, int id, byte[] data) {
        if (mOut == null || mIsClosed) {
            return false;
        }
        try {
            mOut.writeByte(kind);
            mOut.writeInt(id);
            mOut.writeInt(data.length);
            mOut.write(data);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Only three of the library's states; NEW, CHECKING, COMPLETED and CLOSED are absent, so
     * observers never get them.
     */
    public enum IceConnectionState {
        CONNECTED, FAILED, DISCONNECTED
    }

    /**
     * Empty here; the library has NEW, GATHERING and COMPLETE.
     */
    public enum IceGatheringState {
    }

    /**
     * Empty here, unlike the library, which has STABLE, HAVE_LOCAL_OFFER and the other signalling
     * states.
     */
    public enum SignalingState {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
