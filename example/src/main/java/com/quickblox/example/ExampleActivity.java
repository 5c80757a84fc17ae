/*
 * Runs one side of a two-device script. A worker thread does these steps in this order, one at a
 * time: login, WebRTC setup, video listener registration, the chat exchange, the video call and
 * the WebRTC call. SDK callbacks do not return results to the worker. They append strings,
 * messages, call states, frames and configs to the shared events list, which the worker polls and
 * consumes through await and awaitEvent. Work on views or SDK services goes to the main thread
 * through onUi, so the main looper must keep running. Any exception ends the run in failure, and
 * finish always follows.
 */
package com.quickblox.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.users.model.QBUser;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jivesoftware.smack.packet.Message;

/**
 * One phone, the caller (user 13) or the callee (user 14): logs in to chat, exchanges a message,
 * then makes or answers a video call through the TURN server and a WebRTC call. The steps run on a
 * worker thread, SDK calls on the main thread; every wait ends after WAIT_S seconds.
 */
public class ExampleActivity extends Activity {

    /**
     * Intent extra key. Only the value "caller" makes this side the caller; any other value,
     * including a missing extra, makes it the callee.
     */
    static final String ROLE = "role";
    /**
     * Limits every poll and every main-thread step, and also caps how many times the caller sends
     * "hello" (one per second).
     */
    static final int WAIT_S = 60;

    /**
     * Written by the worker thread and read by the test host on another thread, hence volatile. It
     * stays null when every step ran through.
     */
    volatile Throwable failure;
    private String role;
    private int me, opponent;
    private QBVideoChat webRtc;
    /**
     * Copy-on-write, because callbacks add from SDK and main threads while the worker iterates and
     * removes. An iteration sees a snapshot, so concurrent adds never break it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>(); // what the SDK's listeners got

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Where the servers of servers/start run; set before the chat classes load.
        QBSettings.getInstance().setApplicationId("77");
        QBSettings.getInstance().setChatServerDomain("localhost");
        QBSettings.getInstance().setTurnServerDomain("127.0.0.1");
        role = getIntent().getStringExtra(ROLE);
        // With role null or "callee", this side is user 14 and its opponent is user 13.
        me = isCaller() ? 13 : 14;
        opponent = isCaller() ? 14 : 13;
        startService(new Intent(this, QBVideoChatService.class));
        // The steps run off the main thread because they block in waits, while onUi and SDK
        // callbacks need the main looper free to run.
        new Thread(() -> {
            try {
                login();
                // Runs before chat so the WebRTC signaling listener is registered before the
                // opponent's WebRTC messages can arrive.
                onUi(this::prepareWebRtc);
                // startService only schedules the service, so getService stays null until it is
                // created. The listener below would have no target before then.
                await("video chat service", QBVideoChatService::getService);
                onUi(() -> QBVideoChatService.getService().setQBVideoChatListener(new QBUser(me), videoListener));
                chat();
                video();
                webRtc();
            } catch (Throwable e) {
                failure = e;
                say("failed: " + e);
            } finally {
                // In finally, so the host's loop ends whether the steps passed or failed.
                finish();
            }
        }).start();
    }

    private boolean isCaller() {
        return "caller".equals(role);
    }

    private void say(String line) {
        System.out.println("[" + role + "] " + line);
    }

    /**
     * Posts the step to the main thread and blocks until it has run. An exception thrown by the
     * step comes back wrapped in an ExecutionException, and a step that has not finished after
     * WAIT_S seconds gives a TimeoutException. Both end the run in failure.
     */
    private void onUi(Runnable step) throws Exception {
        FutureTask<Void> task = new FutureTask<>(step, null);
        runOnUiThread(task);
        task.get(WAIT_S, TimeUnit.SECONDS);
    }

    /** The first non-null value the supplier gives within WAIT_S seconds. */
    private static <T> T await(String what, Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + WAIT_S * 1000L;
        // Polls every 20 ms. If the supplier only ever returns null, the call throws after 60 s
        // with a message such as "no video chat service in 60 s".
        for (T found; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if ((found = value.get()) != null) {
                return found;
            }
        }
        throw new IllegalStateException("no " + what + " in " + WAIT_S + " s");
    }

    /** The first event of this type the listeners got, taken off the list. */
    private <T> T awaitEvent(Class<T> type, Object match) throws Exception {
        // A null match takes any event of the type. Otherwise the event must be equal to match, so
        // awaitEvent(String.class, "candidate") skips the "logged in as user 13" string.
        T event = await(type.getSimpleName() + " " + match, () -> events.stream()
                .filter(e -> type.isInstance(e) && (match == null || match.equals(e))).map(type::cast).findFirst().orElse(null));
        // Removes only the first equal element, so a second identical event stays queued for a
        // later call.
        events.remove(event);
        return event;
    }

    private void login() throws Exception {
        QBUser user = new QBUser(me);
        user.setPassword("password");
        QBChatService.getInstance().loginWithUser(user, new LoginListener() {
            public void onLoginSuccess() {
                // Both outcomes are Strings, so login's awaitEvent takes whichever arrives first.
                events.add("logged in as user " + me);
            }

            public void onLoginError() {
                events.add("login refused");
            }
        });
        // Only the isLoggedIn check below tells a refused login apart from a successful one.
        say("chat: " + awaitEvent(String.class, null));
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new IllegalStateException("not logged in");
        }
    }

    /** The caller says hello until the callee, once online, answers. */
    private void chat() throws Exception {
        ChatMessageListener listener = new ChatMessageListener() {
            public boolean accept(Message.Type type) {
                return type == Message.Type.chat;
            }

            public void processMessage(Message message) {
                // Messages without a body are dropped, so awaitEvent(Message.class) only sees
                // messages with text.
                if (message.getBody() != null) {
                    events.add(message);
                }
            }
        };
        // Registered before any send, so the opponent's reply cannot arrive unheard.
        QBChatService.getInstance().addChatMessageListener(listener);
        if (isCaller()) {
            say("chat: sending 'hello' until answered");
            // Stops as soon as any Message event is queued. If none comes within WAIT_S sends, the
            // awaitEvent below waits up to WAIT_S seconds more and then throws.
            for (int i = 0; i < WAIT_S && events.stream().noneMatch(Message.class::isInstance); i++) {
                send("hello"); // the server keeps no message for a user not online yet
                Thread.sleep(1000);
            }
        }
        // The callee takes the first "hello" here. Later copies stay in events, where no later
        // wait looks for a Message.
        say("chat: got '" + awaitEvent(Message.class, null).getBody() + "'");
        if (!isCaller()) {
            send("hi");
            say("chat: sent 'hi'");
        }
        // After removal, chat messages no longer become Message events during the calls.
        QBChatService.getInstance().removeChatMessageListener(listener);
    }

    private void send(String text) throws Exception {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(text);
        QBChatService.getInstance().sendMessage(opponent, message);
    }

    /** Called back on the main thread: the callee answers a call, the caller starts once answered. */
    private final OnQBVideoChatListener videoListener = new OnQBVideoChatListener() {
        public void onVideoChatStateChange(CallState state, VideoChatConfig config) {
            // A null session id leaves out the opponent part of the line.
            say("video: " + state + (config.getSessionId() == null ? "" : ", user " + config.getOpponentId()));
            if (state == CallState.ON_CALLING) {
                // The callee accepts every incoming call without asking.
                QBVideoChatService.getService().acceptCall(config);
            } else if (state == CallState.ON_ACCEPT_BY_USER) {
                QBVideoChatService.getService().startVideoChat(config);
            }
            // Added after acceptCall or startVideoChat returns, so video() resumes only once that
            // call has been made.
            events.add(state);
        }

        public void onMicrophoneDataReceive(byte[] audio) {
            // Cloned because AudioRecorder passes the same tempBuffer on every read and refills
            // it, which would overwrite audio still queued to send.
            QBVideoChatService.getService().sendAudioData(audio.clone());
        }

        public void onOpponentVideoDataReceive(byte[] video) {
            events.add(video);
        }

        public void onOpponentAudiDataReceive(byte[] audio) {
            // AudioRecorder's thread keeps writing this array to the speaker until the next one
            // replaces it.
            QBVideoChatService.getService().playAudio(audio);
        }

        public void onCameraDataReceive(byte[] video, byte frameNumber) {
        }

        public void onProgress(boolean show) {
        }
    };

    /** Frames both ways; the caller ends the call once 30 have come (the first 3 are printed). */
    private void video() throws Exception {
        QBVideoChatService service = QBVideoChatService.getService();
        if (isCaller()) {
            // Called on the main thread. The callee's listener then sees ON_CALLING and accepts.
            onUi(() -> service.callUser(new QBUser(opponent), CallType.VIDEO_AUDIO, null));
            say("video: calling user " + opponent);
            // The caller's listener queues ON_ACCEPT_BY_USER after calling startVideoChat, and the
            // callee waits for ON_CALL_START instead.
            awaitEvent(CallState.class, CallState.ON_ACCEPT_BY_USER);
        } else {
            awaitEvent(CallState.class, CallState.ON_CALL_START);
        }
        // 176 × 144 × 3 / 2 = 38016 bytes, sent as all zeros.
        byte[] frame = new byte[176 * 144 * 3 / 2]; // a QCIF frame of the app's own video source
        // A one-element array, so the lambda can increment the count.
        int[] got = {0};
        // Each 20 ms poll sends one frame and counts the frames received since the last poll.
        await("video frames", () -> {
            service.sendVideoData(frame);
            for (Object event : events) {
                // remove returns true only while the frame is still listed, so each frame is
                // counted once. Only counts 1 to 3 are printed.
                if (event instanceof byte[] && events.remove(event) && ++got[0] <= 3) {
                    say("video: got frame " + got[0] + " of " + ((byte[]) event).length + " bytes");
                }
            }
            // The caller stops at 30 frames. The callee also needs the caller's hang-up, and it
            // stops at 3 frames once ON_CALL_END is queued. Returning null instead of false keeps
            // await polling.
            return (isCaller() ? got[0] >= 30 : got[0] >= 3 && events.contains(CallState.ON_CALL_END)) ? true : null;
        });
        if (isCaller()) {
            // Uses the session id of the call that is still active. Without this, the callee's
            // wait for ON_CALL_END would run out.
            onUi(() -> service.finishVideoChat(service.getActiveVideoChatConfig().getSessionId()));
            say("video: finished");
        }
    }

    /** A WebRTC chat over chat signaling; the listener prints what arrives. */
    private void prepareWebRtc() {
        // Built and shown on the main thread, since onUi runs this whole method there.
        VideoStreamsView view = new VideoStreamsView(this, null);
        setContentView(view);
        VideoSenderChannel channel = new VideoSenderChannel(
                QBChatService.getInstance().getSignalingManager().createSignaling(opponent, null));
        webRtc = new QBVideoChat(this, channel, view);
        channel.addSignalingListener(new SignalingListenerImpl() {
            public void onCall(ConnectionConfig config) {
                say("webrtc: call from user " + config.getFromUser().getId() + ", " + ((CallConfig) config).getCallStreamType());
                // Queued for the callee's webRtc(), which accepts this config.
                events.add(config);
            }

            public void onAccepted(ConnectionConfig config) {
                say("webrtc: accepted by user " + opponent);
            }

            public void onIceCandidate(ConnectionConfig config) {
                say("webrtc: got candidate '" + ((CandidateConfig) config).getIceCandidate().sdp + "'");
                // One "candidate" per candidate received. The caller consumes one before hanging
                // up.
                events.add("candidate");
            }

            public void onStop(ConnectionConfig config) {
                say("webrtc: stopped by user " + opponent);
                // Only the callee waits for this, and it then disposes its connection.
                events.add("stop");
            }
        });
    }

    private void webRtc() throws Exception {
        if (isCaller()) {
            // Goes out as chat signaling through the channel set up in prepareWebRtc.
            onUi(() -> webRtc.call(new QBUser(opponent), new QBUser(me), WebRTC.MEDIA_STREAM.VIDEO));
            say("webrtc: calling user " + opponent + ", state " + webRtc.getState());
            // The state is read from the worker thread. It turns ACTIVE once the callee's accept
            // has been processed.
            await("accept", () -> webRtc.getState() == QBVideoChat.VIDEO_CHAT_STATE.ACTIVE ? true : null);
            say("webrtc: state " + webRtc.getState());
            // Waits until at least one ICE candidate has arrived before the call is ended.
            awaitEvent(String.class, "candidate");
            Thread.sleep(1000); // talk for a second
            onUi(webRtc::stopCall);
            say("webrtc: stopped, state " + webRtc.getState());
        } else {
            // Blocks until the caller's WebRTC call arrives, for at most WAIT_S seconds.
            CallConfig call = awaitEvent(CallConfig.class, null);
            onUi(() -> webRtc.accept(call));
            say("webrtc: accepted, state " + webRtc.getState());
            // Ends only after the caller's stopCall has arrived as a stop message.
            awaitEvent(String.class, "stop");
            onUi(webRtc::disposeConnection);
            say("webrtc: state " + webRtc.getState());
        }
    }
}
