// Stand-in for the WebRTC engine's org.webrtc.IceCandidate (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** One ICE candidate line of the media section sdpMid, at index sdpMLineIndex. */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
