/*
 * Drives the video chat service end to end against a Peer that exchanges signalling with it and a
 * TURN server on this host, checking that media flows over UDP and over a TCP relay. Each test
 * logs the service in through the listener. A Peer then trades call, accept, public-address, start
 * and stop messages with the service, and the test hands the negotiated sockets to the SDK's own
 * senders and receivers on the peer side. mediaBothWays is the shared check: both sides keep
 * sending audio and video until each listener has recorded all of it, once before and once after a
 * garbage collection. login must run first, because the helpers send through the service field it
 * sets.
 */
package com.quickblox.module.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatService;
import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.receivers.UdpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.core.senders.UdpPacketsSender;
import com.quickblox.module.videochat.core.stun.connectingClients.TcpConnectingClient;
import com.quickblox.module.videochat.core.stun.requests.TcpAllocationCreatePermissionRequest;
import com.quickblox.module.videochat.core.stun.requests.TcpConnectionAttemptConnectToTurnBindRequests;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.PublicAddressMsg;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.module.videochat.model.utils.GZIPCompressor;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoChatMediaTest {

    /**
     * User id the service logs in as; every message a Peer sends in these tests is addressed to
     * it.
     */
    private static final int ME = 5;
    /**
     * Audio payload of 40 bytes where byte i is i*3 cut to 8 bits, e.g. i=100 gives 300-256=44;
     * arrived matches it byte for byte.
     */
    private static final byte[] AUDIO = pattern(40, 3);
    /**
     * A 3000-byte video frame with step 5, so its bytes repeat every 256 positions.
     */
    private static final byte[] VIDEO = pattern(3000, 5);
    /** More than one datagram even after GZIP, which cannot shrink random bytes. */
    private static final byte[] LARGE = new byte[120000];

    static {
        // A fixed seed gives LARGE the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(LARGE);
    }

    /**
     * Set by login and read by every helper that sends through the service.
     */
    private QBVideoChatService service;
    /**
     * Records what the service reports; mediaBothWays also treats its opponentAudio and
     * opponentVideo as the service side of the media check.
     */
    private final RecordingListener listener = new RecordingListener();

    /**
     * The controller is returned so each test can stop the service in its finally block.
     */
    private ServiceController<QBVideoChatService> login() throws InterruptedException {
        ServiceController<QBVideoChatService> controller = listener.startLoggedIn(ME);
        service = controller.get();
        return controller;
    }

    /** The peer calls; the service accepts. */
    private String acceptCallFrom(Peer peer) throws InterruptedException {
        // The session id is what generateSessionId returns with the peer's hashCode appended; the
        // waits below match on it.
        String session = VideoChatUtils.generateSessionId() + peer.hashCode();
        peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, session), ME);
        // Blocks until the listener reports this session as ON_CALLING, then accepts with the
        // value that wait returns.
        service.acceptCall(listener.await(CallState.ON_CALLING, session));
        // Returns only after the peer has seen the acceptance, so callers can treat the call as
        // accepted on both sides.
        peer.await(Type.qbvideochat_acceptCall, session);
        return session;
    }

    /**
     * Runs the service first as caller, with UDP media both ways, then as callee, where the call
     * ends before the UDP data check fires.
     */
    @Test
    public void udpMediaAfterStunBindingWithCallStartAndEnd() throws Exception {
        ServiceController<QBVideoChatService> controller = login();
        // The loopback UDP socket on an ephemeral port is the peer's media endpoint; its port is
        // what the peer advertises below.
        try (Peer peer = new Peer(7); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The service calls and, once accepted, starts the chat: STUN binding at coturn, then
            // its public address and start_chat reach the peer.
            service.callUser(new QBUser(7), CallType.VIDEO_AUDIO, null);
            // The rest of the call uses the session id read from the call message the peer
            // receives.
            String session = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            HashMap<String, String> params = new HashMap<>();
            params.put("callType", "1");
            peer.send(XMPPMessagesGenerator.getAcceptCallMsg(params, session), ME);
            // startVideoChat takes the value the listener returns with ON_ACCEPT_BY_USER for this
            // session.
            service.startVideoChat(listener.await(CallState.ON_ACCEPT_BY_USER, session));
            assertEquals("start_chat", peer.await(Type.chat, session).getBody());
            PublicAddressMsg address = VideoChatUtils.parseToPublicAddressMsg(
                    peer.await(Type.qbvideochat_sendPublicAddress, session).getBody());
            assertEquals("127.0.0.1", address.getIp());
            // Both addresses in the reply name the test's UDP socket, so whichever one the service
            // uses reaches the peer's receiver.
            peer.send(XMPPMessagesGenerator.getPublicAddressMsg("127.0.0.1:" + udp.getLocalPort() + ",127.0.0.1:"
                    + udp.getLocalPort() + ",0001cb03714e44b4", session, VideoChatTransferProtocol.UDP), ME);

            // Media both ways with the peer's own UDP sender and receiver, a frame larger than one
            // datagram among them.
            UdpPacketsSender sender = new UdpPacketsSender(udp);
            // The peer sends to the ip and port the service advertised in its public-address
            // message.
            sender.setOpponentIpPort(address.getIp(), address.getPort());
            // Created with no listener; mediaBothWays attaches one before starting it.
            UdpPacketsReceiver receiver = new UdpPacketsReceiver(null);
            receiver.setDataSocket(udp);
            // The wait ends only when VIDEO and LARGE have both arrived intact in each direction.
            mediaBothWays(sender, receiver, VIDEO, LARGE);
            // The peer's threads are stopped before finishVideoChat, so none of them outlives this
            // half of the test.
            sender.stopSendingData();
            receiver.stopReceiver();

            // Ending the call as caller must send the peer a stopCall for the same session.
            service.finishVideoChat(session);
            peer.await(Type.qbvideochat_stopCall, session);

            // As callee: the peer's start_chat gives ON_CALL_START, its stop ON_CALL_END.
            session = acceptCallFrom(peer);
            // Config naming this session and ME, used only to build the start_chat message the
            // peer sends.
            VideoChatConfig peerSide = new VideoChatConfig(session, ME, true, "1", null);
            peer.send(XMPPMessagesGenerator.getStartCallMessage(peerSide), ME);
            listener.await(CallState.ON_CALL_START, session);
            // The UDP link is up, but the call ends before its 2 s check for data: that check,
            // coming later, is dropped.
            peer.await(Type.qbvideochat_sendPublicAddress, session);
            // The test binds no socket to this address, so nothing the service sends there is
            // read.
            peer.send(XMPPMessagesGenerator.getPublicAddressMsg("127.0.0.1:9,127.0.0.1:9,0001cb03714e44b4",
                    session, VideoChatTransferProtocol.UDP), ME);
            // Reaches into the service's per-session chat object, because the receiver thread is
            // not exposed.
            Object chat = ((HashMap<?, ?>) ReflectionHelpers.getField(service, "videoChatsHashMap")).get(session);
            // The receiver is set on another thread after the public address arrives, so the field
            // is polled until it is set.
            RecordingListener.await("the UDP receiver", () -> ReflectionHelpers.getField(chat, "packetsReceiver") != null);
            // Captured before the call ends, so the thread can still be checked after the chat is
            // torn down.
            Thread check = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "packetsReceiver"), "udpAudioVideoReceiverThread");
            peer.send(XMPPMessagesGenerator.getFinishVideoChatMsg(session), ME);
            // The wait passes null as the session, as this test matches ON_CALL_END without one.
            listener.await(CallState.ON_CALL_END, null);
            peer.await(Type.qbvideochat_stopCall, session);
            // The receiver thread has to end with the call rather than linger until its check.
            RecordingListener.await("the UDP receiver's end", () -> check.getState() == Thread.State.TERMINATED);
            // Advancing the main looper 3 s makes the late 2 s check run now, with the call
            // already gone, inside this test.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        } finally {
            // Runs even on failure, so the service is stopped before the next test starts.
            RecordingListener.stop(controller);
        }
    }

    /**
     * The service as callee and then as caller sends media through a TCP relay on the TURN server
     * after UDP brings nothing.
     */
    @Test
    public void tcpRelayThroughCoturnWhenUdpGetsNothing() throws Exception {
        ServiceController<QBVideoChatService> controller = login();
        // The silent socket never sends, so the service's UDP check finds no data.
        try (Peer peer = new Peer(8); DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            String session = acceptCallFrom(peer);
            peer.await(Type.qbvideochat_sendPublicAddress, session);
            peer.send(XMPPMessagesGenerator.getPublicAddressMsg("127.0.0.1:" + silent.getLocalPort() + ",127.0.0.1:"
                    + silent.getLocalPort() + ",0001cb03714e44b4", session, VideoChatTransferProtocol.UDP), ME);

            // Nothing arrives over UDP: after its 2 s on the host's clock the callee gives up on
            // peer-to-peer and binds over TCP.
            Message[] tcpAddress = new Message[1];
            // Each poll advances the main looper by one second, so the 2 s check runs within a few
            // polls.
            RecordingListener.await("p2pIsNotPossible and a TCP address", () -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // Scans every message the peer received for a public address marked TCP; the array
                // cell lets the lambda hand it out.
                tcpAddress[0] = peer.received.stream().filter(m -> m.getType() == Type.qbvideochat_sendPublicAddress
                        && VideoChatUtils.getTransferProtocol(m) == VideoChatTransferProtocol.TCP).findFirst().orElse(null);
                return peer.count(Type.qbvideochat_p2pIsNotPossible, session) > 0 && tcpAddress[0] != null;
            });
            // The XOR address from that TCP message is what the relay permission is granted for.
            byte[] xorAddress = VideoChatUtils.fromHexToByteArray(
                    VideoChatUtils.parseToPublicAddressMsg(tcpAddress[0].getBody()).getXorAddress());

            // The peer, as caller, allocates a TCP relay, permits the callee and sends the relay
            // address; the callee connects to it, and the peer binds the connection it is offered.
            Socket[] control = new Socket[1];
            // run is called on this thread, so allocation, permission and the relay-address
            // message finish before the assertion.
            new TcpAllocationCreatePermissionRequest(xorAddress, (socket, relayIpPort) -> {
                control[0] = socket;
                peer.send(XMPPMessagesGenerator.getTurnRelayAddress(relayIpPort, session), ME);
            }).run();
            // A null here means the callback never ran.
            assertNotNull(control[0]);
            // Bounds the reads on the control connection at 10 s, so a stuck relay fails the test
            // instead of hanging it.
            control[0].setSoTimeout(10000);
            // Holds the data socket, output stream and input stream from the bind callback, in
            // that order.
            Object[] end = new Object[3];
            new TcpConnectionAttemptConnectToTurnBindRequests(control[0], (data, out, in) -> {
                end[0] = data;
                end[1] = out;
                end[2] = in;
            }).run();
            assertNotNull(end[0]);
            TcpPacketsSender sender = new TcpPacketsSender((DataOutputStream) end[1]);
            TcpPacketsReceiver receiver = new TcpPacketsReceiver(null);
            receiver.setDataSocket((Socket) end[0], (DataInputStream) end[2]);
            // Only VIDEO goes over the relay; LARGE is checked on the UDP path.
            mediaBothWays(sender, receiver, VIDEO);
            sender.stopSendingData();
            // The peer's receive loop ends once its socket is closed.
            ((Socket) end[0]).close();
            // The loop thread is private, so reflection reads it to confirm it ended.
            Field loop = TcpPacketsReceiver.class.getDeclaredField("tcpAudioVideoReceiverThread");
            loop.setAccessible(true);
            ((Thread) loop.get(receiver)).join(5000);
            assertFalse(((Thread) loop.get(receiver)).isAlive());
            // The peer's side is closed first; then ending the call must still send stopCall.
            service.finishVideoChat(session);
            peer.await(Type.qbvideochat_stopCall, session);
            // The control connection is closed only after the call has finished.
            control[0].close();

            // As caller: the callee's TCP address makes the service allocate a relay, permit the
            // callee and send the relay address; the peer connects there as the SDK's callee does,
            // and the service binds the connection coturn offers it.
            service.callUser(new QBUser(8), CallType.VIDEO_AUDIO, null);
            String call = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            HashMap<String, String> params = new HashMap<>();
            params.put("callType", "1");
            peer.send(XMPPMessagesGenerator.getAcceptCallMsg(params, call), ME);
            service.startVideoChat(listener.await(CallState.ON_ACCEPT_BY_USER, call));
            // XOR-MAPPED-ADDRESS of 127.0.0.1 (port 0): family 1, then port and address XORed
            // with the magic cookie.
            peer.send(XMPPMessagesGenerator.getPublicAddressMsg("127.0.0.1:0,127.0.0.1:0,000121125E12A443",
                    call, VideoChatTransferProtocol.TCP), ME);
            // The relay address arrives as ip:port text, which getRelayIp and getRelayPort split.
            String relay = peer.await(Type.qbvideochat_sendTURNRelayAddress, call).getBody();
            Object[] ends = new Object[2];
            // The callback unsuspends the peer's sender, as mediaBothWays does on the other paths,
            // then publishes the sender and receiver for the polling below.
            new TcpConnectingClient(null, (connected, peerSender, peerReceiver) -> {
                peerSender.sendSuspendData(false);
                ends[0] = peerSender;
                ends[1] = peerReceiver;
            }, null).connectToRelay(VideoChatUtils.getRelayIp(relay), VideoChatUtils.getRelayPort(relay));
            // The relay connection completes on another thread, so the test polls until the
            // receiver is published.
            RecordingListener.await("the peer's relay connection", () -> ends[1] != null);
            mediaBothWays((PacketsSender) ends[0], (PacketsReceiver) ends[1], VIDEO);
            ((PacketsSender) ends[0]).stopSendingData();
            ((PacketsReceiver) ends[1]).stopReceiver();
            // Finishing as caller over the relay must still send stopCall to the peer.
            service.finishVideoChat(call);
            peer.await(Type.qbvideochat_stopCall, call);
        } finally {
            // Runs even on failure, so the service is stopped before the next test starts.
            RecordingListener.stop(controller);
        }
    }

    /**
     * The peer's sender and receiver carry audio and these video frames both ways with the service,
     * then again after a garbage collection: the call's connections outlive it.
     */
    private void mediaBothWays(PacketsSender sender, PacketsReceiver receiver, byte[]... frames) throws InterruptedException {
        // Unsuspends the peer's sender, so it sends media instead of suspend packets.
        sender.sendSuspendData(false);
        RecordingListener peerSide = new RecordingListener();
        // The peer side gets its own listener, so its records stay apart from the service's.
        receiver.setQBVideoChatListener(peerSide);
        receiver.startReceiver();
        // Two rounds; the second runs after a GC and a one-second pause.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                System.gc();
                Thread.sleep(1000);
            }
            // Both records are cleared, so each round has to receive fresh copies.
            for (RecordingListener side : new RecordingListener[] {peerSide, listener}) {
                side.opponentAudio.clear();
                side.opponentVideo.clear();
            }
            // Each poll sends everything again, so packets lost or sent before a side is ready do
            // not stall the wait.
            RecordingListener.await("media both ways, round " + round, () -> {
                service.sendAudioData(AUDIO);
                sender.sendAudioData(AUDIO);
                for (byte[] frame : frames) {
                    service.sendVideoData(frame);
                    // The service is given raw frames but the peer's sender takes compressed ones;
                    // both listeners must still report the raw frame, so each receiving side
                    // decompresses.
                    sender.sendVideoData(GZIPCompressor.compress(frame));
                }
                return arrived(peerSide, frames) && arrived(listener, frames);
            });
        }
    }

    /**
     * True only if the side recorded AUDIO and every frame at least once; extra or repeated
     * packets do not matter.
     */
    private static boolean arrived(RecordingListener side, byte[][] frames) {
        boolean all = side.opponentAudio.stream().anyMatch(data -> Arrays.equals(AUDIO, data));
        for (byte[] frame : frames) {
            all &= side.opponentVideo.stream().anyMatch(data -> Arrays.equals(frame, data));
        }
        return all;
    }

    /**
     * Byte i is i*step cut to 8 bits; e.g. step 3 gives 0, 3, 6, … 255, then 2 at i=86.
     */
    private static byte[] pattern(int length, int step) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * step);
        }
        return data;
    }
}
