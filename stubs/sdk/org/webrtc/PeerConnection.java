// Stand-in for the libjingle/WebRTC Java API's org.webrtc.PeerConnection. For now it only constructs:
// no offer, answer or candidate is made and no data channel opens.
package org.webrtc;

public class PeerConnection {

    private final Observer mObserver;

    PeerConnection(Observer observer) {
        mObserver = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return false;
    }

    public void close() {
    }

    public void dispose() {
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

    public enum IceConnectionState {
        DISCONNECTED
    }

    public enum IceGatheringState {
    }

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
