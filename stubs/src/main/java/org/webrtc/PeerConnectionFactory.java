// Stand-in for the WebRTC engine's org.webrtc.PeerConnectionFactory (native library, not loadable on
// a desktop JVM): the members the SDK calls.
package org.webrtc;

import java.util.List;

/** Makes peer connections, local streams, sources and tracks. */
public class PeerConnectionFactory {

    public static boolean initializeAndroidGlobals(Object context) {
        return context != null;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
