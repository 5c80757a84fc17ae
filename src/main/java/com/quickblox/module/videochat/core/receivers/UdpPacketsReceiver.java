/*
 * Receives the opponent's audio and video as UDP datagrams on a background thread, and
 * setDataSocket must run before startReceiver or stopReceiver. Each datagram longer than
 * SUSPEND_STREAM_LENGTH is copied out of the reused receive buffer and classified by type. Audio
 * goes straight to parseIncomingData. Video chunks are collected in the inherited receivedData
 * until a chunk with a lower number shows that a new frame has begun; the collected frame is then
 * GZIP-decompressed and passed to the listener. Closing the socket ends the loop through a
 * SocketException.
 */
package com.quickblox.module.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.GZIPCompressor;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpPacketsReceiver extends PacketsReceiver {

    private Thread udpAudioVideoReceiverThread;
    private UDPAudioVideoReceiverRunnable udpAudioVideoReceiverRunnable;

    public UdpPacketsReceiver(OnConnectingClientListener connectingClientListener) {
        super(connectingClientListener);
        // Unlike TCP, audio and video use different tail lengths here.
        audioIdentifier = VideoChatConstants.UDP_AUDIO_DATA_TYPE;
        videoIdentifier = VideoChatConstants.UDP_VIDEO_DATA_TYPE;
        audioTypeLength = VideoChatConstants.UDP_AUDIO_TYPE_LENGTH;
        videoTypeLength = VideoChatConstants.UDP_VIDEO_TYPE_LENGTH;
    }

    public void setDataSocket(DatagramSocket dataSocket) {
        udpAudioVideoReceiverRunnable = new UDPAudioVideoReceiverRunnable(dataSocket);
        udpAudioVideoReceiverThread = new Thread(udpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logConnection("startReceivingDataByUdp");
        udpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        // Closing a DatagramSocket makes a blocked receive throw SocketException, which run
        // catches, so the thread ends even while it is waiting.
        udpAudioVideoReceiverRunnable.dataSocket.close();
        udpAudioVideoReceiverRunnable.isRunning = false;
    }

    private class UDPAudioVideoReceiverRunnable implements Runnable {
        private DatagramSocket dataSocket;
        private volatile boolean isRunning;
        /**
         * Holds the number of the last joined video chunk. It starts at 0, so a first chunk
         * numbered 0 triggers no delivery.
         */
        private byte lastPacketNumber;

        public UDPAudioVideoReceiverRunnable(DatagramSocket dataSocket) {
            this.dataSocket = dataSocket;
            isRunning = true;
        }

        @Override
        public void run() {
            byte[] videoAudioData = new byte[VideoChatConstants.MAX_UDP_DATAGRAM_LEN];
            DatagramPacket dp = new DatagramPacket(videoAudioData, videoAudioData.length);
            try {
                Handler errorPostHandler = new Handler(Looper.getMainLooper());
                // The timeout task runs once on the main thread after TIMEOUT_SWITCH_TO_TCP; any
                // datagram that arrives earlier sets sendError to false.
                errorPostHandler.postDelayed(sendErrorTask, VideoChatConstants.TIMEOUT_SWITCH_TO_TCP);
                while (isRunning) {
                    dataSocket.receive(dp);
                    byte[] incomingData = new byte[dp.getLength()];
                    // The next receive overwrites the packet's buffer, so the datagram's bytes are
                    // copied out first.
                    System.arraycopy(dp.getData(), 0, incomingData, 0, dp.getLength());
                    sendError = false;
                    if (incomingData.length > VideoChatConstants.SUSPEND_STREAM_LENGTH) {
                        Debugger.logReceivers("incomingData=" + incomingData.length);
                        checkUdpPacket(incomingData);
                    }
                }
            } catch (SocketException e) {
                Debugger.logReceivers(e.getMessage());
            } catch (IOException e) {
                Debugger.logReceivers(e.getMessage());
            }
        }

        private void checkUdpPacket(byte[] incomingData) {
            // Types other than AUDIO and VIDEO are dropped.
            PacketsSender.DataType dataType = detectPacketType(incomingData);

            switch (dataType) {
                case AUDIO:
                    parseIncomingData(incomingData);
                    break;
                case VIDEO:
                    parseVideoPacket(incomingData);
                    break;
                default:
                    break;
            }
        }

        private void parseVideoPacket(byte[] videoData) {
            //get type from the packet tail
            byte[] dataType = new byte[videoTypeLength + 1];
            System.arraycopy(videoData, videoData.length - videoTypeLength - 1, dataType, 0, dataType.length);

            String dataTypeHex = VideoChatUtils.bytesToHex(dataType);
            // A tail equal to videoIdentifier marks a packet that is parsed whole, with no
            // joining.
            if (dataTypeHex.equals(videoIdentifier)) {
                parseIncomingData(videoData);
            } else {
                //a lower packet number starts a new frame, so the collected one is delivered first
                byte currentPacketNumber = videoData[videoData.length - 1];
                // The comparison is signed: after 127 a number wraps to -128, which counts as
                // lower. Example: chunks numbered 0, 1, 2, then 0 deliver the first three joined
                // together.
                if (currentPacketNumber < lastPacketNumber) {
                    qbVideoChatListener.onOpponentVideoDataReceive(GZIPCompressor.decompress(receivedData));
                    receivedData = new byte[0];
                }

                // Each chunk is joined without its 8 trailing bytes (marker and number).
                int chunkLength = videoData.length - videoTypeLength - 1;
                byte[] temp = new byte[receivedData != null ? receivedData.length : 0];
                System.arraycopy(receivedData, 0, temp, 0, temp.length);
                // With the 8-byte tail, a 1008-byte datagram adds 1000 bytes to the buffer.
                receivedData = new byte[temp.length + chunkLength];

                System.arraycopy(temp, 0, receivedData, 0, temp.length);
                System.arraycopy(videoData, 0, receivedData, temp.length, chunkLength);
                // A frame's final chunks stay buffered until some later chunk with a lower number
                // arrives.
                lastPacketNumber = currentPacketNumber;
            }
        }
    }
}
