/*
 * Captures everything the video chat service reports to its listener and offers helpers that start
 * the service under Robolectric with a fake microphone, log in, stop and wait. Waiting polls a
 * condition while it runs the tasks queued on the main looper, so callbacks delivered through the
 * main thread get to run. states and configs are appended in pairs, which find relies on to match
 * a state with its config by index.
 */
package com.quickblox.module.videochat;

import static org.junit.Assert.assertTrue;

import com.quickblox.TestServers;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatService;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** Records what the SDK hands to its listener; await runs the main looper until a condition holds. */
public class RecordingListener extends OnQBVideoChatListener {

    /**
     * Copy-on-write lists, because callbacks may add from threads other than the test thread that
     * reads them.
     */
    public final List<byte[]> camera = new CopyOnWriteArrayList<>();
    /**
     * Only the latest microphone buffer is kept, copied so that later writes into the passed array
     * do not change it.
     */
    public volatile byte[] microphone;
    public final List<byte[]> opponentVideo = new CopyOnWriteArrayList<>();
    public final List<byte[]> opponentAudio = new CopyOnWriteArrayList<>();
    /**
     * Entry i here and entry i in configs come from the same state change.
     */
    public final List<CallState> states = new CopyOnWriteArrayList<>();
    public final List<VideoChatConfig> configs = new CopyOnWriteArrayList<>();

    public void onCameraDataReceive(byte[] videoData, byte frameNumber) {
        camera.add(videoData);
    }

    public void onMicrophoneDataReceive(byte[] audioData) {
        microphone = audioData.clone();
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

    /**
     * Starts the service as the host does, with a microphone that, like a real one, gives a buffer
     * of this value every 20 ms.
     */
    public static ServiceController<QBVideoChatService> startService(byte sample) {
        // The fake source fills the requested range with the sample and reports it as fully read;
        // the 20 ms sleep paces it at about 50 buffers a second, and an interrupt ends the read
        // with 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, sample);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // create runs only onCreate; the service is neither bound nor started.
        return Robolectric.buildService(QBVideoChatService.class).create();
    }

    /**
     * Starts the service and sets this listener for the user, as an app does. The chat service is
     * one per process: a session of another user (another test) is closed first.
     */
    public ServiceController<QBVideoChatService> startLoggedIn(int userId) throws InterruptedException {
        TestServers.configure();
        logOut();
        ServiceController<QBVideoChatService> controller = startService((byte) 0);
        QBUser user = new QBUser(userId);
        user.setPassword(TestServers.PASSWORD);
        // Setting the listener with the user's credentials is what makes the service log in; the
        // await below waits for that.
        controller.get().setQBVideoChatListener(user, this);
        await("login", () -> QBChatService.getInstance().isLoggedIn());
        return controller;
    }

    public static void stop(ServiceController<QBVideoChatService> controller) throws InterruptedException {
        // onDestroy runs first, and logging out afterwards leaves the shared chat service free for
        // the next test.
        controller.destroy();
        logOut();
    }

    private static void logOut() throws InterruptedException {
        if (QBChatService.getInstance().isLoggedIn()) {
            QBChatService.getInstance().getXmppWrapper().disconnect();
            await("logout", () -> !QBChatService.getInstance().isLoggedIn());
        }
    }

    /** The config that came with this state for this session (any, when null), waiting for it. */
    public VideoChatConfig await(CallState state, String sessionId) throws InterruptedException {
        await(state + " " + sessionId, () -> find(state, sessionId) != null);
        return find(state, sessionId);
    }

    /**
     * Scans in the order received, so with a null session it returns the earliest config recorded
     * for that state.
     */
    private VideoChatConfig find(CallState state, String sessionId) {
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i) == state && (sessionId == null || sessionId.equals(configs.get(i).getSessionId()))) {
                return configs.get(i);
            }
        }
        return null;
    }

    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // A 30 s deadline measured on nanoTime, which the wall clock cannot shift.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            // Runs the tasks queued on the main looper, since the test thread is the one waiting
            // and nothing else would run them.
            ShadowLooper.idleMainLooper();
            // The short sleep lets network threads make progress between checks.
            Thread.sleep(20);
        }
    }
}
