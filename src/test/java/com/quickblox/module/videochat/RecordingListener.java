package com.quickblox.module.videochat;

import static org.junit.Assert.assertTrue;

import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Records what the SDK hands to its listener; await runs the main looper until a condition holds. */
public class RecordingListener extends OnQBVideoChatListener {

    public final List<byte[]> camera = new CopyOnWriteArrayList<>();
    public final List<byte[]> microphone = new CopyOnWriteArrayList<>();
    public final List<byte[]> opponentVideo = new CopyOnWriteArrayList<>();
    public final List<byte[]> opponentAudio = new CopyOnWriteArrayList<>();
    public final List<CallState> states = new CopyOnWriteArrayList<>();
    public final List<VideoChatConfig> configs = new CopyOnWriteArrayList<>();

    public void onCameraDataReceive(byte[] videoData, byte frameNumber) {
        camera.add(videoData);
    }

    public void onMicrophoneDataReceive(byte[] audioData) {
        microphone.add(audioData.clone());
    }

    public void onOpponentVideoDataReceive(byte[] videoData) {
        opponentVideo.add(videoData);
    }

    public void onOpponentAudiDataReceive(byte[] audioData) {
        opponentAudio.add(audioData);
    }

    public void onProgress(boolean isShow) {
    }

    public void onVideoChatStateChange(CallState callState, VideoChatConfig videoChatConfig) {
        states.add(callState);
        configs.add(videoChatConfig);
    }

    public VideoChatConfig await(CallState state) throws InterruptedException {
        await(state.name(), () -> states.contains(state));
        return configs.get(states.lastIndexOf(state));
    }

    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
