// Stand-in for the WebRTC engine's org.webrtc.MediaSource (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** A media source and its state. */
public class MediaSource {

    public enum State {INITIALIZING, LIVE, ENDED, MUTED}

    State state = State.LIVE;

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
