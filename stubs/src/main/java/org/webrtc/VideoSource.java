// Stand-in for the WebRTC engine's org.webrtc.VideoSource (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

/** The video of a capturer: stop ends it (the camera is let go), restart makes it live again. */
public class VideoSource extends MediaSource {

    final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void stop() {
        state = State.ENDED;
    }

    public void restart() {
        state = State.LIVE;
    }
}
