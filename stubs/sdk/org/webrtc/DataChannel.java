// Stand-in for the libjingle/WebRTC Java API's org.webrtc.DataChannel. A channel is CONNECTING
// until its PeerConnection's transport is up, then OPEN; it becomes CLOSED when the other side
// goes away (the observer hears onStateChange) or when its own side closes. send() carries the
// buffer to the channel of the same id on the other side, whose observer gets onMessage on its
// signalling thread (see PeerConnection).
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    final String label;
    int id = -1;

    private final PeerConnection mPeer;
    private volatile Observer mObserver;
    private volatile State mState = State.CONNECTING;

    DataChannel(PeerConnection peer, String label) {
        mPeer = peer;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        mObserver = observer;
    }

    public void unregisterObserver() {
        mObserver = null;
    }

    public State state() {
        return mState;
    }

    public boolean send(Buffer buffer) {
        return mState == State.OPEN && mPeer.send(this, buffer);
    }

    public void dispose() {
        mState = State.CLOSED;
    }

    void setState(State state) {
        mState = state;
        Observer observer = mObserver;
        if (observer != null) {
            observer.onStateChange();
        }
    }

    void setClosed() {
        mState = State.CLOSED;
    }

    void onMessage(Buffer buffer) {
        Observer observer = mObserver;
        if (observer != null) {
            observer.onMessage(buffer);
        }
    }

    public static class Init {
    }

    public static class Buffer {

        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State {
        CONNECTING, OPEN, CLOSED
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }
}
