// Stand-in for the WebRTC engine's org.webrtc.StatsObserver (native library, not loadable on a
// desktop JVM).
package org.webrtc;

/** Receives the reports of PeerConnection.getStats. */
public interface StatsObserver {

    public void onComplete(StatsReport[] reports);
}
