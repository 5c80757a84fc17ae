/*
 * Base class for packet receivers that strip a trailing type marker from each packet and route the
 * payload to the chat listener as opponent audio or opponent video. Subclasses supply start and
 * stop, and schedule sendErrorTask to report a failed connection if no data arrives. The static
 * marker settings are shared by every receiver and must be set before parsing.
 */
package com.quickblox.module.videochat.model.utils;

import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

public abstract class PacketsReceiver  {

    protected OnQBVideoChatListener qbVideoChatListener;

    /**
     * Volatile so a clear done on one thread is seen by the thread running sendErrorTask.
     */
    protected volatile boolean sendError;

    /**
     * Static, so all receiver instances share one set of marker settings.
     */
    protected static String audioIdentifier;
    protected static byte audioTypeLength;
    protected static String videoIdentifier;
    protected static byte videoTypeLength;

    protected byte[] receivedData;

    protected OnConnectingClientListener connectingClientListener;

    public PacketsReceiver(OnConnectingClientListener connectingClientListener) {
        // Starts true, so sendErrorTask reports failure unless a subclass clears the flag once
        // data arrives.
        sendError = true;
        receivedData = new byte[0];
    }

    public void setQBVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void setConnectingClientListener(OnConnectingClientListener connectingClientListener) {
        this.connectingClientListener = connectingClientListener;
    }

    public abstract void stopReceiver();
    public abstract void startReceiver();

    protected Runnable sendErrorTask = new Runnable() {
        @Override
        public void run() {
            // connectingClientListener must already be set through its setter, or this call
            // throws.
            if (sendError) {
                Debugger.logConnection("Didn`t receive data");
                connectingClientListener.onConnected(false, null, null);
            }
        }
    };

    /**
     * The marker sits at the end of the packet, so the payload is the leading bytes. For example,
     * a 100-byte audio packet with a 4-byte marker delivers 96 bytes. Video payloads are
     * GZIP-decompressed; audio is passed through raw.
     */
    protected void parseIncomingData(byte[] incomingDataWithDataType) {
        try {
            PacketsSender.DataType dataType = detectPacketType(incomingDataWithDataType);
            byte[] incomingDataWithoutDataType = new byte[0];
            switch (dataType) {
                case AUDIO:
                    incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - audioTypeLength];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);
                    qbVideoChatListener.onOpponentAudiDataReceive(incomingDataWithoutDataType);
                    break;
                case VIDEO:
                    incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - videoTypeLength];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);
                    qbVideoChatListener.onOpponentVideoDataReceive(GZIPCompressor.decompress(incomingDataWithoutDataType));
                    break;
            }
        } catch (NegativeArraySizeException ignored) {
        }
    }

    /**
     * Only the audio marker length and identifier are checked; anything that does not match, video
     * included, is reported as VIDEO.
     */
    protected static PacketsSender.DataType detectPacketType(byte[] data) {
        byte[] dataType = new byte[audioTypeLength];
        try {
            System.arraycopy(data, data.length - audioTypeLength, dataType, 0, dataType.length);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        String text = VideoChatUtils.bytesToHex(dataType);
        if (text.equals(audioIdentifier)) {
            return PacketsSender.DataType.AUDIO;
        } else {
            return PacketsSender.DataType.VIDEO;
        }
    }
}
