package com.quickblox.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.users.model.QBUser;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.quickblox.module.videochat.core.QBVideoChatService;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat_webrtc.QBVideoChat;
import com.quickblox.module.videochat_webrtc.VideoSenderChannel;
import com.quickblox.module.videochat_webrtc.WebRTC;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.render.VideoStreamsView;
import com.quickblox.module.videochat_webrtc.utils.SignalingListenerImpl;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Message;

/**
 * One phone: logs in to chat, exchanges a message with the other phone, then calls it (caller) or
 * answers its calls (callee). The steps run on a worker thread; each wait is bounded.
 */
public class ExampleActivity extends Activity {

    static final String ROLE = "role";
    static final int CALLER = 13, CALLEE = 14, WAIT_S = 60;

    volatile Throwable failure;
    private String role;
    private int me, opponent;
    private QBVideoChat webRtc;
    private final BlockingQueue<Map.Entry<CallState, VideoChatConfig>> videoStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> videoFrames = new LinkedBlockingQueue<>();
    private final BlockingQueue<ConnectionConfig> webRtcCalls = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> webRtcEvents = new LinkedBlockingQueue<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Where the servers of servers/start run; set before the chat classes load.
        QBSettings.getInstance().setApplicationId("77");
        QBSettings.getInstance().setChatServerDomain("localhost");
        QBSettings.getInstance().setTurnServerDomain("127.0.0.1");
        role = getIntent().getStringExtra(ROLE);
        startService(new Intent(this, QBVideoChatService.class));
        me = isCaller() ? CALLER : CALLEE;
        opponent = isCaller() ? CALLEE : CALLER;
        new Thread(() -> {
            try {
                login(me);
                onUi(this::prepareWebRtc);
                until("video chat service", () -> QBVideoChatService.getService() != null);
                onUi(() -> QBVideoChatService.getService().setQBVideoChatListener(new QBUser(me), videoListener));
                chat();
                video();
                webRtc();
            } catch (Throwable e) {
                failure = e;
                say("failed: " + e);
            } finally {
                finish();
            }
        }, "example-" + role).start();
    }

    /** Runs the step on the main thread, as the SDK's views and callbacks expect, and waits for it. */
    private void onUi(Runnable step) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                step.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(WAIT_S, TimeUnit.SECONDS)) {
            throw new IllegalStateException("main thread busy for " + WAIT_S + " s");
        }
    }

    private static void until(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT_S * 1000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what + " in " + WAIT_S + " s");
            }
        }
    }

    private boolean isCaller() {
        return "caller".equals(role);
    }

    private void say(String line) {
        System.out.println("[" + role + "] " + line);
    }

    /** Waits for the next item, failing after WAIT_S seconds. */
    private static <T> T take(BlockingQueue<T> queue, String what) throws Exception {
        T item = queue.poll(WAIT_S, TimeUnit.SECONDS);
        if (item == null) {
            throw new IllegalStateException("no " + what + " in " + WAIT_S + " s");
        }
        return item;
    }

    private void login(int userId) throws Exception {
        QBUser user = new QBUser(userId);
        user.setPassword("password");
        final BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        QBChatService.getInstance().loginWithUser(user, new LoginListener() {
            public void onLoginSuccess() {
                result.add(true);
            }

            public void onLoginError() {
                result.add(false);
            }
        });
        if (!take(result, "login answer")) {
            throw new IllegalStateException("login refused");
        }
        say("chat: logged in as user " + userId);
    }

    /** The caller says hello until the callee, once online, answers. */
    private void chat() throws Exception {
        final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        ChatMessageListener listener = new ChatMessageListener() {
            public boolean accept(Message.Type type) {
                return type == Message.Type.chat;
            }

            public void processMessage(Message message) {
                if (message.getBody() != null) {
                    inbox.add(message.getBody());
                }
            }
        };
        QBChatService.getInstance().addChatMessageListener(listener);
        if (isCaller()) {
            say("chat: sending 'hello' until answered");
            String reply = null;
            for (int i = 0; i < WAIT_S / 2 && reply == null; i++) {
                send("hello"); // the server keeps no message for a user not online yet
                reply = inbox.poll(2, TimeUnit.SECONDS);
            }
            if (reply == null) {
                throw new IllegalStateException("no answer in " + WAIT_S + " s");
            }
            say("chat: got '" + reply + "'");
        } else {
            say("chat: got '" + take(inbox, "chat message") + "'");
            send("hi");
            say("chat: sent 'hi'");
        }
        QBChatService.getInstance().removeChatMessageListener(listener);
    }

    private void send(String text) throws Exception {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(text);
        QBChatService.getInstance().sendMessage(opponent, message);
    }

    /** A WebRTC chat with the opponent over chat signaling; this listener prints what arrives. */
    private void prepareWebRtc() {
        VideoStreamsView view = new VideoStreamsView(this, null);
        setContentView(view);
        VideoSenderChannel channel = new VideoSenderChannel(
                QBChatService.getInstance().getSignalingManager().createSignaling(opponent, null));
        webRtc = new QBVideoChat(this, channel, view);
        channel.addSignalingListener(new SignalingListenerImpl() {
            public void onCall(ConnectionConfig config) {
                say("webrtc: call from user " + config.getFromUser().getId() + ", " + ((CallConfig) config).getCallStreamType());
                webRtcCalls.add(config);
            }

            public void onAccepted(ConnectionConfig config) {
                say("webrtc: accepted by user " + opponent);
            }

            public void onIceCandidate(ConnectionConfig config) {
                say("webrtc: got candidate '" + ((CandidateConfig) config).getIceCandidate().sdp + "'");
                webRtcEvents.add("candidate");
            }

            public void onStop(ConnectionConfig config) {
                say("webrtc: stopped by user " + opponent);
                webRtcEvents.add("stop");
            }
        });
    }

    private void webRtc() throws Exception {
        if (isCaller()) {
            onUi(() -> webRtc.call(new QBUser(opponent), new QBUser(me), WebRTC.MEDIA_STREAM.VIDEO));
            say("webrtc: calling user " + opponent + ", state " + webRtc.getState());
            until("webrtc accept", () -> webRtc.getState() == QBVideoChat.VIDEO_CHAT_STATE.ACTIVE);
            say("webrtc: state " + webRtc.getState());
            take(webRtcEvents, "webrtc candidate");
            Thread.sleep(1000); // talk for a second
            onUi(webRtc::stopCall);
            say("webrtc: stopped, state " + webRtc.getState());
        } else {
            CallConfig call = (CallConfig) take(webRtcCalls, "webrtc call");
            onUi(() -> webRtc.accept(call));
            say("webrtc: accepted, state " + webRtc.getState());
            until("webrtc stop", () -> webRtcEvents.contains("stop"));
            onUi(webRtc::disposeConnection);
            say("webrtc: state " + webRtc.getState());
        }
    }

    /** The video chat service calls back on the main thread; microphone buffers go out as they come. */
    private final OnQBVideoChatListener videoListener = new OnQBVideoChatListener() {
        public void onVideoChatStateChange(CallState state, VideoChatConfig config) {
            say("video: " + state + (config.getSessionId() == null ? "" : ", user " + config.getOpponentId()));
            videoStates.add(new AbstractMap.SimpleEntry<>(state, config));
        }

        public void onMicrophoneDataReceive(byte[] audio) {
            QBVideoChatService.getService().sendAudioData(audio.clone());
        }

        public void onOpponentVideoDataReceive(byte[] video) {
            videoFrames.add(video);
        }

        public void onOpponentAudiDataReceive(byte[] audio) {
            QBVideoChatService.getService().playAudio(audio);
        }

        public void onCameraDataReceive(byte[] video, byte frameNumber) {
        }

        public void onProgress(boolean show) {
        }
    };

    private VideoChatConfig awaitVideo(CallState state) throws Exception {
        for (Map.Entry<CallState, VideoChatConfig> next; ; ) {
            if ((next = take(videoStates, state.name())).getKey() == state) {
                return next.getValue();
            }
        }
    }

    /** A call through the TURN server's binding: a few frames each way, then the caller ends it. */
    private void video() throws Exception {
        QBVideoChatService service = QBVideoChatService.getService();
        VideoChatConfig call;
        if (isCaller()) {
            onUi(() -> service.callUser(new QBUser(opponent), CallType.VIDEO_AUDIO, null));
            say("video: calling user " + opponent);
            call = awaitVideo(CallState.ON_ACCEPT_BY_USER);
            onUi(() -> service.startVideoChat(call));
        } else {
            call = awaitVideo(CallState.ON_CALLING);
            onUi(() -> service.acceptCall(call));
            awaitVideo(CallState.ON_CALL_START);
        }
        byte[] frame = new byte[176 * 144 * 3 / 2]; // one QCIF frame of the app's own source
        int got = 0;
        for (long end = System.currentTimeMillis() + WAIT_S * 1000L; System.currentTimeMillis() < end
                && (isCaller() ? got < 5 : videoStates.stream().noneMatch(e -> e.getKey() == CallState.ON_CALL_END)); ) {
            frame[0] = (byte) got;
            service.sendVideoData(frame);
            byte[] in = videoFrames.poll(100, TimeUnit.MILLISECONDS);
            if (in != null && ++got <= 3) {
                say("video: got frame " + got + " of " + in.length + " bytes");
            }
        }
        if (got < 3) {
            throw new IllegalStateException("only " + got + " video frames in " + WAIT_S + " s");
        }
        if (isCaller()) {
            onUi(() -> service.finishVideoChat(call.getSessionId()));
            say("video: finished");
        }
    }
}
