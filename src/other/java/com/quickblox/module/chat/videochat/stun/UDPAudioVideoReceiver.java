/*
 * Receives audio and video datagrams on a local UDP port in a background thread, classifies each
 * by its trailing marker bytes and hands the payloads to the base class for stripping and delivery
 * to the listener. Video arrives either as one packet ending in the full video marker or as
 * numbered fragments. Fragments are concatenated in receivedData until a lower packet number shows
 * that a new frame has begun. A check posted five seconds after the socket opens reports onError
 * if no datagram has arrived by then, and onNoError otherwise. finishVideoCall, called from
 * another thread, stops the loop by clearing isRunning and closing the shared socket.
 */
package com.quickblox.module.chat.videochat.stun;

import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioVideoReceiverListener;
import com.quickblox.module.chat.videochat.utils.AudioVideoReceiver;
import com.quickblox.module.chat.videochat.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPAudioVideoReceiver  extends AudioVideoReceiver {

    private static final String TAG = UDPAudioVideoReceiver.class.getCanonicalName();

    private int localPort;
    private UDPAudioVideoReceiverThread udpAudioVideoReceiverThread;
    private byte[] receivedData;
    private byte lastPacketNumber;
    private volatile boolean sendError;
    private volatile DatagramSocket ds;

    public UDPAudioVideoReceiver(UDPDataClient dataClient, OnAudioVideoReceiverListener audioVideoReceiverListener) {
        super(audioVideoReceiverListener);
        Log.d(TAG, "create()");
        // These assignments overwrite static fields of the base class, so they apply to every
        // receiver instance; the 8-byte audio length matches the 16 hex digits of the audio
        // marker.
        AUDIO_IDENTIFIER = "FFFEFDFCFBFAF8F7";
        VIDEO_IDENTIFIER = "FFFEFDFCFBFAF9FF";
        AUDIO_TYPE_LENGTH = 8;
        VIDEO_TYPE_LENGTH = 7;
        isRunning = true;
        // Starts true so the five-second check reports an error unless the receive loop clears it
        // by getting at least one datagram.
        sendError = true;
        // The port is read once here, so setLocalPort on the client must be called before the
        // receiver is built.
        localPort = dataClient.localPort;
        // Starts empty so the first fragment can be appended without a null case.
        receivedData = new byte[0];
    }

    @Override
    public void startReceivingData(){
        Log.d(TAG, "startReceivingData");
        udpAudioVideoReceiverThread = new UDPAudioVideoReceiverThread();
        udpAudioVideoReceiverThread.start();
    }

    private class UDPAudioVideoReceiverThread extends Thread {

        @Override
        public void run() {
            audioVideoReceiverListener.onOpenConnection();
            // A datagram larger than this 50000-byte buffer is cut to that length, so payloads are
            // capped there.
            byte[] videoAudioData = new byte[50000];
            DatagramPacket dp = new DatagramPacket(videoAudioData, videoAudioData.length);
            try {
                Log.d(TAG, "openPort: " + String.valueOf(localPort));
                ds = new DatagramSocket(localPort);
                // Arms the no-data check on the main thread only after the socket is bound, so a
                // failed bind never posts it.
                mainHandler.postDelayed(mTask,5000);
                while (isRunning) {
                    ds.receive(dp);
                    // Copies just the received bytes because the packet buffer is reused for every
                    // receive.
                    byte[] incomingData = new byte[dp.getLength()];
                    System.arraycopy(dp.getData(), 0, incomingData, 0, dp.getLength());
                    // Any datagram, even a short one that is ignored below, counts as traffic for
                    // the five-second check.
                    sendError = false;
                    // Packets of 11 bytes or fewer are dropped without parsing.
                    if (incomingData.length > 11) {
                        Log.d(TAG, "receiveDataUDPLenght=" + String.valueOf(incomingData.length));
                        checkUdpPacket(incomingData);
                    }
                }
            } catch (SocketException ex) {
                // Reached both when the port cannot be bound and when finishVideoCall closes the
                // socket during a blocked receive, which is how the loop normally ends.
                Log.d(TAG, "openPortFaild");
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // finishVideoCall may already have closed the socket; closing a DatagramSocket a
                // second time has no effect.
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }

    /**
     * Audio packets go straight to parseIncomingData; anything else goes through the fragment
     * check, because detectPacketType labels every non-audio packet as video.
     */
    public void checkUdpPacket(byte[] incomingData) {
        PacketSender.DataType dataType = detectPacketType(incomingData);
        switch (dataType) {
            case AUDIO:
                parseIncomingData(incomingData);
                break;
            case VIDEO:
                parseVideoPacket(incomingData);
                break;
        }
    }

    private void parseVideoPacket(byte[] videoData) {
        byte[] dataType = new byte[VIDEO_TYPE_LENGTH + 1];
        // Reads one byte more than VIDEO_TYPE_LENGTH, so the 16-hex-digit comparison with
        // VIDEO_IDENTIFIER covers the same 8-byte span as the audio marker.
        System.arraycopy(videoData, videoData.length - VIDEO_TYPE_LENGTH - 1, dataType, 0, dataType.length);
        String dataTypeHex = VideoChatUtils.bytesToHex(dataType);
        if (dataTypeHex.equals(VIDEO_IDENTIFIER)) {
            parseIncomingData(videoData);
        } else {
            // Fragmented video frame: a lower packet number means a new frame has started
            byte currentPacketNumber = videoData[videoData.length - 1];
            // Compares signed bytes, so numbers above 127 count as negative. Example: fragments
            // numbered 0, 1 and 2 fill the buffer; when the next 0 arrives, 0 < 2, so the
            // three-fragment buffer is parsed as one frame and cleared before the new fragment is
            // added. A frame is therefore delivered only once the next frame starts.
            if (currentPacketNumber < lastPacketNumber) {
                parseIncomingData(receivedData);
                receivedData = new byte[0];
            }
            byte[] temp = new byte[receivedData != null ? receivedData.length : 0];
            System.arraycopy(receivedData, 0, temp, 0, temp.length);
            // Each fragment contributes all but its last VIDEO_TYPE_LENGTH bytes, which include
            // the packet number byte; for example, a 1007-byte fragment adds 1000 bytes.
            receivedData = new byte[temp.length + videoData.length - VIDEO_TYPE_LENGTH];
            System.arraycopy(temp, 0, receivedData, 0, temp.length);
            System.arraycopy(videoData, 0, receivedData, temp.length, videoData.length - VIDEO_TYPE_LENGTH);
            lastPacketNumber = currentPacketNumber;
        }
    }

    @Override
    public void finishVideoCall() {
        // Overrides the base version, which defers the flag change to the main thread, so here the
        // flag is cleared at once.
        isRunning = false;
        // Closing the socket ends a receive that is waiting for a packet.
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * Runs once on the main thread through mainHandler, five seconds after the socket opens.
     */
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            if (sendError) {
                Log.d(TAG, "sendError");
                // onError(0) is posted as a further main-thread message rather than called
                // directly, unlike onNoError below.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        audioVideoReceiverListener.onError((byte)0);
                    }
                });
            } else  {
                audioVideoReceiverListener.onNoError();
                Log.d(TAG, "onError not send");
            }
        }
    };
}
