// Stand-in for the libjingle/WebRTC Java API's org.webrtc.DataChannel. For now a channel is made and
// stays CONNECTING until disposed; send() delivers nothing.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    private Observer mObserver;
    private State mState = State.CONNECTING;

    DataChannel() {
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
        return false;
    }

    public void dispose() {
        mState = State.CLOSED;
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
