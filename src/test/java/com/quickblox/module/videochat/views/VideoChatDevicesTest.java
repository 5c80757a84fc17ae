package com.quickblox.module.videochat.views;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.quickblox.module.videochat.RecordingListener;
import com.quickblox.module.videochat.core.QBVideoChatService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VideoChatDevicesTest {

    @Test
    public void microphoneAndCameraReachTheListenerAndAudioIsPlayed() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        RecordingListener listener = new RecordingListener();
        ServiceController<QBVideoChatService> service = RecordingListener.startService((byte) 7);
        service.get().setQbVideoChatListener(listener);
        service.get().playAudio(new byte[]{1, 2, 3, 4});
        RecordingListener.await("microphone and speaker", () -> listener.microphone != null
                && played.stream().anyMatch(data -> Arrays.equals(data, new byte[]{1, 2, 3, 4})));
        assertEquals(7, listener.microphone[0]);

        List<List<Camera.Size>> init = new CopyOnWriteArrayList<>();
        CameraView cameraView = new CameraView(RuntimeEnvironment.getApplication(), null);
        cameraView.setOnCameraViewListener((sizes, frameRates) -> init.add(sizes));
        cameraView.setQBVideoChatListener(listener);
        cameraView.surfaceCreated(cameraView.getHolder());
        RecordingListener.await("onCameraInit", () -> !init.isEmpty());
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraView.cameraPreviewCallback.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        RecordingListener.await("camera frame", () -> !listener.camera.isEmpty());
        cameraView.surfaceDestroyed(cameraView.getHolder());
        service.destroy();
    }
}
