package com.quickblox.module.videochat.core.stun.requests;

import android.util.Log;

import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnConnectionAttemptBindRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A utility class that processes TcpRequestRunnable.
 * This is responsible for waiting for an incoming connection attempt and connecting to the turn server .
 */

public class TcpConnectionAttemptConnectToTurnBindRequests extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    private Socket connectionSocket;
    private Socket dataSocket;
    private OnConnectionAttemptBindRequestsListener listener;

    /**
     * Constructor that receives the connection socket from the TcpAllocationCreatePermissionRequest
     * and the listener that will be notified on completion
     */
    public TcpConnectionAttemptConnectToTurnBindRequests(Socket connectionSocket, OnConnectionAttemptBindRequestsListener listener) {
        this.connectionSocket = connectionSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        checkForConnectionAttempt();
    }

    /**
     * Waits for a connection attempt from the opponent
     */
    private void checkForConnectionAttempt() {
        // An IOException ends the wait with only a log line, and the listener is never notified.
        try {
            // If the socket from the allocation step never connected, this returns without
            // notifying the listener.
            if (!connectionSocket.isConnected()) {
                return;
            }
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(connectionSocket.getInputStream()));

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);

            byte[] buffer = new byte[BUFFER_LENGTH];
            int read = -1;
            // read blocks until the server sends something or the stream ends.
            // ByteArrayOutputStream.toByteArray never returns null, so only the first chunk read
            // is parsed and the loop then exits.
            while ((read = dataInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, read);
                dos.flush();
                if (outStream.toByteArray() != null) {
                    Debugger.logConnection("ConnectionAttempt");
                    dos.close();
                    outStream.close();
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                    // the buffered bytes here.
                    connectToTurn(TurnMessagesProcessor.processConnectionAttempt(outStream.toByteArray()));
                    break;
                }
            }
        } catch (IOException e) {
            Debugger.logConnection(e.getMessage());
        }
    }

    /**
     * Method that will perform a connection to the turn server.
     * Called after a connection attempt has been received
     */
    private void connectToTurn(byte[] connectionID) {

        // The connection ID is bound on a fresh data connection, not on the control socket that
        // carried the attempt.
        createDataSocket();

        // A lookup or connect failure inside createDataSocket is only logged, so this check is the
        // only guard. If it fails, the listener is not notified.
        if (dataSocket != null && dataSocket.isConnected()) {
            Debugger.logConnection("ConnectionToTurn");
            sendConnectionBindRequest(connectionID);
        }
    }

    /**
     * Send a connection bind request to the turn server
     */
    private void sendConnectionBindRequest(byte[] connectionId) {
        Debugger.logConnection("ConnectionBindRequest");
        byte[] connectionBindResponseArray = sendRequestToTurn(dataSocket, TurnMessagesGenerator.getConnectionBindRequestMessage(connectionId));
        TurnMessagesProcessor.processConnectionBindResponse(connectionBindResponseArray);
        // These are the inherited stream fields that sendRequestToTurn set for dataSocket, so the
        // listener gets dataSocket's streams.
        listener.onComplete(dataSocket, dataOutputStream, dataInputStream);
    }

    /**
     * Create a data socket connected to the turn server.
     * Called only when there is a true connection attempt
     */
    public void createDataSocket() {
        try {
            InetAddress turnServerAddress = InetAddress.getByName("turnserver.quickblox.com");
            int turnServerPort = VideoChatConstants.SERVER_PORT;

            dataSocket = new Socket();

            Debugger.logConnection(turnServerAddress == null ? "createDataSocket failed - turnServerAddress == null" : "createDataSocket success");

            InetSocketAddress serverAddress = new InetSocketAddress(turnServerAddress.getHostAddress().replace("/", ""), turnServerPort);
            // As in the allocation request, the port number also serves as a 3478 ms connect
            // timeout.
            dataSocket.connect(serverAddress, turnServerPort);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
