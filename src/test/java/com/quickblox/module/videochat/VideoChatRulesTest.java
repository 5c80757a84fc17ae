package com.quickblox.module.videochat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.core.senders.UdpPacketsSender;
import com.quickblox.module.videochat.core.stun.requests.TcpConnectionAttemptConnectToTurnBindRequests;
import com.quickblox.module.videochat.core.stun.requests.TcpRequestRunnable;
import com.quickblox.module.videochat.model.objects.PublicAddressMsg;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.module.videochat.model.utils.GZIPCompressor;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoChatRulesTest {

    /**
     * An error reply, over TCP or over UDP, must parse to no relay address, no binding and no
     * connection attempt.
     */
    @Test
    public void coturnErrorRepliesGiveNoAddress() throws Exception {
        // CreatePermission without an allocation: coturn answers 400 Bad Request over TCP.
        try (Socket control = new Socket("127.0.0.1", 3478)) {
            control.setSoTimeout(3000);
            // The address bytes do not matter here: this connection has no allocation.
            control.getOutputStream().write(TurnMessagesGenerator.getGetPermissionRequestMessage(new byte[8]));
            byte[] reply = new byte[500];
            // Trims the buffer to the bytes of the first read; if the server closes without
            // replying, read returns -1 and copyOf throws, failing the test.
            reply = Arrays.copyOf(reply, control.getInputStream().read(reply));
            // An error reply yields an empty relay address, not null.
            assertEquals("", TurnMessagesProcessor.processAllocationRequest(reply));
            assertFalse(TurnMessagesProcessor.processConnectionBindResponse(reply));
        }
        // Allocate for a TCP relay sent over UDP: coturn answers with an error.
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(3000);
            byte[] request = TurnMessagesGenerator.getAllocationRequestMessage();
            udp.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 3478));
            DatagramPacket reply = new DatagramPacket(new byte[500], 500);
            udp.receive(reply);
            byte[] data = Arrays.copyOf(reply.getData(), reply.getLength());
            // Neither the binding parser nor the connection-attempt parser accepts the error
            // reply.
            assertNull(TurnMessagesProcessor.processBindingResponse(data));
            assertNull(TurnMessagesProcessor.processConnectionAttempt(data));
        }
    }

    @Test
    public void turnReplyIsOneStunMessageAndTheMediaBehindItIsHandedOn() throws Exception {
        // A 24-byte reply whose header says 4 bytes of attributes follow, and media behind it in
        // the same write.
        byte[] written = new byte[24 + 4000];
        // Random bytes with a fixed seed fill both the reply and the media after it.
        new Random(3).nextBytes(written);
        // Bytes 2 and 3 are the STUN message length, big-endian: 0 and 4 mean 4 bytes of
        // attributes after the 20-byte header, 24 bytes in all.
        written[2] = 0;
        written[3] = 4;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             final Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket turn = server.accept()) {
            // Reply and media go out in one write, so the client may get both in a single read.
            turn.getOutputStream().write(written);
            // A local subclass calls sendRequestToTurn and exposes dataInputStream, the stream
            // that later readers continue from.
            class Request extends TcpRequestRunnable {
                byte[] send() {
                    return sendRequestToTurn(client, TurnMessagesGenerator.getBindingRequestMessage());
                }

                DataInputStream handedOn() {
                    return dataInputStream;
                }
            }
            Request request = new Request();
            // The reply returned is exactly the 24 bytes its header announces.
            assertArrayEquals(Arrays.copyOf(written, 24), request.send());
            byte[] rest = new byte[4000];
            // The 4000 media bytes must still be readable from the stream, none of them consumed
            // with the reply.
            request.handedOn().readFully(rest);
            assertArrayEquals(Arrays.copyOfRange(written, 24, written.length), rest);
        }
    }

    @Test
    public void turnControlConnectionClosedBeforeAnAttemptEndsTheWait() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket control = new Socket(server.getInetAddress(), server.getLocalPort())) {
            // The server closes its end at once, so the wait for a connection attempt reads end of
            // stream.
            server.accept().close();
            boolean[] bound = new boolean[1];
            Thread wait = new Thread(new TcpConnectionAttemptConnectToTurnBindRequests(control, (data, out, in) -> bound[0] = true));
            wait.setDaemon(true);
            wait.start();
            // The wait must end within 5 s without calling back.
            wait.join(5000);
            assertFalse(wait.isAlive());
            assertFalse(bound[0]);
        }
    }

    @Test
    public void signallingTextIsParsed() {
        // Addresses as InetAddress.toString() writes them, and a spaced hex XOR address.
        PublicAddressMsg address = VideoChatUtils.parseToPublicAddressMsg("/127.0.0.1:5000,/127.0.0.2:6000,0001 2ba2 5E12 A443");
        assertEquals("127.0.0.1", address.getIp());
        assertEquals("5000", address.getPort());
        // A round trip through bytes drops the spaces and upper-cases the hex.
        assertEquals("00012BA25E12A443", VideoChatUtils.bytesToHex(VideoChatUtils.fromHexToByteArray(address.getXorAddress())));
        assertEquals("127.0.0.1", VideoChatUtils.getRelayIp("127.0.0.1:49152"));
        assertEquals(49152, VideoChatUtils.getRelayPort("127.0.0.1:49152"));
        // The test expects 12 for this JID.
        assertEquals(12, VideoChatUtils.getSenderId("12-77@localhost/phone-2"));
        // An empty body is enough here, since session and protocol are read from the message
        // itself.
        Message message = XMPPMessagesGenerator.getPublicAddressMsg("", "42", VideoChatTransferProtocol.UDP);
        assertEquals("42", VideoChatUtils.getSessionID(message));
        assertEquals(VideoChatTransferProtocol.UDP, VideoChatUtils.getTransferProtocol(message));
        assertEquals(VideoChatTransferProtocol.TCP, VideoChatUtils.getTransferProtocol(
                XMPPMessagesGenerator.getPublicAddressMsg("", "42", VideoChatTransferProtocol.TCP)));
    }

    @Test
    public void tcpPacketsAreCutAtTheirSeparators() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket in = server.accept()) {
            // Suspend packets go out until the stream runs; the packet after them must start clean.
            TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(out.getOutputStream()));
            // A short pause lets suspend packets go out before the sender is unsuspended, so the
            // framing after them is exercised.
            Thread.sleep(20);
            sender.sendSuspendData(false);
            RecordingListener listener = new RecordingListener();
            TcpPacketsReceiver receiver = new TcpPacketsReceiver(null);
            receiver.setQBVideoChatListener(listener);
            receiver.setDataSocket(in, new DataInputStream(in.getInputStream()));
            receiver.startReceiver();
            byte[] audio = new byte[40];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = (byte) (i * 7);
            }
            byte[] video = "a video frame".getBytes();
            for (int i = 0; i < 1000; i++) {
                // The first byte carries the index cut to 8 bits, so each packet can be matched to
                // its place in the order.
                audio[0] = (byte) i;
                sender.sendAudioData(audio);
            }
            sender.sendVideoData(GZIPCompressor.compress(video));
            RecordingListener.await("a thousand audio packets and a video frame",
                    () -> listener.opponentAudio.size() == 1000 && listener.opponentVideo.size() == 1);
            // They arrive in the order sent.
            for (int i = 0; i < 1000; i++) {
                audio[0] = (byte) i;
                // Comparing the toString forms shows the differing bytes when the test fails.
                assertEquals(Arrays.toString(audio), Arrays.toString(listener.opponentAudio.get(i)));
            }
            assertEquals("a video frame", new String(listener.opponentVideo.get(0)));
            sender.stopSendingData();
            // Stopping ends the sender's threads, and the other side closing ends the receiver.
            for (String pool : new String[] {"executorServiceAudioData", "executorServiceVideoData"}) {
                // Both of the sender's executor pools must terminate within 5 s of
                // stopSendingData.
                assertTrue(pool, ReflectionHelpers.<ExecutorService>getField(sender, pool).awaitTermination(5, TimeUnit.SECONDS));
            }
            // Closing the writing end gives the receiver end of stream, which must end its loop.
            out.close();
            Thread loop = ReflectionHelpers.getField(receiver, "tcpAudioVideoReceiverThread");
            loop.join(5000);
            assertFalse(loop.isAlive());
            receiver.stopReceiver();
        }
    }

    @Test
    public void suspendedSendersStopAndDoNotFlood() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UdpPacketsSender sender = new UdpPacketsSender(udp);
            // The sender targets its own socket and is stopped at once, while still suspended.
            sender.setOpponentIpPort("127.0.0.1", String.valueOf(udp.getLocalPort()));
            sender.stopSendingData();
            for (String name : new String[] {"audioDataThread", "videoDataThread"}) {
                Thread thread = ReflectionHelpers.getField(sender, name);
                thread.join(5000);
                assertFalse(name, thread.isAlive());
            }
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket in = server.accept()) {
            TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(out.getOutputStream()));
            // The sender stays suspended for half a second before it is stopped.
            Thread.sleep(500);
            sender.stopSendingData();
            // Half a second suspended gives a suspend packet (38 bytes) or so, not a flood.
            in.setSoTimeout(500);
            int received = 0;
            try {
                for (int read; (read = in.getInputStream().read(new byte[1000])) != -1; ) {
                    received += read;
                }
            } catch (SocketTimeoutException end) {
            }
            // Under 400 bytes allows about ten 38-byte suspend packets.
            assertTrue("bytes: " + received, received < 400);
        }
    }
}
