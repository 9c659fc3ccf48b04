// Stand-in for the libjingle/WebRTC Java API's org.webrtc.SessionDescription.
package org.webrtc;

import java.util.Locale;

/**
 * Type has no PRANSWER, unlike the library's, so fromCanonicalForm("pranswer") throws here.
 */
public class SessionDescription {

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }
}
