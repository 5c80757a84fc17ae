/*
 * Sends call data as UDP datagrams to one opponent address over a shared DatagramSocket. Nothing
 * goes out until setOpponentIpPort resolves the address and starts one thread each for video and
 * audio; each thread drains its own queue of ready-made datagrams. sendAudioData and sendVideoData
 * only append a trailing type marker and queue the result, splitting large video frames into
 * numbered chunks first. Before the runnables exist, those calls hit a null runnable and the data
 * is dropped.
 */
package com.quickblox.module.videochat.core.senders;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpPacketsSender implements PacketsSender {

    /**
     * Chunk number meaning not split; numbered chunks start at 1.
     */
    private static final byte NO_PACKET = 0;

    private DatagramSocket datagramSocket;


    // video data is split into chunks so that each one, with its trailing info, fits into a single UDP datagram
    private static final int udpPacketLength = 49900;

    private Thread videoDataThread;
    private Thread audioDataThread;

    private UdpVideoAudioSenderRunnable videoSenderRunnable;
    private UdpVideoAudioSenderRunnable audioSenderRunnable;

    public UdpPacketsSender(DatagramSocket datagramSocket) {
        Debugger.logConnection("UdpPacketsSender starts");
        this.datagramSocket = datagramSocket;
    }

    /**
     * Builds both runnables with the same address and port, then starts their threads. If the host
     * cannot be resolved it only logs, which leaves the runnables null so later sends are dropped.
     */
    public void setOpponentIpPort(String opponentIp, String opponentPort){
        try {
            InetAddress opponentAddress = InetAddress.getByName(opponentIp);
            int opponentPortNumber = Integer.parseInt(opponentPort);
            videoSenderRunnable = new UdpVideoAudioSenderRunnable(opponentAddress, opponentPortNumber);
            audioSenderRunnable = new UdpVideoAudioSenderRunnable(opponentAddress, opponentPortNumber);
            startVideoAudioSend();
        } catch (UnknownHostException e) {
            Debugger.logConnection(e.getMessage());
        }
    }


    private void startVideoAudioSend() {
        videoDataThread = new Thread(videoSenderRunnable);
        videoDataThread.start();

        audioDataThread = new Thread(audioSenderRunnable);
        audioDataThread.start();
    }

    @Override
    public void sendAudioData(byte[] audioData) {
        Debugger.logSenders("sendAudioDataUdp");
        try{
            // The NullPointerException catch covers calls made before setOpponentIpPort has
            // created the audio runnable; such audio is discarded. Audio is never split.
            audioSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(audioData, DataType.AUDIO, NO_PACKET));
        } catch (NullPointerException ignore) {}
    }


    @Override
    public void sendVideoData(byte[] videoData) {
        Debugger.logSenders("sendVideoDataUdp");
        try{
        // Frames of up to udpPacketLength bytes go whole with NO_PACKET; only strictly longer ones
        // are chunked.
        if (videoData.length > udpPacketLength) {
            int position = 0;
            byte packetNumber = 1;

            // Full chunks are cut while more than one chunk's worth remains, so the remainder,
            // between 1 and udpPacketLength bytes, becomes the last chunk. Example: 120000 bytes
            // gives chunks 1 and 2 of 49900 and chunk 3 of 20200; exactly 99800 bytes gives chunk
            // 1 and a last chunk 2, each of 49900.
            while ((position + udpPacketLength) < videoData.length) {
                byte[] partVideoData = new byte[udpPacketLength];

                System.arraycopy(videoData, position, partVideoData, 0, udpPacketLength);

                videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(partVideoData, DataType.VIDEO, packetNumber));

                position += udpPacketLength;
                // packetNumber is a byte, so past 127 chunks it wraps to negative values.
                packetNumber++;
            }
            byte[] partVideoData = new byte[videoData.length - position];

            System.arraycopy(videoData, position, partVideoData, 0, partVideoData.length);
            videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(partVideoData, DataType.VIDEO, packetNumber));
        } else {
            videoSenderRunnable.videoAudioDatas.add(applyAdditionalInfoForDataArray(videoData, DataType.VIDEO, NO_PACKET));
        }
        } catch (NullPointerException ignore) {}
    }

    @Override
    public void sendSuspendData(boolean isSuspendData) {
        // Sets the flag on both threads; while it is true, each thread stays in its wait loop and
        // sends nothing.
        audioSenderRunnable.isSuspendData = isSuspendData;
        videoSenderRunnable.isSuspendData = isSuspendData;
    }

    @Override
    public void stopSendingData() {
        // Only the runnables' flags are changed; neither thread is interrupted. Clearing suspend
        // after send lets a thread still in its suspend loop leave it and end.
        audioSenderRunnable.isSendData = false;
        videoSenderRunnable.isSendData = false;
        audioSenderRunnable.isSuspendData = false;
        videoSenderRunnable.isSuspendData = false;
    }

    /**
     * Appends a type marker after the payload with no separator: the plain audio or video marker,
     * for a chunk an 8-byte marker plus chunk number, or nothing for suspend. Each result is sent
     * as one datagram, so the datagram boundary marks where the packet ends.
     */
    private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType type, byte packetNumber){
        byte[] added_data = new byte[]{};
        switch (type) {
            case AUDIO:
                added_data = VideoChatUtils.fromHexToByteArray(VideoChatConstants.UDP_AUDIO_DATA_TYPE);
                break;
            case VIDEO:
                if (packetNumber == NO_PACKET) {
                    added_data = VideoChatUtils.fromHexToByteArray(VideoChatConstants.UDP_VIDEO_DATA_TYPE);
                } else {
                    // 7-byte video marker followed by the chunk number
                    added_data = new byte[8];
                    byte videoMarker[] = VideoChatUtils.fromHexToByteArray(VideoChatConstants.UDP_VIDEO_DATA_TYPE_);
                    System.arraycopy(videoMarker, 0, added_data, 0, videoMarker.length);
                    // The chunk number goes in the last byte; any bytes between the copied marker
                    // and it stay zero.
                    added_data[added_data.length - 1] = packetNumber;
                }
                break;
            case SUSPEND_DATA:
                break;
        }

        byte[] fullVideoAudioData = new byte[videoAudioData.length + added_data.length];
        System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);
        System.arraycopy(added_data, 0, fullVideoAudioData, videoAudioData.length, added_data.length);
        return fullVideoAudioData;
    }

    /**
     * One instance per media kind; it holds the destination and sends each queued array as a
     * single datagram on the shared socket.
     */
    private class UdpVideoAudioSenderRunnable extends SenderRunnable {

        private InetAddress opponentAddress;

        private int opponentPort;


        public UdpVideoAudioSenderRunnable(InetAddress opponentAddress, int opponentPort) {
            this.opponentAddress = opponentAddress;
            this.opponentPort = opponentPort;
        }

        @Override
        public void run() {

            // Spins without sending while suspend is on. The call's result is discarded, so this
            // loop only waits for the flag to clear.
            while (isSuspendData) {
                VideoChatUtils.fromHexToByteArray(VideoChatConstants.SUSPEND_STREAM);
            }


            // Sends the head of the queue, then removes it, so items go out in the order they were
            // added. The loop ends once isSendData is cleared, after the current packet.
            while (isSendData) {
                sendVideoAudioData(videoAudioDatas.get(0));
                videoAudioDatas.remove(0);
            }
        }

        @Override
        protected void sendVideoAudioData(byte[] videoAudiData) {
            DatagramPacket dp = new DatagramPacket(videoAudiData, videoAudiData.length, opponentAddress, opponentPort);

            try {
                // A failed send is only logged; that packet is lost and the loop carries on.
                datagramSocket.send(dp);
            } catch (IOException e) {
                Debugger.logSenders(e.getMessage());
            }
        }
    }
}
