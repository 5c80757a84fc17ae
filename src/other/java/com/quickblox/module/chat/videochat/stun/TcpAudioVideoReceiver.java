/*
 * Reads the framed audio/video stream from the opponent's TCP data connection on a background
 * thread and passes each complete packet to the parser inherited from AudioVideoReceiver. At
 * construction it copies the socket, input stream, address and port from a TcpDataClient, so it
 * should be built after that client has opened its data socket; otherwise the thread opens its own
 * socket from the saved address. startReceivingData launches the thread, which reports connection
 * state through the listener and loops while isRunning stays set. The bytes from each read are
 * appended to receivedData, and detectPacket splits off at most one packet at a separator, keeping
 * the rest for later reads.
 */
package com.quickblox.module.chat.videochat.stun;

import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioVideoReceiverListener;
import com.quickblox.module.chat.videochat.utils.AudioVideoReceiver;
import com.quickblox.module.chat.videochat.utils.VideoChatUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpAudioVideoReceiver extends AudioVideoReceiver {
    private final String TAG = TcpAudioVideoReceiver.class.getCanonicalName();


    private Socket dataSocket;
    private DataInputStream dis;
    private InetAddress opponentAddress;
    private int opponentPort;
    /**
     * Bytes read but not yet returned as a packet. It starts empty and is changed only by
     * detectPacket, which runs on the receiver thread.
     */
    private byte[] receivedData;
    private TcpAudioVideoReceiverThread tcpAudioVideoReceiverThread;


    public TcpAudioVideoReceiver(TcpDataClient tcpDataClient, OnAudioVideoReceiverListener audioVideoReceiverListener) {
        super(audioVideoReceiverListener);
        Log.d(TAG, "create()");
        // These are copies of the client's references at this moment, so a socket or stream the
        // client assigns later is not seen here.
        this.dataSocket = tcpDataClient.getDataSocket();
        this.opponentAddress = tcpDataClient.getOpponentAddress();
        this.opponentPort = tcpDataClient.getOpponentPort();
        this.dis = tcpDataClient.getDis();
        this.receivedData = new byte[0];

        // Markers and their lengths used by the inherited parser. They are the same marker strings
        // that TcpPacketSender appends after each payload.
        this.AUDIO_IDENTIFIER = "F5F6F7F8";
        this.VIDEO_IDENTIFIER = "F1F2F3F4";

        this.AUDIO_TYPE_LENGTH = 4;
        this.VIDEO_TYPE_LENGTH = 4;

        // isRunning is set before the thread exists. The loop clears it itself when a read hits
        // end of stream or throws.
        isRunning = true;
    }


    @Override
    public void startReceivingData() {
        Log.d(TAG, "startReceivingData");
        tcpAudioVideoReceiverThread = new TcpAudioVideoReceiverThread();
        tcpAudioVideoReceiverThread.start();
    }


    private class TcpAudioVideoReceiverThread extends Thread {
        private boolean sendError = true;

        @Override
        public void run() {
            // A socket is opened here only when the client had none. createDataSocket only logs
            // connect errors, which leaves an unconnected socket that the next check turns into
            // onError(1).
            if (dataSocket == null) {
                createDataSocket();
            }
            if (!dataSocket.isConnected()) {
                audioVideoReceiverListener.onError((byte) 1);
                return;
            }
            // On a connected socket the listener gets onNoError and then onOpenConnection before
            // any data is parsed.
            audioVideoReceiverListener.onNoError();

            audioVideoReceiverListener.onOpenConnection();

            while (isRunning) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);

                int read = -1;

                // Each read takes up to 1000 bytes. One packet may therefore span several reads,
                // and one read may hold parts of two packets.
                byte[] buffer = new byte[1000];
                try {
                    read = dis.read(buffer);
                    if (read != -1) {
                        // Records that data has arrived. mTask reports an error only while this is
                        // still true.
                        sendError = false;
                        dos.write(buffer, 0, read);
                        dos.flush();
                        dos.close();
                        outStream.close();
                        byte[] incomingData = outStream.toByteArray();
                        // detectPacket returns null until a separator has been buffered.
                        incomingData = detectPacket(incomingData);
                        if (incomingData != null) {
                            Log.d(TAG, "receiveDataTCP incomingDataLenght=" + incomingData.length);
                            // Packets of 11 bytes or fewer are dropped without parsing.
                            if (incomingData.length > 11) {
                                parseIncomingData(incomingData);
                            }
                        }
                    } else {
                        // End of stream means the peer closed the connection, so the loop stops
                        // and error code 1 is reported.
                        isRunning = false;
                        audioVideoReceiverListener.onError((byte) 1);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "ERROR_SEND");
                    isRunning = false;
                    audioVideoReceiverListener.onError((byte) 1);
                    e.printStackTrace();
                }
            }

        }

        /**
         * When run, posts onError(1) to mainHandler only if no data has been read yet.
         */
        private Runnable mTask = new Runnable() {
            @Override
            public void run() {
                if (sendError) {
                    Log.d(TAG, "sendError");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioVideoReceiverListener.onError((byte) 1);
                        }
                    });
                }
            }
        };
    }


    /**
     * Appends data to receivedData. If findPackageSeparatorPosition finds a separator, it returns
     * bytes 0 through position and keeps everything from position + 9 on; otherwise it returns
     * null and keeps every byte. Example: with 30 bytes buffered and position 10, it returns an
     * 11-byte packet, the tail starts at 19, and 11 bytes stay buffered. The Math.min clamps keep
     * both copies inside the array when the separator sits near the end.
     */
    private byte[] detectPacket(byte[] data) {
        byte[] resultPacket = null;
        byte[] temp = new byte[receivedData != null ? receivedData.length : 0];
        System.arraycopy(receivedData, 0, temp, 0, temp.length);
        receivedData = new byte[temp.length + data.length];
        System.arraycopy(temp, 0, receivedData, 0, temp.length);
        System.arraycopy(data, 0, receivedData, temp.length, data.length);

        int position = VideoChatUtils.findPackageSeparatorPosition(receivedData);
        if (position != -1) {
            resultPacket = new byte[Math.min(position + 1, receivedData.length)];
            System.arraycopy(receivedData, 0, resultPacket, 0, resultPacket.length);
            // keep whatever follows the separator for the next packet
            int tailStart = Math.min(position + 9, receivedData.length);
            temp = new byte[receivedData.length - tailStart];
            System.arraycopy(receivedData, tailStart, temp, 0,
                    temp.length);
            receivedData = new byte[temp.length];
            System.arraycopy(temp, 0, receivedData, 0, temp.length);
        }
        temp = null;
        data = null;
        return resultPacket;
    }


    /**
     * Connects a new socket to the saved opponent address and replaces only this receiver's socket
     * and input stream; the TcpDataClient's own fields are left unchanged. Any '/' is stripped
     * from the address text first, and I/O errors are only logged.
     */
    public void createDataSocket() {
        try {
            dataSocket = new Socket();
            Log.d(TAG, opponentAddress == null ? "opponentAddress == null" : "opponentAddress != null");
            InetSocketAddress serverAddress = new InetSocketAddress(opponentAddress.getHostAddress()
                    .replace("/", ""), opponentPort);
            dataSocket.connect(serverAddress, opponentPort);
            dis = new DataInputStream(new BufferedInputStream(dataSocket.getInputStream()));
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void finishVideoCall() {
        super.finishVideoCall();

    }
}
