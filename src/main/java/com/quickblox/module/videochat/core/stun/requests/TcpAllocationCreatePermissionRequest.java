/*
 * Opens a TCP connection to the TURN server, sends an allocation request, and reads the relay
 * address from the reply. It then sends a permission request for the peer address and hands the
 * still-open socket and the relay "ip:port" string to the listener. Allocation has to come before
 * the permission request, and both go over the same connection. If the connect fails, the error is
 * only logged and the listener is never called.
 */
package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpAllocationCreatePermissionRequest extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();
    private OnAllocationCreatePermissionRequestsListener listener;

    private Socket connectionSocket;
    /**
     * Peer address bytes, put as they are into the permission request message; this class never
     * reads them.
     */
    private byte[] xorAddress;

    public TcpAllocationCreatePermissionRequest(byte[] xorAddress, OnAllocationCreatePermissionRequestsListener listener) {
        this.listener = listener;
        this.xorAddress = xorAddress;
    }

    @Override
    public void run() {
        // The socket must exist before any request is sent. A failed connect is only logged, and
        // then no request is sent and the listener is not called.
        createConnectionSocket();
        if (connectionSocket.isConnected()) {
            sendAllocationRequest();
        }
    }

    /**
     * Both requests share connectionSocket, and it is not closed afterwards, so the listener gets
     * a live connection it can keep using.
     */
    private void sendAllocationRequest() {
        byte[] allocationResponseArray = sendRequestToTurn(connectionSocket, TurnMessagesGenerator.getAllocationRequestMessage());
        String relayIpPort = TurnMessagesProcessor.processAllocationRequest(allocationResponseArray);
        Debugger.logConnection("relayIpPort=" + relayIpPort);

        sendCreatePermissionRequest();

        listener.onComplete(connectionSocket, relayIpPort);
    }

    private void sendCreatePermissionRequest() {
        byte[] setPermissionResponseArray = sendRequestToTurn(connectionSocket,
                TurnMessagesGenerator.getGetPermissionRequestMessage(xorAddress));
        TurnMessagesProcessor.processSetPermissionRequest(setPermissionResponseArray);
    }

    private void createConnectionSocket() {
        // A new socket is made on every run. A failed connect leaves the socket unconnected but
        // not null, so run's isConnected check needs no null test.
        connectionSocket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress(VideoChatConstants.SERVER_IP, VideoChatConstants.SERVER_PORT);

        try {
            // The second argument is the connect timeout in milliseconds, which here is 3478 ms.
            connectionSocket.connect(serverAddress, 3478);
        } catch (IOException e) {
            Debugger.logError(e);
        }
    }

}
