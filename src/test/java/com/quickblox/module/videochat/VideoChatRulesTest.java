package com.quickblox.module.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.model.utils.GZIPCompressor;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoChatRulesTest {

    @Test
    public void coturnErrorRepliesGiveNoAddress() throws Exception {
        // CreatePermission without an allocation: coturn answers 400 Bad Request over TCP.
        try (Socket control = new Socket("127.0.0.1", 3478)) {
            control.setSoTimeout(3000);
            control.getOutputStream().write(TurnMessagesGenerator.getGetPermissionRequestMessage(new byte[8]));
            byte[] reply = new byte[500];
            reply = Arrays.copyOf(reply, control.getInputStream().read(reply));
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
            assertNull(TurnMessagesProcessor.processBindingResponse(data));
            assertNull(TurnMessagesProcessor.processConnectionAttempt(data));
        }
    }

    @Test
    public void tcpPacketsAreCutAtTheirSeparators() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket out = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket in = server.accept()) {
            TcpPacketsSender sender = new TcpPacketsSender(new DataOutputStream(out.getOutputStream()));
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
            for (int i = 0; i < 5; i++) {
                sender.sendAudioData(audio);
            }
            sender.sendVideoData(GZIPCompressor.compress(video));
            RecordingListener.await("five audio packets and a video frame",
                    () -> listener.opponentAudio.size() == 5 && listener.opponentVideo.size() == 1);
            assertEquals(Arrays.toString(audio), Arrays.toString(listener.opponentAudio.get(4)));
            assertEquals("a video frame", new String(listener.opponentVideo.get(0)));
            sender.stopSendingData();
            receiver.stopReceiver();
        }
    }
}
