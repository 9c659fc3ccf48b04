// Stand-in for the libjingle/WebRTC Java API's org.webrtc.MediaConstraints.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Only the optional list; the library's class also has a mandatory list.
 */
public class MediaConstraints {

    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    public static class KeyValuePair {

        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
