/*
 * Passes WebRTC renderer callbacks for one stream endpoint on to a VideoStreamsView. Size changes
 * are wrapped in a Runnable handed to queueEvent, while each frame goes straight to queueFrame
 * tagged with the same endpoint.
 */
package com.quickblox.module.videochat_webrtc.render;

import org.webrtc.VideoRenderer;

public class VideoCallBacks implements VideoRenderer.Callbacks {
    private final VideoStreamsView view;
    private final VideoStreamsView.Endpoint stream;

    public VideoCallBacks(
            VideoStreamsView view, VideoStreamsView.Endpoint stream) {
        this.view = view;
        this.stream = stream;
    }

    @Override
    public void setSize(final int width, final int height) {
        // width and height are final so the queued Runnable can capture them and apply them later,
        // when the view runs its queued events.
        view.queueEvent(new Runnable() {
            public void run() {
                view.setSize(stream, width, height);
            }
        });
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        view.queueFrame(stream, frame);
    }
}
