/*
 * Binds an opponent GLSurfaceView to an OpponentGlSurfaceViewRenderer and feeds it encoded frames.
 * Setup runs in the constructor through setGLSurfaceViews. After that, each loadOpponentImage call
 * queues a decode on the renderer and then asks the view to redraw, which runs the queued work on
 * the GL thread.
 */
package jp.co.cyberagent.android.gpuimage;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

import jp.co.cyberagent.android.gpuimage.renderers.OpponentGlSurfaceViewRenderer;

public class VideoChatViewsLoader {

    private OpponentGlSurfaceViewRenderer opponentGlSurfaceRenderer;

    private GLSurfaceView opponentGlSurfaceView;

    /**
     * Configures the view immediately, so opponentGlSurfaceView must be non-null here.
     */
    public VideoChatViewsLoader(GLSurfaceView opponentGlSurfaceView, Activity context, OnCameraViewListener onCameraViewListener,
                                OnQBVideoChatListener qbVideoChatListener) {
        setGLSurfaceViews(opponentGlSurfaceView, qbVideoChatListener, context);
    }

    public void setGLSurfaceViews(GLSurfaceView opponentView, OnQBVideoChatListener qbVideoChatListener, Activity context) {

        this.opponentGlSurfaceView = opponentView;
        opponentGlSurfaceRenderer = new OpponentGlSurfaceViewRenderer(context);

        // Must come before setRenderer. GLSurfaceView rejects a client-version change once a
        // renderer is set, and setRenderMode is only valid after setRenderer.
        opponentGlSurfaceView.setEGLContextClientVersion(2);
        opponentGlSurfaceView.setRenderer(opponentGlSurfaceRenderer);
        // With WHEN_DIRTY, frames are drawn only on requestRender, so each loaded image must be
        // followed by a render request.
        opponentGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        opponentGlSurfaceView.requestRender();
    }


    public void loadOpponentImage(byte[] imageData) {
        // Only queues work for the GL thread. The following render request is what lets the queue
        // run.
        opponentGlSurfaceRenderer.loadTexture(imageData);
        requestRender();
    }

    private void requestRender() {
        if (opponentGlSurfaceView != null)
            opponentGlSurfaceView.requestRender();
    }
}
