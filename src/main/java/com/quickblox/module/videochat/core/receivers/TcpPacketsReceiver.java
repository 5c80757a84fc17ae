/*
 * Receives the opponent's audio and video over a TCP stream on a background thread and splits that
 * byte stream into packets for the inherited parser. setDataSocket must run before startReceiver
 * or stopReceiver, because it builds the runnable and thread that both of them use. The thread
 * reads up to 1000 bytes at a time and appends them to the inherited receivedData buffer through
 * detectPacket. Each complete packet longer than SUSPEND_STREAM_LENGTH goes to parseIncomingData,
 * and the loop ends on end of stream, a failed read or stopReceiver.
 */
package com.quickblox.module.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpPacketsReceiver extends PacketsReceiver {

    private Thread tcpAudioVideoReceiverThread;
    private TcpAudioVideoReceiverRunnable tcpAudioVideoReceiverRunnable;

    public TcpPacketsReceiver(OnConnectingClientListener connectingClientListener) {
        super(connectingClientListener);
        // TCP packets use one tail length for both audio and video, unlike the UDP receiver.
        audioIdentifier = VideoChatConstants.TCP_AUDIO_DATA_TYPE;
        videoIdentifier = VideoChatConstants.TCP_VIDEO_DATA_TYPE;
        audioTypeLength = VideoChatConstants.TCP_AUDIO_VIDEO_LENGTH;
        videoTypeLength = VideoChatConstants.TCP_AUDIO_VIDEO_LENGTH;
    }

    /**
     * Each call replaces the runnable and thread. A Java Thread can be started only once, so a
     * restart needs a new call here first.
     */
    public void setDataSocket(Socket dataSocket, DataInputStream dataInputStream) {
        tcpAudioVideoReceiverRunnable = new TcpAudioVideoReceiverRunnable(dataSocket, dataInputStream);
        tcpAudioVideoReceiverThread = new Thread(tcpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logReceivers("startTcpReceiver");
        tcpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        Debugger.logReceivers("stopTcpReceiver");
        try {
            // The flag is only checked between reads, so clearing it alone would not end a read
            // that is blocked waiting.
            tcpAudioVideoReceiverRunnable.dataSocket.close();
            tcpAudioVideoReceiverRunnable.isRunning = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class TcpAudioVideoReceiverRunnable implements Runnable {
        /**
         * Volatile because stopReceiver writes it from another thread while run polls it.
         */
        private volatile boolean isRunning;
        private volatile Socket dataSocket;
        private DataInputStream dataInputStream;

        public TcpAudioVideoReceiverRunnable(Socket dataSocket, DataInputStream dataInputStream) {
            this.dataInputStream = dataInputStream;
            this.dataSocket = dataSocket;
            isRunning = true;
        }

        @Override
        public void run() {
            Handler errorPostHandler = new Handler(Looper.getMainLooper());
            // The timeout task runs once on the main thread; any read that returns data sets the
            // inherited sendError to false before then.
            errorPostHandler.postDelayed(sendErrorTask, VideoChatConstants.TIMEOUT_WAITING_FOR_TCP_PACKETS);

            while (isRunning) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);
                // A fresh buffer is used on each pass; if read returns 300 bytes, only those 300
                // are copied into incomingData.
                byte buffer[] = new byte[1000];
                int read = -1;
                try {
                    read = dataInputStream.read(buffer);

                    if (read != -1) {
                        sendError = false;
                        dos.write(buffer, 0, read);
                        dos.flush();
                        dos.close();
                        outStream.close();
                        byte[] incomingData = outStream.toByteArray();
                        if (incomingData != null){
                            Debugger.logReceivers("TcpPacketsReceiver=" + incomingData.length);
                        }
                        incomingData = detectPacket(incomingData);
                        // One read can carry several packets: each complete one is cut off and
                        // parsed before the next read, so none waits behind later data.
                        while (incomingData != null) {
                            // Packets no longer than SUSPEND_STREAM_LENGTH are dropped unparsed.
                            if (incomingData.length > VideoChatConstants.SUSPEND_STREAM_LENGTH){
                                parseIncomingData(incomingData);
                            }
                            // An empty array adds nothing and only rescans the leftover bytes;
                            // null means the rest waits for the next read.
                            incomingData = detectPacket(new byte[0]);
                        }
                    } else {
                        // The opponent closed the connection: the receiver ends.
                        isRunning = false;
                    }
                } catch (IOException e) {
                    // The socket failed or was closed: the receiver ends.
                    e.printStackTrace();
                    isRunning = false;
                }
            }
        }

        /**
         * Appends data to receivedData and, if a separator is found, returns bytes 0 to position
         * and keeps only what follows the 8 bytes after position. Example: 50 buffered bytes with
         * position 19 give a 20-byte packet, drop indexes 20 to 27 and keep the 22 bytes from
         * index 28. Returns null with everything still buffered when no separator is found.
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
                resultPacket = new byte[position + 1];
                System.arraycopy(receivedData, 0, resultPacket, 0, resultPacket.length);

                temp = new byte[receivedData.length - position - 9];
                System.arraycopy(receivedData, position + 9, temp, 0, temp.length);

                receivedData = new byte[temp.length];
                System.arraycopy(temp, 0, receivedData, 0, temp.length);
            }

            temp = null;
            data = null;
            return resultPacket;
        }
    }
}
