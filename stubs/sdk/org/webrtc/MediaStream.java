// Stand-in for the libjingle/WebRTC Java API's org.webrtc.MediaStream (the data-channel-only app
// never adds one).
package org.webrtc;

public class MediaStream {

    private MediaStream() {
    }
}
