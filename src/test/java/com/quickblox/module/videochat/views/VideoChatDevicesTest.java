package com.quickblox.module.videochat.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.quickblox.module.videochat.RecordingListener;
import com.quickblox.module.videochat.core.QBVideoChatService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VideoChatDevicesTest {

    @Test
    public void microphoneAndCameraReachTheListenerAndAudioIsPlayed() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        RecordingListener listener = new RecordingListener();
        ServiceController<QBVideoChatService> service = Robolectric.buildService(QBVideoChatService.class).create();
        service.get().setQbVideoChatListener(listener);
        service.get().playAudio(new byte[]{1, 2, 3, 4});
        RecordingListener.await("microphone and speaker", () -> !listener.microphone.isEmpty()
                && played.stream().anyMatch(data -> Arrays.equals(data, new byte[]{1, 2, 3, 4})));
        assertEquals(7, listener.microphone.get(0)[0]);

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
