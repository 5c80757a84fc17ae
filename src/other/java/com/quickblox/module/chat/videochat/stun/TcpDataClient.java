/*
 * Holds the two TCP sockets of a call: a control connection to a fixed TURN host and port, and a
 * data connection to the opponent address. Both share one pair of output and input streams, which
 * point at whichever socket was set up last. TcpTurnClient.initOutServer aims them at the control
 * connection, and createDataSocket re-aims them at the data socket the first time it runs. TURN
 * steps are delegated to a TcpTurnClient that holds this client, while getPacketSender and
 * startPacketReceiver build the sending and receiving sides over the current data socket. close
 * shuts the sockets, then the TURN client, then the receiver.
 */
package com.quickblox.module.chat.videochat.stun;

import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioVideoReceiverListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpDataClient {
    private static final String TAG = "VideoChat";
    /**
     * Read and replaced by TcpTurnClient and TcpPacketSender through the getters and setters.
     * Reassigned by initOutServer and createDataSocket, so readers see the connection that set
     * them last.
     */
    private DataOutputStream outToServer;
    private DataInputStream dis;
    private Socket dataSocket;
    private Socket connectionSocket;
    private TcpTurnClient tcpTurnClient = new TcpTurnClient(this);
    private TcpAudioVideoReceiver tcpAudioVideoReceiver;
    /**
     * Package-private. Set by setOpponentAddressPort and read when a data socket is opened.
     */
    InetAddress opponentAddress;
    int opponentPort;

    public void setDis(DataInputStream dis) {
        this.dis = dis;
    }

    public void setOutToServer(DataOutputStream dataOutputStream) {
        outToServer = dataOutputStream;
    }

    public DataOutputStream getOutToServer() {
        return outToServer;
    }

    public DataInputStream getDis() {
        return dis;
    }

    public Socket getConnectionSocket() {
        return connectionSocket;
    }

    public Socket getDataSocket() {
        return dataSocket;
    }

    public InetAddress getOpponentAddress() {
        return opponentAddress;
    }

    public int getOpponentPort() {
        return opponentPort;
    }

    public void createDataSocket() {
        // Runs once. dataSocket is assigned before connecting, so after any attempt, even a failed
        // one, later calls do nothing.
        if (dataSocket == null) {
            try {
                Log.d(TAG, "createDataSocket");
                dataSocket = new Socket();
                Log.d(TAG, opponentAddress == null ? "opponentAddress == null" : "opponentAddress != null");
                // The host text is the resolved address with any '/' removed, paired with
                // opponentPort.
                InetSocketAddress serverAddress = new InetSocketAddress(opponentAddress.getHostAddress()
                        .replace("/", ""), opponentPort);
                dataSocket.connect(serverAddress, opponentPort);
                // These replace the TURN control streams, so later writes through getOutToServer,
                // including TURN requests, go over this data socket.
                outToServer = new DataOutputStream(dataSocket.getOutputStream());
                dis = new DataInputStream(new BufferedInputStream(dataSocket.getInputStream()));
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                // A failed connect leaves no streams, not the TURN control connection's.
                outToServer = null;
                dis = null;
                e.printStackTrace();
            }
        }
    }

    public void createConnectionSocket() {
        // Each call makes a new socket and overwrites the previous reference. A connect failure is
        // only printed and leaves a socket whose isConnected() is false, which sendRequestToTurn
        // checks before writing.
        connectionSocket = new Socket();
        InetSocketAddress serverAddress = new InetSocketAddress("turnserver.example", 3478);
        try {
            connectionSocket.connect(serverAddress, 3478);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOpponentAddressPort(String host, int port) {
        Log.d(TAG, host + "+" + port);
        try {
            // If the host can't be resolved, the earlier address and port stay as they were.
            opponentAddress = InetAddress.getByName(host);
            opponentPort = port;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "set -->" + (opponentAddress == null ? "opponentAddress == null" : "opponentAddress != null"));
    }

    /**
     * Each call builds a new TcpPacketSender, whose constructor opens the data socket if there is
     * none yet.
     */
    public PacketSender getPacketSender() {
        Log.d(TAG, "getPacketSender");
        return new TcpPacketSender(this);
    }

    public void startPacketReceiver(OnAudioVideoReceiverListener onAudioVideoReceiverListener) {
        Log.d(TAG, "startPacketReceiver");
        // The receiver copies this client's current socket and input stream, so call this after
        // the data socket is open.
        tcpAudioVideoReceiver = new TcpAudioVideoReceiver(this, onAudioVideoReceiverListener);
        tcpAudioVideoReceiver.startReceivingData();
    }

    public void close() {
        // The sockets are closed only when a data socket exists, and an exception closing the data
        // socket skips closing the control socket.
        if (dataSocket != null) {
            try {
                dataSocket.close();
                connectionSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tcpTurnClient != null) {
            Log.d(TAG, "closeTcpTurnClient");
            tcpTurnClient.closeTcpTurnClient();
        }
        if (tcpAudioVideoReceiver != null) {
            tcpAudioVideoReceiver.finishVideoCall();
        }
        Log.d(TAG, "closeTCp");
    }


    /**
     * Binding runs on TcpTurnClient's worker thread. The two methods below run on the caller's
     * thread and block until their step finishes.
     */
    public void sendBindRequest(final TcpTurnClient.TurnClientListener turnClientListener) {
        tcpTurnClient.sendBindingRequest(turnClientListener);
    }

    public void sendAllocationCreatePermissionRequest(final byte[] xorAddress,
                                                      TcpTurnClient.TurnClientListener bindRequestListener) {
        tcpTurnClient.sendAllocationRequest(xorAddress, bindRequestListener);
    }

    public void sendConnectionAttemptRequest(TcpTurnClient.TurnClientListener turnClientListener) {
        tcpTurnClient.sendConnectionAttemptRequest(turnClientListener);
    }
}
