// Stand-in for the WebRTC engine's org.webrtc.SdpObserver (native library, not loadable on a
// desktop JVM).
package org.webrtc;

/** Results of creating and applying session descriptions. */
public interface SdpObserver {

    public void onCreateSuccess(SessionDescription sdp);

    public void onSetSuccess();

    public void onCreateFailure(String error);

    public void onSetFailure(String error);
}
