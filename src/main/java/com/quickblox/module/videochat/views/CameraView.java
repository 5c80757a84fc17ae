/*
 * A preview surface that opens the device camera on a background thread and turns preview frames
 * into JPEG bytes for a chat listener. Each preview callback copies the newest NV21 frame into a
 * worker runnable. The worker loops: it converts the frame to JPEG, decodes it to a Bitmap,
 * rotates it, recompresses it at quality 20, and passes the bytes and a frame counter to the
 * listener, then sleeps 200 ms. camera, rotationMatrix, cameraPreviewSize and the worker are
 * shared by the UI thread, the opener thread and the worker thread. Every reopen (resize, switch,
 * after a picture) releases the camera and calls openCameraSetParameters again.
 */
package com.quickblox.module.videochat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {


    /**
     * Bound to the main looper, so onCameraInit runs on the UI thread even though the camera is
     * opened on a worker thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private volatile OnQBVideoChatListener qbVideoChatListener;
    private OnCameraViewListener onCameraViewListener;
    private Thread processCameraViewThread;
    private Thread openCameraThread;
    private ProcessCameraViewRunnable processCameraViewRunnable;
    /**
     * With two cameras, true selects camera id 1 and a -90° rotation; false selects id 0 and 180°.
     */
    private boolean isFront;
    private boolean isFlashModeOn;

    private Camera.Size cameraPreviewSize;
    /**
     * JPEG quality from 0 to 100 for the first NV21 to JPEG step only; the second compression
     * always uses 20.
     */
    private int imageQuality;
    private int cameraFps;
    /**
     * Rebuilt on every open and read by the worker for each frame.
     */
    private Matrix rotationMatrix;

    public CameraView(Context ctx, AttributeSet attrSet) {
        super(ctx, attrSet);
        getHolder().addCallback(this);
        isFront = true;
        isFlashModeOn = false;
        imageQuality = 10;

        // Older Android versions need a push-buffer surface for a camera preview; newer ones set
        // this automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Debugger.logCameraView("CameraView created");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Waits for a pending open, so the camera it assigns is the one released here.
        try {
            openCameraThread.join();
        } catch (InterruptedException ignore) {
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;

        if (processCameraViewRunnable != null) {
            processCameraViewRunnable.stopProcessCameraView();
            processCameraViewRunnable = null;
        }

        // interrupt wakes the worker from its 200 ms sleep. It then sees isRunning false and
        // exits.
        if (processCameraViewThread != null) {
            processCameraViewThread.interrupt();
            processCameraViewThread = null;
        }
        Debugger.logCameraView("surfaceDestroyed");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Debugger.logCameraView("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Debugger.logCameraView("surfaceCreated");

        // A camera that is already held is not opened a second time.
        if (camera == null) {
            openCameraSetParameters();
        }
    }

    /**
     * If no camera is open yet, reuseCameraView returns early, and the stored values are used by
     * the next open. Because cameraPreviewSize is now non-null, the opener keeps the caller's size
     * and fps and does not post onCameraInit.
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
            // This only clears the run flag. The old thread finishes its current pass and exits,
            // and the next frame creates a new worker sized for the new preview.
            processCameraViewRunnable.stopProcessCameraView();
            processCameraViewRunnable = null;
        }

        openCameraSetParameters();
    }

    public void setOnCameraViewListener(OnCameraViewListener onCameraViewListener) {
        this.onCameraViewListener = onCameraViewListener;
    }


    Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        // The worker is created lazily on the first frame, using the preview size the camera
        // actually reports, so its width and height match the frames it receives.
        public void onPreviewFrame(byte[] data, Camera _camera) {

            if (processCameraViewRunnable == null) {
                processCameraViewRunnable = new ProcessCameraViewRunnable();

                Camera.Parameters params = _camera.getParameters();
                processCameraViewRunnable.imageWidth = params.getPreviewSize().width;
                processCameraViewRunnable.imageHeight = params.getPreviewSize().height;

                processCameraViewThread = new Thread(processCameraViewRunnable);
                processCameraViewThread.start();
                Debugger.logCameraView("setCameraPreviewCallback");
            }
            Debugger.logCameraView("screenshot taken");
            // Each frame overwrites the last one, so the worker only ever sees the most recent
            // frame.
            processCameraViewRunnable.setYUVData(data);
        }
    };

    public void setQBVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    private class ProcessCameraViewRunnable implements Runnable {

        private byte[] yuvData;
        private volatile boolean isRunning;
        private int imageWidth;
        private int imageHeight;

        public ProcessCameraViewRunnable() {
            isRunning = true;
        }


        /**
         * Nothing is copied while no listener is set. Otherwise the frame is copied into a new
         * array that the worker owns.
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
            // When there is no frame or no listener, each pass calls System.gc and does not sleep.
            while (isRunning) {
                processReceivedFrame();
            }
        }

        public void stopProcessCameraView() {
            isRunning = false;
        }

        /**
         * A byte counter, so it wraps: after 127 the next frame is numbered -128.
         */
        byte frameNumber = 0;

        private void processReceivedFrame() {

            // The same yuvData can be sent again if no new frame arrived during the sleep. Output
            // is capped at about five frames per second plus processing time.
            if (qbVideoChatListener != null && yuvData != null) {

                byte[] videoData = toJpeg(yuvData);
                Bitmap bitmap = BitmapFactory.decodeByteArray(videoData, 0, videoData.length);
                WeakReference<Bitmap> refBitmap = new WeakReference<Bitmap>(bitmap);
                WeakReference<Bitmap> refRotatedBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotationMatrix, true));


                refBitmap.clear();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                try
                {
                    // Any exception here, such as a cleared weak reference, drops the frame
                    // without logging and without moving frameNumber forward.
                    refRotatedBitmap.get().compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                    frameNumber++;
                    Debugger.logSenders("video Value sending: " + frameNumber);
                    qbVideoChatListener.onCameraDataReceive(byteArrayOutputStream.toByteArray(), frameNumber);
                    refRotatedBitmap.clear();
                }
                catch(Exception e)
                {

                }

                try{
                    Thread.sleep(200);
                }catch (InterruptedException ignore){
                }
            }
            else {
                System.gc();
            }
        }

        /**
         * Encodes the whole frame as NV21 using the size captured when the worker was created. For
         * example, a 320×240 frame gives Rect(0, 0, 320, 240).
         */
        private byte[] toJpeg(byte[] yuv) {
            YuvImage image = new YuvImage(yuv, ImageFormat.NV21, imageWidth, imageHeight,
                    null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Rect area = new Rect(0, 0, imageWidth, imageHeight);
            image.compressToJpeg(area, imageQuality, out);

            return out.toByteArray();
        }
    }

    /**
     * Only acts when exactly two cameras are present. It returns the resulting isFront, which is
     * unchanged on single-camera devices.
     */
    public boolean switchCamera() {
        if(VideoChatUtils.getNumberOfCameras() == 2){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();

            isFront = !isFront;
            openCameraSetParameters();
        }
        return isFront;
    }

    /**
     * Toggles between torch and auto flash. Starting from off, the first call sets torch and the
     * second sets auto.
     */
    public void turnOnOffFlashLight(){
       Camera.Parameters cameraParameters = camera.getParameters();
       final List<String> flashModes = cameraParameters.getSupportedFlashModes();
       // A camera without flash has no modes to toggle.
       if (flashModes == null) {
           return;
       }

       for(String name : flashModes){
           Debugger.logCameraView("name: " + name);
       }

       if(isFlashModeOn){
           cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
       }else {
           cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
       }

       isFlashModeOn = !isFlashModeOn;

       camera.setParameters(cameraParameters);
    }

    /**
     * Inside the callback, camera refers to the callback's parameter. After the caller's callback
     * runs, that camera is released and a new one is opened.
     */
    public void takePicture(final Camera.PictureCallback pictureCallback){
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureCallback.onPictureTaken(data, camera);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                openCameraSetParameters();
            }
        });
    }

    private void openCameraSetParameters() {
        // openCameraThread always holds the most recent opener, which is the one surfaceDestroyed
        // waits for.
        openCameraThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Read before a default size is chosen, so onCameraInit fires only when no size
                // had been set.
                final boolean isCameraPreviewSizeNull = cameraPreviewSize == null;

                rotationMatrix = new Matrix();
                rotationMatrix.postRotate(isFront ? -90f : 180f);

                try {

                    if(VideoChatUtils.getNumberOfCameras() == 2){
                        camera = Camera.open(isFront ? 1 : 0);
                    }else {
                        camera = Camera.open(0);
                    }

                } catch (NoSuchMethodError ex) {
                    camera = Camera.open();
                }
                try {
                    camera.setPreviewDisplay(getHolder());
                    camera.setDisplayOrientation(90);
                    camera.setPreviewCallback(cameraPreviewCallback);
                } catch (IOException ignore) {
                } catch (NullPointerException ignore) {
                }

                Camera.Parameters parameters = camera.getParameters();
                final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                final List<Integer> previewFrameRates = camera.getParameters().getSupportedPreviewFrameRates();

                if(cameraPreviewSize == null){
                    // Picks whichever end of the list has the smaller width. For widths [1280 …
                    // 176], 176 > 1280 is false, so the last entry (176) is chosen; a tie also
                    // picks the last.
                    cameraPreviewSize = previewSizes.get(previewSizes.size() - 1).width > previewSizes.get(0).width ?
                            previewSizes.get(0) : previewSizes.get(previewSizes.size() - 1);
                    // Uses the first frame rate the camera reports.
                    cameraFps = previewFrameRates.get(0);
                }

                parameters.setPreviewFrameRate(cameraFps);
                parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
                camera.setParameters(parameters);
                camera.startPreview();

                System.gc();

                if (onCameraViewListener != null && isCameraPreviewSizeNull) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCameraViewListener.onCameraInit(previewSizes, previewFrameRates);
                        }
                    });
                }

            }
        });
        openCameraThread.start();
    }
}
