// Stand-in for the libjingle/WebRTC Java API's org.webrtc.PeerConnectionFactory (the 2015-16 form
// with the five-argument initializeAndroidGlobals). No native library is loaded.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnectionFactory() {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration, Object renderEGLContext) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
