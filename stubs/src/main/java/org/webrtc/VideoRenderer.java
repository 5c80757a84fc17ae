// Stand-in for the WebRTC engine's org.webrtc.VideoRenderer (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

import java.nio.ByteBuffer;

/** Hands a track's frames to its callbacks. */
public class VideoRenderer {

    /** One frame as three I420 planes (Y, U, V) with their row strides. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    public interface Callbacks {
        public void setSize(int width, int height);

        public void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
