/*
 * Waits on the control connection made by the allocation step until the server sends a
 * ConnectionAttempt message, and pulls a connection id out of it. It then opens a second TCP
 * socket to the same TURN host and port and sends a ConnectionBind request carrying that id. The
 * listener gets the bound data socket along with the parent class's stream fields. Control is
 * strictly sequential: read, then parse, then connect, then bind, then callback. Any failure along
 * the way is logged and ends the run without a callback.
 */
package com.quickblox.module.videochat.core.stun.requests;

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

public class TcpConnectionAttemptConnectToTurnBindRequests extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();
    /**
     * The control connection is only read from here and is never closed by this class.
     */
    private Socket connectionSocket;
    /**
     * Stays null if the host lookup fails before the socket is created.
     */
    private Socket dataSocket;

    private OnConnectionAttemptBindRequestsListener listener;

    public TcpConnectionAttemptConnectToTurnBindRequests(Socket connectionSocket, OnConnectionAttemptBindRequestsListener listener) {
        this.connectionSocket = connectionSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        checkForConnectionAttempt();
    }


    /**
     * The first read that returns any bytes is treated as the whole message. For example, 120
     * bytes arriving in one read are passed straight to processConnectionAttempt, and no further
     * reads are made.
     */
    private void checkForConnectionAttempt() {
        try {
            if (!connectionSocket.isConnected()) {
                return;
            }

            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(connectionSocket.getInputStream()));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);

            int read = -1;
            // A single read takes at most 500 bytes, so a longer message is cut off at the first
            // read.
            byte[] buffer = new byte[500];
            while (true) {
                // Blocks until the server sends bytes on the control connection or closes it.
                read = dataInputStream.read(buffer);
                if (read != -1) {
                    dos.write(buffer, 0, read);
                    dos.flush();
                    // toByteArray returns a new array and never returns null, so this branch runs
                    // on the first read that returns bytes.
                    if (outStream.toByteArray() != null) {
                        Debugger.logConnection("ConnectionAttempt");
                        // Closing a ByteArrayOutputStream has no effect on its contents, which is
                        // why toByteArray still works on the next line.
                        dos.close();
                        outStream.close();
                        connectToTurn(TurnMessagesProcessor.processConnectionAttempt(outStream.toByteArray()));
                        return;
                    }
                } else {
                    // The server closed the control connection, so no attempt will come.
                    return;
                }

            }

        } catch (IOException e) {
            // A read error ends the wait, and the listener is not called.
            Debugger.logConnection(e.getMessage());
        }
    }

    /**
     * connectionID is the id parsed from the attempt message, and it is passed unchanged into the
     * bind request.
     */
    private void connectToTurn(byte[] connectionID) {
        createDataSocket();

        // If the data socket was not made or failed to connect, no bind is sent and the listener
        // is never called.
        if (dataSocket != null && dataSocket.isConnected()) {
            Debugger.logConnection("ConnectionToTurn");
            sendConnectionBindRequest(connectionID);
        }
    }

    private void sendConnectionBindRequest(byte[] connectionId) {
        Debugger.logConnection("ConnectionBindRequest");

        byte[] connectionBindResponseArray = sendRequestToTurn(dataSocket, TurnMessagesGenerator.getConnectionBindRequestMessage(connectionId));
        TurnMessagesProcessor.processConnectionBindResponse(connectionBindResponseArray);

        // The streams passed here are fields inherited from the parent class; they are not created
        // in this class.
        listener.onComplete(dataSocket, dataOutputStream, dataInputStream);
    }

    /**
     * If the lookup fails, getByName throws UnknownHostException, which is an IOException. It is
     * caught below before dataSocket is assigned.
     */
    public void createDataSocket() {
        try {
            InetAddress turnServerAddress = InetAddress.getByName(VideoChatConstants.SERVER_IP);
            int turnServerPort = VideoChatConstants.SERVER_PORT;

            dataSocket = new Socket();
            Debugger.logConnection(turnServerAddress == null ? "createDataSocket failed - turnServerAddress == null" : "createDataSocket success");

            // getHostAddress gives the address as a literal IP string; any '/' in it is stripped
            // before the socket address is built.
            InetSocketAddress serverAddress = new InetSocketAddress(turnServerAddress.getHostAddress().replace("/",""), turnServerPort);
            // The timeout argument reuses the port value, so it is 3478 ms.
            dataSocket.connect(serverAddress, turnServerPort);
        } catch (IOException e) {
            Debugger.logError(e);
        }
    }


}
