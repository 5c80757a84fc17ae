// Stand-in for the WebRTC engine's org.webrtc.MediaStreamTrack (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** An audio or video track, known by its id. */
public class MediaStreamTrack {

    private final String id;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void dispose() {
    }
}
