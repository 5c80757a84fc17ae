package com.quickblox.module.videochat.core.stun.requests;

import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * A utility class that processes different kind of requests.
 * This is responsible for sending allocation, binding and create permission requests.
 */
public class TcpRequestRunnable implements Runnable {
    private static final String TAG = QBVideoChat.class.getCanonicalName();

    protected final int BUFFER_LENGTH = 500;

    protected DataOutputStream dataOutputStream;
    protected DataInputStream dataInputStream;

    @Override
    public void run() {

    }

    /**
     * Returns exactly one STUN message of the reply, at most BUFFER_LENGTH (500) bytes; later bytes
     * stay in dataInputStream. Returns null if the socket is not connected or on any exception.
     */
    protected byte[] sendRequestToTurn(Socket socket, byte[] headerData) {
        try {
            if (!socket.isConnected()) {
                Log.d(TAG, "didn`t sendRequestToTurn");
                return null;
            }

            // The streams are kept in fields so subclasses can hand them on after their last
            // request. Each call replaces them with new wrappers around the given socket.
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dataOutputStream.flush();
            dataOutputStream.write(headerData);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);
            byte[] buffer = new byte[BUFFER_LENGTH];
            // The 20-byte header's bytes 2 and 3 give the length of the attributes that follow. At
            // end of stream readFully throws, and null is returned.
            dataInputStream.readFully(buffer, 0, 20);
            int read = 20 + (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
            dataInputStream.readFully(buffer, 20, read - 20);
            dos.write(buffer, 0, read);
            dos.flush();
            dos.close();
            outStream.close();
            Log.d(TAG, "sendRequestToTurn");
            return outStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
