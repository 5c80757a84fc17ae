// Stand-in for the WebRTC engine's org.webrtc.AudioTrack (native library, not loadable on a
// desktop JVM).
package org.webrtc;

/** An audio track. */
public class AudioTrack extends MediaStreamTrack {

    public AudioTrack(String id) {
        super(id);
    }
}
