/*
 * A SurfaceView that owns the device camera and streams its preview as JPEG frames to an
 * OnQBVideoChatListener. The surface callbacks open and release the camera. Each preview frame is
 * copied into a worker runnable, which runs on its own thread, compresses the latest frame about
 * every 100 ms and hands it to the listener. Changing the size or fps, switching cameras or taking
 * a picture releases the camera and reopens it through openCameraSetParameters. The first time
 * default sizes are picked, they are reported to OnCameraViewListener on the main thread.
 */
package com.quickblox.module.videochat.views;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private int imageQuality;
    /**
     * Null until chosen. While it is null, openCameraSetParameters picks a default and reports the
     * supported options.
     */
    private Camera.Size cameraPreviewSize;
    private int cameraFps;
    private Camera camera;
    private boolean isFront;
    private boolean isFlashModeOn;
    private OnCameraViewListener onCameraViewListener;
    private Matrix rotationMatrix;
    /**
     * Volatile because the worker thread reads it while the UI side may replace it.
     */
    private volatile OnQBVideoChatListener qbVideoChatListener;
    private Thread processCameraViewThread;
    private ProcessCameraViewRunnable processCameraViewRunnable;
    /**
     * Bound to the main looper, so onCameraInit is delivered on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraView(Context context, AttributeSet attribute) {
        super(context, attribute);

        getHolder().addCallback(this);

        isFront = true;
        isFlashModeOn = false;
        imageQuality = 10;

        // Push buffers are required for camera preview surfaces on older Android versions; newer
        // versions ignore this setting.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Debugger.logCameraView("CameraView created");
    }

    /**
     * Releases the camera first, then ends the worker. The flag stops its loop, and the interrupt
     * cuts short its 100 ms sleep.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.setPreviewCallback(null);
        camera.stopPreview();

        camera.release();
        camera = null;

        if (processCameraViewRunnable != null) {
            processCameraViewRunnable.stopProcessCameraView();
            processCameraViewRunnable = null;
        }

        if (processCameraViewThread != null) {
            processCameraViewThread.interrupt();
            processCameraViewThread = null;
        }

        Debugger.logCameraView("surfaceDestroyed");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Debugger.logCameraView("surfaceChanged");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Debugger.logCameraView("surfaceCreated");
        // Avoids reopening when the camera is already held, for example after reuseCameraView.
        if (camera == null) {
            openCameraSetParameters();
        }
    }

    /**
     * The new values apply when the camera is reopened. If it is not open yet, they are used at
     * the next surfaceCreated. Because the size is then non-null, onCameraInit is not fired again.
     */
    public void setCameraPreviewSizeImageQualityCameraFps(Camera.Size cameraPreviewSize, int imageQuality, int cameraFps) {
        this.cameraPreviewSize = cameraPreviewSize;
        this.imageQuality = imageQuality;
        this.cameraFps = cameraFps;

        reuseCameraView();
    }

    public void reuseCameraView() {
        Debugger.logCameraView("reuseCameraView");
        if (camera == null) {
            return;
        }

        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();

        camera = null;

        // The next frame starts a worker with the new preview size.
        if (processCameraViewRunnable != null) {
            processCameraViewRunnable.stopProcessCameraView();
            processCameraViewRunnable = null;
        }

        openCameraSetParameters();
    }

    public void setOnCameraViewListener(OnCameraViewListener onCameraViewListener) {
        this.onCameraViewListener = onCameraViewListener;
    }

    /**
     * On the first frame after each (re)open, a worker is created. Its frame size is read from the
     * camera's actual preview size, not from cameraPreviewSize. Later frames only replace its
     * pending data.
     */
    Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (processCameraViewRunnable == null) {
                processCameraViewRunnable = new ProcessCameraViewRunnable();

                Camera.Parameters parameters = camera.getParameters();
                processCameraViewRunnable.imageWidth = parameters.getPreviewSize().width;
                processCameraViewRunnable.imageHeight = parameters.getPreviewSize().height;

                processCameraViewThread = new Thread(processCameraViewRunnable);
                processCameraViewThread.start();
                Debugger.logCameraView("setCameraPreviewCallback");
            }

            Debugger.logCameraView("screenshot taken");
            processCameraViewRunnable.setYUVData(data);
        }
    };

    private class ProcessCameraViewRunnable implements Runnable {
        private byte[] yuvData;
        private volatile boolean isRunning;
        private int imageWidth;
        private int imageHeight;

        public ProcessCameraViewRunnable() {
            isRunning = true;
        }

        /**
         * Frames are dropped while no listener is set. Otherwise the frame is copied, so the
         * worker keeps its own array whatever the camera does with the one it passed.
         */
        public void setYUVData(byte[] yuvData) {
            if (qbVideoChatListener == null) {
                return;
            }

            this.yuvData = new byte[yuvData.length];
            System.arraycopy(yuvData, 0, this.yuvData, 0, yuvData.length);
        }

        @Override
        public void run() {
            while (isRunning) {
                processReceivedFrame();
            }
        }

        public void stopProcessCameraView() {
            isRunning = false;
        }

        /**
         * yuvData is never cleared, so the latest frame is re-sent every 100 ms until a new one
         * arrives, which gives at most about 10 frames per second. Without a listener or a first
         * frame it returns without sleeping, and run() calls it again at once.
         */
        private void processReceivedFrame() {
            if (qbVideoChatListener == null || yuvData == null) {
                System.gc();
                return;
            }

            callOnCameraDataReceiveListener(yuvData);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        private void callOnCameraDataReceiveListener(byte[] yuvData) {
            if (qbVideoChatListener != null) {
                // NV21 is the camera's default preview format. The whole frame is compressed at
                // LOW_QUALITY (30), and the quality byte passed on is always 0.
                YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, imageWidth, imageHeight, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Rect rectangle = new Rect(0, 0, imageWidth, imageHeight);
                yuvImage.compressToJpeg(rectangle, VideoChatConstants.LOW_QUALITY, baos);
                qbVideoChatListener.onCameraDataReceive(baos.toByteArray(), (byte) 0);
            }
        }
    }

    public void setQBVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public boolean switchCamera(){
        // Only a device with exactly two cameras switches. Otherwise nothing changes, and the
        // current facing is returned.
        if(VideoChatUtils.getNumberOfCameras() == 2) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;

            isFront = !isFront;
            openCameraSetParameters();
        }

        return isFront;
    }

    /**
     * Toggles between torch and auto. isFlashModeOn tracks the last mode set here, not the
     * camera's actual mode.
     */
    public void turnOnOffFlashLight() {
        Camera.Parameters cameraPrm;
        cameraPrm = camera.getParameters();

        List<String> supportedFlashModes = cameraPrm.getSupportedFlashModes();
        // A camera without flash has no modes to toggle.
        if (supportedFlashModes == null) {
            return;
        }

        for (String str : supportedFlashModes) {
            Debugger.logCameraView("name: " + str);
        }

        if (isFlashModeOn) {
            cameraPrm.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        } else {
            cameraPrm.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        isFlashModeOn = !isFlashModeOn;
        camera.setParameters(cameraPrm);
    }

    public void takePicture(final Camera.PictureCallback pictureCallback) {
        // Taking a picture stops the preview. So after handing over the image, the callback
        // releases the camera and reopens it, which resumes streaming. The callback's camera
        // parameter shadows the field, hence CameraView.this.camera.
        camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureCallback.onPictureTaken(data, camera);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                CameraView.this.camera = null;

                openCameraSetParameters();
            }
        });
    }

    private void openCameraSetParameters() {
        if (camera != null) {
            return;
        }

        // Captured before a default is picked below, so onCameraInit fires only when this call
        // chose the defaults.
        boolean isCameraPreviewSizeNull = (cameraPreviewSize == null);

        rotationMatrix = new Matrix();
        int rotation = 180;
        if(isFront) {
            rotation = -90;
        }

        rotationMatrix.postRotate(rotation);

        // Camera.open(int) is missing on old platforms, fall back to the default camera
        try {
            if (VideoChatUtils.getNumberOfCameras() == 2) {
                // The facing constant (0 back, 1 front) is passed as the camera id.
                int type = (isFront) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                camera = Camera.open(type);
            } else {
                camera = Camera.open(0);
            }
        } catch (NoSuchMethodError e) {
            camera = null;
            camera = Camera.open();
        }

        // If preview setup fails, the error is ignored and the camera continues without a display
        // or callback.
        try {
            camera.setPreviewDisplay(getHolder());
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(cameraPreviewCallback);
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }

        Camera.Parameters cameraParameters = camera.getParameters();
        final List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        final List<Integer> previewFrameRates = camera.getParameters().getSupportedPreviewFrameRates();

        // Supported sizes may be listed in either order, so the narrower of the first and last
        // entries is taken. For example, [1280x720 … 176x144] has last width 176, which is not
        // greater than 1280, so the last entry, 176x144, is taken. [176x144 … 1280x720] gives the
        // first entry, the same size. The fps is the first supported rate.
        if (cameraPreviewSize == null) {
            cameraPreviewSize = (previewSizes.get(previewSizes.size() - 1).width > previewSizes.get(0).width)?
                                    previewSizes.get(0) : previewSizes.get(previewSizes.size() - 1);

            cameraFps = previewFrameRates.get(0);
        }

        cameraParameters.setPreviewFrameRate(cameraFps);
        cameraParameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
        camera.setParameters(cameraParameters);

        camera.startPreview();

        System.gc();

        // Posted because this may run from a camera callback. Listeners receive the full supported
        // lists only once, when the defaults were chosen here.
        if (onCameraViewListener != null && isCameraPreviewSizeNull) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCameraViewListener.onCameraInit(previewSizes, previewFrameRates);
                }
            });
        }
    }
}
