package com.quickblox.module.videochat.core.stun.requests;

import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A utility class that processes TcpRequestRunnable.
 * This is responsible for sending an allocation request and a create permission request.
 */
public class TcpAllocationCreatePermissionRequest extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();


    private Socket connectionSocket;
    private byte[] xorAddress;
    private OnAllocationCreatePermissionRequestsListener listener;

    /**
     * Constructor that receives the xor address used in the create permission request
     * and the listener that will be notified on completion
     */
    public TcpAllocationCreatePermissionRequest(byte[] xorAddress, OnAllocationCreatePermissionRequestsListener listener) {
        this.listener = listener;
        this.xorAddress = xorAddress;
    }

    @Override
    public void run() {
        // Runs before sendAllocationRequest because sendRequestToTurn reads the connectionSocket
        // field. If connect fails, the error is only logged, and then no request is sent and the
        // listener is not called.
        createConnectionSocket();
        if (connectionSocket.isConnected()) {
            sendAllocationRequest();
        }
    }

    /**
     * Send an allocation request
     */
    private void sendAllocationRequest() {
        byte[] allocationResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getAllocationRequestMessage());

        String relayIpPort = TurnMessagesProcessor.processAllocationRequest(allocationResponseArray);
        Log.d(TAG, "relayIpPort=" + relayIpPort);
        // The permission request goes out on the same socket, after the allocation reply has been
        // read.
        sendCreatePermissionRequest();

        // The listener is called exactly once, after both exchanges, so it must not be null. It
        // receives the control socket and the parsed relay address.
        listener.onComplete(connectionSocket, relayIpPort);
    }


    /**
     * Send a Create Permission Request
     */
    private void sendCreatePermissionRequest() {
        byte[] setPermissionResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getGetPermissionRequestMessage(xorAddress));
        TurnMessagesProcessor.processSetPermissionRequest(setPermissionResponseArray);
    }

    /**
     * Create a connection socket connected to the turn server
     */
    private void createConnectionSocket() {
        connectionSocket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress(VideoChatConstants.SERVER_IP, VideoChatConstants.SERVER_PORT);
        try {
            // The second argument of connect is a timeout in milliseconds, so the port value makes
            // this a 3478 ms timeout.
            connectionSocket.connect(serverAddress, VideoChatConstants.SERVER_PORT);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
