/*
 * Checks the device side under Robolectric shadows: microphone and camera frames reaching the
 * listener, audio played through AudioTrack, the devices released when the service stops, and
 * CameraView across opening, pictures, flash and preview size changes. openCameraView builds a
 * CameraView, attaches a listener, creates its surface and waits for onCameraInit. Each test that
 * opens one destroys its surface at the end.
 */
package com.quickblox.module.videochat.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.quickblox.module.videochat.RecordingListener;
import com.quickblox.module.videochat.core.QBVideoChatService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoChatDevicesTest {

    @Test
    public void microphoneAndCameraReachTheListenerAndAudioIsPlayed() throws Exception {
        // A concurrent list, because the test polls it while other threads may add to it.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        RecordingListener listener = new RecordingListener();
        // The byte given to startService turns up as the first microphone byte, asserted as 7
        // below.
        ServiceController<QBVideoChatService> service = RecordingListener.startService((byte) 7);
        service.get().setQbVideoChatListener(listener);
        service.get().playAudio(new byte[]{1, 2, 3, 4});
        RecordingListener.await("microphone and speaker", () -> listener.microphone != null
                && played.stream().anyMatch(data -> Arrays.equals(data, new byte[]{1, 2, 3, 4})));
        assertEquals(7, listener.microphone[0]);

        CameraView cameraView = openCameraView(listener);
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Width*height*3/2 bytes is the size of an NV21 preview frame at that size.
        cameraView.cameraPreviewCallback.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        RecordingListener.await("camera frame", () -> !listener.camera.isEmpty());
        cameraView.surfaceDestroyed(cameraView.getHolder());
        service.destroy();
    }

    @Test
    public void microphoneAndSpeakerAreReleasedWhenTheServiceStops() throws Exception {
        AtomicReference<AudioTrack> speaker = new AtomicReference<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.set(track));
        ServiceController<QBVideoChatService> service = RecordingListener.startService((byte) 0);
        AtomicReference<AudioRecord> microphone = new AtomicReference<>();
        // Each AudioRecord gets a source that reports full reads, and the record is kept so its
        // state can be checked.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone.set(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    return size;
                }
            };
        });
        service.get().setQbVideoChatListener(new RecordingListener());
        RecordingListener.await("microphone and speaker", () -> microphone.get() != null && speaker.get() != null);
        service.destroy();
        // Both devices must reach STATE_UNINITIALIZED, the state release leaves them in.
        RecordingListener.await("release", () -> microphone.get().getState() == AudioRecord.STATE_UNINITIALIZED
                && speaker.get().getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void surfaceDestroyedWhileTheCameraOpensWaitsForIt() {
        CameraView cameraView = new CameraView(RuntimeEnvironment.getApplication(), null);
        cameraView.surfaceCreated(cameraView.getHolder());
        // Passes if destroying right after creating throws nothing.
        cameraView.surfaceDestroyed(cameraView.getHolder());
    }

    @Test
    public void cameraIsReleasedBeforeItReopensAfterAPicture() throws Exception {
        CameraView cameraView = openCameraView(new RecordingListener());
        List<Camera> taken = new CopyOnWriteArrayList<>();
        // Only the first entry is read, so the picture callback must run before takePicture
        // returns.
        cameraView.takePicture((data, camera) -> taken.add(camera));
        assertTrue(shadowOf(taken.get(0)).isReleased());
        cameraView.surfaceDestroyed(cameraView.getHolder());
    }

    @Test
    public void flashToggleOnACameraWithoutFlashDoesNothing() throws Exception {
        CameraView cameraView = openCameraView(new RecordingListener());
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Flash modes are removed to act as a camera without flash, and put back in finally so the
        // camera is left as it was.
        String flashModes = parameters.get("flash-mode-values");
        parameters.remove("flash-mode-values");
        try {
            cameraView.turnOnOffFlashLight();
        } finally {
            parameters.set("flash-mode-values", flashModes);
        }
        cameraView.surfaceDestroyed(cameraView.getHolder());
    }

    @Test
    public void framesAfterANewPreviewSizeAreEncodedAtThatSize() throws Exception {
        CameraView cameraView = openCameraView(new RecordingListener());
        Camera camera = Camera.open(0);
        Camera.Size small = camera.getParameters().getPreviewSize();
        cameraView.cameraPreviewCallback.onPreviewFrame(new byte[small.width * small.height * 3 / 2], camera);
        // The first supported size wider than the current one; get throws if there is none.
        Camera.Size large = camera.getParameters().getSupportedPreviewSizes().stream()
                .filter(size -> size.width > small.width).findFirst().get();
        cameraView.setCameraPreviewSizeImageQualityCameraFps(large, 10, 30);
        // The camera reopens with the new size, so the test polls until the preview size has
        // changed.
        RecordingListener.await("reopen", () -> camera.getParameters().getPreviewSize().equals(large));
        cameraView.cameraPreviewCallback.onPreviewFrame(new byte[large.width * large.height * 3 / 2], camera);
        // The frame worker is private; its width and height show the size it encodes at.
        Object worker = ReflectionHelpers.getField(cameraView, "processCameraViewRunnable");
        assertEquals(large.width, (int) ReflectionHelpers.getField(worker, "imageWidth"));
        assertEquals(large.height, (int) ReflectionHelpers.getField(worker, "imageHeight"));
        cameraView.surfaceDestroyed(cameraView.getHolder());
    }

    /**
     * Returns only after onCameraInit has reported the supported sizes, so the camera is open for
     * the caller.
     */
    private static CameraView openCameraView(RecordingListener listener) throws InterruptedException {
        List<List<Camera.Size>> init = new CopyOnWriteArrayList<>();
        CameraView cameraView = new CameraView(RuntimeEnvironment.getApplication(), null);
        cameraView.setOnCameraViewListener((sizes, frameRates) -> init.add(sizes));
        cameraView.setQBVideoChatListener(listener);
        cameraView.surfaceCreated(cameraView.getHolder());
        RecordingListener.await("onCameraInit", () -> !init.isEmpty());
        return cameraView;
    }
}
