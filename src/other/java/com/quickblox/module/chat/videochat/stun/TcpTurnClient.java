/*
 * Drives the TURN exchanges for a TcpDataClient: binding, allocation followed by
 * create-permission, and waiting for a connection attempt that is then bound on a new data
 * connection. The binding and allocation steps each open a fresh control socket, point the
 * client's shared streams at it, write one message and take a single read as the reply. The inner
 * thread object holds the chosen step and the XOR address. sendBindingRequest starts it as a
 * thread, while the allocation and connection-attempt methods call its run() directly and block
 * the caller. Each step ends by calling the most recently set TurnClientListener.
 */
package com.quickblox.module.chat.videochat.stun;

import android.os.Looper;
import android.util.Log;

import com.quickblox.module.chat.videochat.utils.TurnMessagesGenerator;
import com.quickblox.module.chat.videochat.utils.TurnMessagesProcessor;
import com.quickblox.module.chat.videochat.utils.VideoChatUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TcpTurnClient {
    private static final String TAG = "VideoChat";
    /**
     * No single read of a TURN reply or connection attempt takes more than this many bytes.
     */
    private final int BUFFER_LENGTH = 500;
    /**
     * Overwritten by every send method, so only the most recent listener gets onComplete.
     */
    private TurnClientListener turnClientListener = null;
    private TcpTurnClientThread tcpTurnClientThread;
    private TcpDataClient tcpDataClient;
    private final String RANDOM_IP = "/203.0.113.70";
    private final String RANDOM_PORT = "348";
    private String allocationIpPort;

    public interface TurnClientListener {
        /**
         * Binding passes one comma-separated string, allocation passes allocationIpPort, and the
         * connection-attempt step passes no arguments.
         */
        void onComplete(String... allocationIpPort);
    }


    private class TcpTurnClientThread extends Thread {
        public static final byte BINDING_REQUEST = 0;
        public static final byte ALLOCATE_CREATE_PERMISSION_REQUESTS = 1;
        public static final byte CONNECTION_BIND_REQUEST = 2;
        public static final byte CONNECTION_ATTEMPT_REQUEST = 3;
        private byte currentRequest;
        /**
         * Set from the binding reply, or by sendAllocationRequest from the caller's value;
         * create-permission sends it.
         */
        private byte[] xorAddress;

        @Override
        public void run() {
            switch (currentRequest) {
                case BINDING_REQUEST:
                    Log.d(TAG, "BINDING_REQUEST");
                    sendBindingRequest();
                    // The result is the fixed address and port twice, then the XOR address as hex,
                    // in the form A:P,A:P,hex.
                    String fullAddress = RANDOM_IP + ":" + RANDOM_PORT + "," + RANDOM_IP + ":" +
                            RANDOM_PORT + "," + VideoChatUtils.bytesToHex(xorAddress);
                    turnClientListener.onComplete(fullAddress);
                    break;
                case ALLOCATE_CREATE_PERMISSION_REQUESTS:
                    sendAllocationRequest();
                    turnClientListener.onComplete(allocationIpPort);
                    break;
                case CONNECTION_ATTEMPT_REQUEST:
                    checkForConnectionAttempt();
                    turnClientListener.onComplete();
                    break;
            }
        }

        private void sendBindingRequest() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.d(TAG, "sendBindingRequest on UI THREAD");
            }
            // Opens a new control socket and aims the shared streams at it before anything is
            // written.
            tcpDataClient.createConnectionSocket();
            initOutServer();
            byte bindingRequestArray[] = TurnMessagesGenerator.getBindingRequestMessage();
            byte[] bindingResponseArray = sendRequestToTurn(bindingRequestArray);
            // Kept in the thread's field so it can be returned in the binding result.
            xorAddress = TurnMessagesProcessor.processBindingResponse(bindingResponseArray);
        }


        private void sendAllocationRequest() {
            // Allocation opens its own control connection instead of reusing the binding one.
            // Create-permission then runs on this same connection.
            tcpDataClient.createConnectionSocket();
            initOutServer();
            byte allocateRequestArray[] = TurnMessagesGenerator.getAllocationRequestMessage();
            byte[] allocationResponseArray = sendRequestToTurn(allocateRequestArray);
            allocationIpPort = TurnMessagesProcessor.processAllocationRequest(allocationResponseArray);
            Log.d(TAG, "allocationIpPort=" + allocationIpPort);
            sendCreatePermissionRequest();

        }

        private void sendCreatePermissionRequest() {
            // The processor's return value is not used.
            byte createPermissionRequestArray[] = TurnMessagesGenerator.getGetPermissionRequestMessage(xorAddress);
            byte[] setPermissionResponseArray = sendRequestToTurn(createPermissionRequestArray);
            TurnMessagesProcessor.processSetPermissionRequest(setPermissionResponseArray);
        }
    }

    public TcpTurnClient(TcpDataClient tcpDataClient) {
        Log.d(TAG, "TcpTurnClient init");
        this.tcpDataClient = tcpDataClient;
        tcpTurnClientThread = new TcpTurnClientThread();
    }

    /**
     * The listener is called from the worker thread, which is started only if it is not already
     * alive.
     */
    public void sendBindingRequest(TurnClientListener turnClientListener) {
        this.turnClientListener = turnClientListener;
        tcpTurnClientThread.currentRequest = TcpTurnClientThread.BINDING_REQUEST;
        if (!tcpTurnClientThread.isAlive()) {
            tcpTurnClientThread.start();
        }
    }

    public void sendAllocationRequest(byte[] xorAddress, TurnClientListener turnClientListener) {
        this.turnClientListener = turnClientListener;
        tcpTurnClientThread.xorAddress = xorAddress;
        tcpTurnClientThread.currentRequest = TcpTurnClientThread.ALLOCATE_CREATE_PERMISSION_REQUESTS;
        // Calling run() directly makes allocation and create-permission run, and the listener
        // fire, on the caller's thread.
        tcpTurnClientThread.run();
    }

    public void sendConnectionAttemptRequest(TurnClientListener turnClientListener) {
        this.turnClientListener = turnClientListener;
        tcpTurnClientThread.currentRequest = TcpTurnClientThread.CONNECTION_ATTEMPT_REQUEST;
        // Blocks the caller until a connection attempt arrives or the control stream ends.
        tcpTurnClientThread.run();
    }

    /**
     * Points the client's shared streams at the current control socket. Errors are only printed,
     * and the old streams then stay in place.
     */
    private void initOutServer() {
        try {
            DataOutputStream outToServer = new DataOutputStream(tcpDataClient.getConnectionSocket()
                    .getOutputStream());
            DataInputStream dis = new DataInputStream(new BufferedInputStream(tcpDataClient.getConnectionSocket()
                    .getInputStream()));
            tcpDataClient.setOutToServer(outToServer);
            tcpDataClient.setDis(dis);
            Log.d(TAG, "initOutServer");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interrupts the worker and drops the reference to it.
     */
    public void closeTcpTurnClient() {
        if (tcpTurnClientThread != null) {
            tcpTurnClientThread.interrupt();
            tcpTurnClientThread = null;
            Log.d(TAG, "closeTcpTurnClient");
        }
    }

    /**
     * Called from connectToTurn after createDataSocket, so the message is written on whatever
     * stream the client then holds, which is the data socket's after a first successful connect.
     */
    private void sendConnectionBindRequest(byte[] connectionIDArray) {
        byte[] bindRequestArray = TurnMessagesGenerator.getConnectionBindRequestMessage(connectionIDArray);
        byte[] connectionBindResponseArray = sendRequestToTurn(bindRequestArray);
        TurnMessagesProcessor.processConnectionBindResponse(connectionBindResponseArray);
    }

    /**
     * Writes the request and treats a single read of up to BUFFER_LENGTH bytes as the whole reply.
     * Returns null when the control socket is not connected or anything throws. That includes end
     * of stream, where read gives -1 and the write with a negative length fails.
     */
    private byte[] sendRequestToTurn(byte[] requestData) {
        try {
            if (tcpDataClient.getConnectionSocket().isConnected()) {
                Log.d(TAG, "sendRequestToTurn");

                tcpDataClient.getOutToServer().flush();
                tcpDataClient.getOutToServer().write(requestData);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);
                byte[] buffer = new byte[BUFFER_LENGTH];
                int read = tcpDataClient.getDis().read(buffer);
                dos.write(buffer, 0, read);
                dos.flush();
                dos.close();
                outStream.close();
                return outStream.toByteArray();
            } else {
                Log.d(TAG, "didn`t sendRequestToTurn");
            }
        } catch (Exception e) {
            Log.v(TAG, "sendRequestToTurn", e);
        }
        return null;
    }

    private void connectToTurn(byte[] connectionIDArray) {
        // The data connection goes to the TURN server itself, so the opponent address and port are
        // overwritten with the server's fixed host and port.
        tcpDataClient.setOpponentAddressPort("turnserver.example", 3478);
        // Has no effect if a data socket already exists. A first successful connect also switches
        // the shared streams to the data socket.
        tcpDataClient.createDataSocket();
        if (tcpDataClient.getDataSocket().isConnected()) {
            sendConnectionBindRequest(connectionIDArray);
        }
    }

    /**
     * Blocks on the control stream until a read returns data or the stream ends. The loop exits
     * after the first read that returns data, because toByteArray never returns null. Those bytes
     * go to processConnectionAttempt for the connection ID, which connectToTurn then binds over
     * the new data socket.
     */
    private void checkForConnectionAttempt() {

        try {
            if (tcpDataClient.getConnectionSocket().isConnected()) {

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outStream);

                byte[] buffer = new byte[BUFFER_LENGTH];

                int read = -1;
                while (true) {
                    read = tcpDataClient.getDis().read(buffer);
                    if (read != -1) {
                        dos.write(buffer, 0, read);
                        dos.flush();
                        if (outStream.toByteArray() != null) {
                            dos.close();
                            outStream.close();
                            byte[] connectionIDArray = TurnMessagesProcessor.processConnectionAttempt(outStream
                                    .toByteArray());
                            connectToTurn(connectionIDArray);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "checkForConnectionAttempt", e);
        }
    }
}
