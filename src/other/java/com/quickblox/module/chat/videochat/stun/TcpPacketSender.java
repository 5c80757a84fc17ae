/*
 * Frames audio and video payloads for the TCP data connection and returns a Runnable that writes
 * the frame when run, so the caller chooses the thread. Each frame is the payload, then a type
 * marker, then a fixed separator, matching the markers and separator search in
 * TcpAudioVideoReceiver. The constructor asks TcpDataClient to open its data socket. Each Runnable
 * writes through whatever output stream the client holds when it runs.
 */
package com.quickblox.module.chat.videochat.stun;

import android.util.Log;

import com.quickblox.module.chat.videochat.utils.VideoChatUtils;

import java.io.IOException;

public class TcpPacketSender implements PacketSender {

    private final String TAG = TcpPacketSender.class.getCanonicalName();
    private TcpDataClient tcpDataClient;


    public TcpPacketSender(TcpDataClient tcpDataClient) {
        this.tcpDataClient = tcpDataClient;
        tcpDataClient.createDataSocket();
    }


    @Override
    public Runnable sendAudioData(byte[] audioData) {
        return sendVideoAudioData(audioData, DataType.AUDIO);
    }


    @Override
    public Runnable sendVideoData(byte[] videoData) {
        return sendVideoAudioData(videoData, DataType.VIDEO);
    }


    /**
     * The frame is built right away; only the write is deferred to the returned Runnable.
     */
    private Runnable sendVideoAudioData(byte[] videoAudioData, DataType dataType) {
        byte[] fullData = applyAdditionalInfoForDataArray(videoAudioData, dataType);
        videoAudioData = null;
        return new ReturnRunnable(fullData, dataType);
    }


    /**
     * Example: a 100-byte video payload yields an array of 100 plus marker length plus separator
     * length bytes, with the marker starting at offset 100 and the separator right after it. A
     * type with no case here adds no marker.
     */
    private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType dataType) {
        byte[] addedData = new byte[0];
        switch (dataType) {
            case AUDIO:
                addedData = VideoChatUtils.fromHexToByteArray("F5F6F7F8");
                break;
            case VIDEO:
                addedData = VideoChatUtils.fromHexToByteArray("F1F2F3F4");
                break;
        }

        byte[] packetSeparator = VideoChatUtils.fromHexToByteArray("FFFFFFFFFFFFFFFF");
        byte[] fullVideoAudioData = new byte[videoAudioData.length + addedData.length + packetSeparator.length];
        System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);
        System.arraycopy(addedData, 0, fullVideoAudioData, videoAudioData.length, addedData.length);
        System.arraycopy(packetSeparator, 0, fullVideoAudioData, videoAudioData.length + addedData.length,
                packetSeparator.length);
        return fullVideoAudioData;
    }


    private class ReturnRunnable implements Runnable {
        private byte[] fullData;
        private DataType dataType;

        public ReturnRunnable(byte[] fullData, DataType dataType) {
            this.fullData = fullData;
            this.dataType = dataType;
        }

        @Override
        public void run() {
            try {
                // When the client holds no output stream, the frame is dropped rather than
                // retried. Write errors are only printed.
                if (tcpDataClient.getOutToServer() != null) {
                    tcpDataClient.getOutToServer().flush();
                    tcpDataClient.getOutToServer().write(fullData);
                    Log.d(TAG, "send=" + dataType.toString());
                    // Releases the frame once it has been written.
                    fullData = null;
                    dataType = null;
                } else {
                    Log.d(TAG, "not send");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
