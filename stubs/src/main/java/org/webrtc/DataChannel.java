// Stand-in for the WebRTC engine's org.webrtc.DataChannel (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** A data channel, known by its label. */
public class DataChannel {

    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
