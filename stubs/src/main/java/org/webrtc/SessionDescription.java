// Stand-in for the WebRTC engine's org.webrtc.SessionDescription (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** A session description: its type and its SDP text. */
public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
