// Stand-in for the libjingle/WebRTC Java API's org.webrtc.PeerConnectionFactory (the 2015-16 form
// with the five-argument initializeAndroidGlobals). No native library is loaded. As in the real
// library, a factory has one signalling thread, on which its connections call their observers.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    private final ExecutorService mSignaling = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });

    public PeerConnectionFactory() {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration, Object renderEGLContext) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(mSignaling, observer);
    }
}
