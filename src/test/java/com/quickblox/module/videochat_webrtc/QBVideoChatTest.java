/*
 * Drives QBVideoChat end to end under Robolectric against a live XMPP test server. setUp logs the
 * app in as user 9 through the shared chat service and opens a second raw Smack connection as user
 * 10, which collects every non-delayed incoming signal. It then builds a chat over a channel to
 * user 10 whose listener feeds three queues. Each test sends wire-format signals from user 10 with
 * send, then waits with awaitSignal, awaitQueue or until, all of which pump the main looper
 * between checks. Reflection reads private fields of QBVideoChat (peer connection, camera source,
 * observer). The shared chat service is logged out both before and after each test.
 */
package com.quickblox.module.videochat_webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import com.quickblox.TestServers;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBVideoChat.VIDEO_CHAT_STATE;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.render.VideoStreamsView;
import com.quickblox.module.videochat_webrtc.utils.SignalingListenerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.AudioTrack;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * The app logs in to chat as user 9 and talks through QBVideoChat in an activity; the test plays
 * user 10 over its own chat connection with the signaling messages of the wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class QBVideoChatTest {

    /**
     * User ids of the two sides: send addresses its messages to the login of ME, and the channel
     * built in setUp signals to PEER.
     */
    private static final int ME = 9;
    private static final int PEER = 10;
    /**
     * A minimal remote description, used both as user 10's answer and as the offer of incoming
     * calls: one audio line offering payloads 111 then 103, and one VP8 video line.
     */
    private static final String SDP = "v=0\r\nm=audio 1 RTP/SAVPF 111 103\r\na=rtpmap:111 opus/48000/2\r\n"
            + "a=rtpmap:103 ISAC/16000\r\nm=video 1 RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";

    /**
     * Filled on Smack's packet listener thread and drained by awaitSignal on the test thread, so a
     * copy-on-write list is used, whose iteration tolerates adds and removes made meanwhile.
     */
    private final List<DefaultPacketExtension> signals = new CopyOnWriteArrayList<DefaultPacketExtension>();
    /**
     * Fed by the channel listener in arrival order and consumed by awaitQueue; calls and stops
     * hold the configs given to onCall and onStop, closes the error text given to onClosed.
     */
    private final BlockingQueue<ConnectionConfig> calls = new LinkedBlockingQueue<ConnectionConfig>();
    private final BlockingQueue<ConnectionConfig> stops = new LinkedBlockingQueue<ConnectionConfig>();
    private final BlockingQueue<String> closes = new LinkedBlockingQueue<String>();
    private Activity activity;
    private XMPPConnection peer;
    private VideoSenderChannel channel;
    private QBVideoChat videoChat;
    private RecordingView view;
    /**
     * Session id the app chose for its own outgoing call, set by establishCall and expected on
     * every later signal of that call.
     */
    private String session;
    /**
     * Written on the thread that delivers onClosed and joined from the test thread, hence
     * volatile.
     */
    private volatile Thread closer;

    /** Remembers what the chat last told the view. */
    static class RecordingView extends VideoStreamsView {
        /**
         * Written by the chat off the test thread and read from until's polling loop, hence
         * volatile.
         */
        volatile int remoteOrientation;
        volatile VIDEO_MODE mode;

        RecordingView(Context context) {
            super(context, null);
        }

        /**
         * Only records the value; the base view's own handling is not called.
         */
        @Override
        public void setRemoteOrientation(int degrees) {
            remoteOrientation = degrees;
        }

        @Override
        public void setVideoMode(VIDEO_MODE mode) {
            this.mode = mode;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestServers.configure();
        // The chat service is one per process: whoever used it last logs out first.
        logOut();
        QBUser me = new QBUser(ME);
        me.setPassword(TestServers.PASSWORD);
        // The login result arrives on a callback; an error leaves the latch unreleased, so the
        // await returns false after 10 s and the assert fails.
        final CountDownLatch loggedIn = new CountDownLatch(1);
        QBChatService.getInstance().loginWithUser(me, new com.quickblox.module.chat.listeners.LoginListener() {
            public void onLoginSuccess() {
                loggedIn.countDown();
            }

            public void onLoginError() {
            }
        });
        assertTrue(loggedIn.await(10, TimeUnit.SECONDS));
        // User 10's own connection to the same host with XMPP domain "localhost", matching the
        // @localhost address that send writes.
        peer = new XMPPConnection(new ConnectionConfiguration(TestServers.HOST, 5222, "localhost"));
        peer.connect();
        peer.login(TestServers.login(PEER), TestServers.PASSWORD);
        peer.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // Messages the server kept while this user was offline (from earlier tests) are delayed.
                if (packet.getExtension("x", "jabber:x:delay") == null && packet.getExtension("delay", "urn:xmpp:delay") == null) {
                    // A message without an extraParams extension adds null here, which awaitSignal
                    // skips.
                    signals.add((DefaultPacketExtension) packet.getExtension("extraParams", "jabber:client"));
                }
            }
        }, new PacketTypeFilter(Message.class));

        // The phone's only camera faces back, mounted at 90 degrees as back cameras usually are.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered before the QBVideoChat is created, so any camera lookup the chat makes sees
        // camera 0.
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecordingView(activity);
        // The signaling comes from the logged-in chat service, so this must follow the login
        // above.
        channel = new VideoSenderChannel(QBChatService.getInstance().getSignalingManager().createSignaling(PEER, null));
        videoChat = new QBVideoChat(activity, channel, view);
        // The test's own listener on the channel turns calls, stops and closes into queue entries
        // for the tests to await.
        channel.addSignalingListener(new SignalingListenerImpl() {
            @Override
            public void onCall(ConnectionConfig config) {
                calls.add(config);
            }

            @Override
            public void onStop(ConnectionConfig config) {
                stops.add(config);
            }

            @Override
            public void onClosed(String error) {
                // Kept so a test can join the thread that delivered the close before checking what
                // other listeners did with it.
                closer = Thread.currentThread();
                closes.add(error);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The chat is disposed before its channel is closed; the final logout leaves the next
        // setUp starting from a disconnected service.
        videoChat.disposeConnection();
        channel.close();
        peer.disconnect();
        logOut();
    }

    private static void logOut() throws Exception {
        QBChatService.getInstance().getXmppWrapper().disconnect();
        // The disconnect is not taken to be finished on return, so this polls until the wrapper
        // reports no connection.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !QBChatService.getInstance().getXmppWrapper().isConnected();
            }
        });
    }

    @Test
    public void callIsAcceptedAndCandidatesFlowBothWays() throws Exception {
        DefaultPacketExtension call = establishCall();
        // Per the incoming-call test, callType "1" goes with a VIDEO stream.
        assertEquals("1", call.getValue("callType"));
        assertEquals("android", call.getValue("platform"));
        assertTrue(call.getValue("sdp").contains("m=video"));
        // The call carries the local description, whose audio line puts ISAC/16000 first.
        assertTrue(call.getValue("sdp").contains("m=audio 1 RTP/SAVPF 103 111 0"));
        assertEquals(VIDEO_CHAT_STATE.ACTIVE, videoChat.getState());
        // The app also sends at least one candidate of its own, tagged with the session of its
        // offer.
        DefaultPacketExtension candidate = awaitSignal("qbvideochat_candidate");
        assertEquals(session, candidate.getValue("sessionID"));
        assertTrue(candidate.getValue("candidate").startsWith("candidate:"));
        // The test's candidate reached the app's peer connection.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return peerConnection().iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
            }
        });
    }

    @Test
    public void incomingCallReachesOnCallThenRejectOrAccept() throws Exception {
        // Two offers in sessions s1 and s2: the first is rejected, the second accepted, and each
        // reply must echo its own session id.
        send("qbvideochat_call", "sessionID", "s1", "sdp", SDP, "callType", "1");
        CallConfig first = (CallConfig) awaitQueue(calls);
        assertEquals(PEER, first.getFromUser().getId().intValue());
        assertEquals(WebRTC.MEDIA_STREAM.VIDEO, first.getCallStreamType());
        // reject takes the caller and the session from the CallConfig delivered to onCall.
        videoChat.reject(first.getFromUser(), first.getConnectionSession());
        DefaultPacketExtension reject = awaitSignal("qbvideochat_rejectCall");
        assertEquals("s1", reject.getValue("sessionID"));
        assertEquals("kStopVideoChatCallStatus_Manually", reject.getValue("reason"));

        send("qbvideochat_call", "sessionID", "s2", "sdp", SDP, "callType", "1");
        videoChat.accept((CallConfig) awaitQueue(calls));
        DefaultPacketExtension accept = awaitSignal("qbvideochat_acceptCall");
        assertEquals("s2", accept.getValue("sessionID"));
        assertTrue(accept.getValue("sdp").contains("m=video"));
        assertTrue(accept.getValue("sdp").contains("m=audio 1 RTP/SAVPF 103 111 0"));
        // Once the call is accepted, the app's candidates for s2 follow its answer.
        assertEquals("s2", awaitSignal("qbvideochat_candidate").getValue("sessionID"));
        assertEquals(VIDEO_CHAT_STATE.ACTIVE, videoChat.getState());
    }

    @Test
    public void remoteStopReachesOnStopStopCallSendsStopAndChatCloseReachesOnClosed() throws Exception {
        establishCall();
        // A remote stop with reason Cancel must reach onStop as a StopConfig carrying that enum
        // value and the call's session.
        send("qbvideochat_stopCall", "sessionID", session, "reason", "kStopVideoChatCallStatus_Cancel");
        StopConfig remoteStop = (StopConfig) awaitQueue(stops);
        assertEquals(QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Cancel, remoteStop.getStopReason());
        assertEquals(session, remoteStop.getConnectionSession());

        // The local stop sends reason Manually in the same session, moves the chat to CLOSED and
        // sets the view to NOT_ACTIVE.
        videoChat.stopCall();
        DefaultPacketExtension stop = awaitSignal("qbvideochat_stopCall");
        assertEquals(session, stop.getValue("sessionID"));
        assertEquals("kStopVideoChatCallStatus_Manually", stop.getValue("reason"));
        assertEquals(VIDEO_CHAT_STATE.CLOSED, videoChat.getState());
        assertEquals(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE, view.mode);

        // A channel refused for its null signaling stays a connection listener; the close must
        // still reach the others and leave a chat made before it as it was.
        try {
            new VideoSenderChannel(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A second chat on the same channel that never calls; after the close it must still be
        // INACTIVE.
        QBVideoChat idle = new QBVideoChat(activity, channel, view);
        logOut();
        // poll returns null if no close arrives within 10 s, which fails this assert.
        assertEquals("", closes.poll(10, TimeUnit.SECONDS));
        // The close's listener thread ends once every listener has heard it.
        closer.join(10000);
        assertEquals(VIDEO_CHAT_STATE.INACTIVE, idle.getState());
    }

    @Test
    public void anotherOfferAViewChangeAndAnAudioOnlyStreamGoneLeaveTheCallAsItIs() throws Exception {
        establishCall();
        // An offer in another session during the active call still reaches onCall, yet the later
        // stop must carry the original session.
        send("qbvideochat_call", "sessionID", "other", "sdp", SDP, "callType", "1");
        awaitQueue(calls);
        // Detaching and reattaching the view in the middle of the call.
        videoChat.setVideoView(null);
        videoChat.setVideoView(view);
        MediaStream audioOnly = new MediaStream("remote");
        audioOnly.addTrack(new AudioTrack("remote_a0"));
        ((PeerConnection.Observer) field("pcObserver")).onRemoveStream(audioOnly);
        videoChat.stopCall();
        assertEquals(session, awaitSignal("qbvideochat_stopCall").getValue("sessionID"));
    }

    @Test
    public void orientationChangesAreSentAndTurnTheRemoteVideo() throws Exception {
        establishCall();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The chat answers a configuration change by sending callParametersChanged with the new
        // orientation in the call's session.
        videoChat.onConfigurationChanged(landscape);
        DefaultPacketExtension sent = awaitSignal("qbvideochat_callParametersChanged");
        assertEquals("landscape_right", sent.getValue("device_orientation"));
        assertEquals(session, sent.getValue("sessionID"));

        // The opponent said it runs on ios, so its landscape_left is 90 degrees.
        send("qbvideochat_callParametersChanged", "sessionID", session, "device_orientation", "landscape_left", "platform", "ios");
        // Polled rather than checked once, because the remote orientation is applied only when the
        // main looper runs the incoming signal.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return view.remoteOrientation == 90;
            }
        });
    }

    @Test
    public void muteAndCameraChangeWhatTheyName() throws Exception {
        // Only the offer is needed here; mute and camera do not depend on an answer.
        videoChat.call(new QBUser(PEER), new QBUser(ME), WebRTC.MEDIA_STREAM.VIDEO);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        videoChat.muteMicrophone(true);
        assertTrue(audio.isMicrophoneMute());
        videoChat.muteSound(true);
        // muteSound acts on STREAM_MUSIC, and isSoundMute reports that state.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(videoChat.isSoundMute());

        // The back camera at 90 degrees was found.
        MediaSource camera = (MediaSource) field("videoSource");
        videoChat.disableCamera();
        assertEquals(MediaSource.State.ENDED, camera.state());
        assertEquals(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE, view.mode);
        // A pause and resume of the screen leave a disabled camera off.
        videoChat.onActivityPause();
        videoChat.onActivityResume();
        assertEquals(MediaSource.State.ENDED, camera.state());
        videoChat.enableCamera();
        assertEquals(MediaSource.State.LIVE, camera.state());
        assertEquals(VideoStreamsView.VIDEO_MODE.ACTIVE, view.mode);
        // With the camera enabled, a pause ends the source and a resume makes it LIVE again,
        // unlike the disabled case above.
        videoChat.onActivityPause();
        assertEquals(MediaSource.State.ENDED, camera.state());
        videoChat.onActivityResume();
        assertEquals(MediaSource.State.LIVE, camera.state());
    }

    /** The app calls the test's user, who accepts with an answer and one candidate. */
    private DefaultPacketExtension establishCall() throws Exception {
        videoChat.call(new QBUser(PEER), new QBUser(ME), WebRTC.MEDIA_STREAM.VIDEO);
        DefaultPacketExtension call = awaitSignal("qbvideochat_call");
        session = call.getValue("sessionID");
        send("qbvideochat_acceptCall", "sessionID", session, "sdp", SDP,
                "platform", "ios", "device_orientation", "portrait");
        send("qbvideochat_candidate", "sessionID", session, "sdpMid", "audio", "sdpMLineIndex", "0",
                "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return videoChat.getState() == VIDEO_CHAT_STATE.ACTIVE;
            }
        });
        return call;
    }

    /**
     * keysAndValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. The extension name and namespace match what setUp's packet listener reads.
     */
    private void send(String type, String... keysAndValues) {
        Message message = new Message(TestServers.login(ME) + "@localhost", Message.Type.chat);
        DefaultPacketExtension params = new DefaultPacketExtension("extraParams", "jabber:client");
        params.setValue("videochat_signaling_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.setValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        message.addExtension(params);
        peer.sendPacket(message);
    }

    /** The first signal of this type the test's user got, taken off the list. */
    private DefaultPacketExtension awaitSignal(final String type) throws Exception {
        final DefaultPacketExtension[] found = new DefaultPacketExtension[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (DefaultPacketExtension signal : signals) {
                    if (signal != null && type.equals(signal.getValue("videochat_signaling_type"))) {
                        // Removing inside the loop is allowed because the iterator walks a
                        // snapshot of the list, and it keeps a later awaitSignal from finding the
                        // same signal twice.
                        signals.remove(signal);
                        found[0] = signal;
                        return true;
                    }
                }
                return false;
            }
        });
        // found is an array so that the anonymous Callable can set it; if no signal comes, until
        // fails the test before this line.
        return found[0];
    }

    private ConnectionConfig awaitQueue(final BlockingQueue<ConnectionConfig> queue) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !queue.isEmpty();
            }
        });
        // Only the test thread takes from the queues, so the entry the wait saw is still there for
        // poll.
        return queue.poll();
    }

    /** Runs the main looper (where the chat applies signaling) until the condition holds, 10 s at most. */
    private static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                // Idles once more after success, so work posted while the condition became true
                // also runs before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // The short sleep lets the listener threads deliver packets between looper rounds.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private PeerConnection peerConnection() throws Exception {
        return (PeerConnection) field("peerConnection");
    }

    /**
     * Reads a private field of QBVideoChat by name; a renamed field fails with
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = QBVideoChat.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(videoChat);
    }
}
