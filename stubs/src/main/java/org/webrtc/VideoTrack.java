// Stand-in for the WebRTC engine's org.webrtc.VideoTrack (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

import java.util.LinkedList;

/** A video track and the renderers its frames go to. */
public class VideoTrack extends MediaStreamTrack {

    private final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    public VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
    }
}
