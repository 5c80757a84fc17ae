/*
 * Receives camera preview frames and, on the GL thread, converts each NV21 frame to RGBA with the
 * native library and uploads it into the shared texture. It then returns the byte buffer to the
 * camera and passes a JPEG copy to the chat listener. It relies on base-class state: the runOnDraw
 * queue, glTextureId, and imageWidth/imageHeight, which trigger adjustImageScaling when the frame
 * size changes.
 */
package jp.co.cyberagent.android.gpuimage.renderers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;
import jp.co.cyberagent.android.gpuimage.utils.OpenGlUtils;

public class CameraGlSurfaceViewRenderer extends GlSurfaceViewRenderer implements Camera.PreviewCallback {

    private OnQBVideoChatListener qbVideoChatListener;

    /**
     * One int per RGBA pixel, reused for every frame after the first allocation.
     */
    private IntBuffer glRgbBuffer;

    public CameraGlSurfaceViewRenderer(final Context context, OnQBVideoChatListener qbVideoChatListener) {
        super(context);
        this.qbVideoChatListener = qbVideoChatListener;
    }


    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();

        // Sized from the first preview frame; for example, 640x480 gives 307200 ints.
        if (glRgbBuffer == null) {
            glRgbBuffer = IntBuffer.allocate(previewSize.width * previewSize.height);
        }

        // Queues new work only when nothing is pending, so at most one conversion waits for the GL
        // thread.
        if (runOnDraw.isEmpty()) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread because the texture upload that follows needs the GL
                    // context.
                    GPUImageNativeLibrary.YUVtoRBGA(data, previewSize.width, previewSize.height, glRgbBuffer.array());

                    // Load the data from the buffer into the texture handle.
                    glTextureId = OpenGlUtils.loadTexture(glRgbBuffer, previewSize.width, previewSize.height, glTextureId);
                    camera.addCallbackBuffer(data);

                    callOnCameraDataReceiveListener(data, previewSize.width, previewSize.height);

                    // Rescaling is triggered only when the width changes; the height is copied
                    // along with it.
                    if (imageWidth != previewSize.width) {
                        imageWidth = previewSize.width;
                        imageHeight = previewSize.height;
                        adjustImageScaling();
                    }
                }
            });
        }
    }



    private void callOnCameraDataReceiveListener(byte[] data, int width, int height) {

        if (qbVideoChatListener != null) {
            // Wraps the raw NV21 bytes and compresses the full frame at
            // VideoChatConstants.LOW_QUALITY into an in-memory JPEG for the listener.
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            yuvimage.compressToJpeg(rect, VideoChatConstants.LOW_QUALITY, baos);

            qbVideoChatListener.onCameraDataReceive(baos.toByteArray(), (byte) 0);
        }
    }

}
