/*
 * Sets up a TCP media connection through a TURN relay in stages, each on a new background thread.
 * startConnecting runs a binding request and sends the resulting public address to the opponent
 * over XMPP. createPermissionForOpponentXorAddress requests permission for the opponent's XOR
 * address, sends the relay address over XMPP, then issues a connection attempt on the control
 * socket. connectToRelay instead dials a given relay address directly. Both paths end in
 * startPacketsSenderReceiver, which wraps the data socket's streams in a sender and receiver and
 * reports them through onConnected.
 */
package com.quickblox.module.videochat.core.stun.connectingClients;

import com.quickblox.module.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.TcpPacketsSender;
import com.quickblox.module.videochat.core.stun.requests.TcpAllocationCreatePermissionRequest;
import com.quickblox.module.videochat.core.stun.requests.TcpBindingRequestRunnable;
import com.quickblox.module.videochat.core.stun.requests.TcpConnectionAttemptConnectToTurnBindRequests;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnConnectionAttemptBindRequestsListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.ConnectingClient;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jivesoftware.smack.packet.Message;

public class TcpConnectingClient implements ConnectingClient {

    private VideoChatConfig videoChatConfig;
    private OnConnectingClientListener connectingClientListener;
    /**
     * Holds only the most recently started stage thread; each stage overwrites it, so
     * stopConnecting interrupts just that one.
     */
    private Thread connectingThread;
    // The TURN control connection holds the relay allocation, so it stays open until the call
    // ends.
    private Socket connectionSocket;

    public TcpConnectingClient(VideoChatConfig videoChatConfig, OnConnectingClientListener connectingClientListener, OnQBVideoChatListener qbVideoChatListener ) {
        this.videoChatConfig = videoChatConfig;
        this.connectingClientListener = connectingClientListener;
    }

    @Override
    public void startConnecting() {
        Debugger.logConnection("startConnectingByTcp");
        connectByTcp();
    }

    @Override
    public void stopConnecting() {
        Debugger.logConnection("stopConnectingByTcp");
        // Set to null once stopped, so a second stopConnecting skips the interrupt.
        if (connectingThread != null) {
            connectingThread.interrupt();
            connectingThread = null;
        }
        if (connectionSocket != null) {
            try {
                connectionSocket.close();
            } catch (IOException e) {
                Debugger.logConnection(e.getMessage());
            }
        }
    }

    private void connectByTcp() {
        connectingThread = new Thread(new TcpBindingRequestRunnable(new OnBindingRequestListener() {
            @Override
            public void onComplete(String fullAddress, InetAddress localAddress, int localPort) {
                // Runs on the binding thread once the public address is known; the opponent
                // receives it through XMPP, tagged as TCP and carrying this session's id.
                Message bindingMsg = XMPPMessagesGenerator.getPublicAddressMsg(fullAddress, videoChatConfig.getSessionId(), VideoChatTransferProtocol.TCP);
                XMPPSender.sendXMPPMsg(bindingMsg, videoChatConfig.getOpponentId());
            }
        }));
        connectingThread.start();
    }

    /**
     * The xorAddress bytes are passed unchanged to the permission request.
     */
    public void createPermissionForOpponentXorAddress(byte[] xorAddress) {
        connectingThread = new Thread(new TcpAllocationCreatePermissionRequest(xorAddress, new OnAllocationCreatePermissionRequestsListener() {
            @Override
            public void onComplete(Socket connectionSocket, String relayIpPort) {
                Message relayIpPortMsg = XMPPMessagesGenerator.getTurnRelayAddress(relayIpPort, videoChatConfig.getSessionId());
                XMPPSender.sendXMPPMsg(relayIpPortMsg, videoChatConfig.getOpponentId());
                // Continues on the same callback thread. The socket from the permission step is
                // reused as the control socket for the connection attempt, after the relay address
                // has been sent.
                sendConnectionAttemptRequest(connectionSocket);
            }
        }));
        connectingThread.start();
    }


    /**
     * Connects straight to a relay address supplied by the caller, using TIMEOUT_TCP_RECEIVER as
     * the connect timeout in milliseconds.
     */
    public void connectToRelay(String relayIp, int relayPort) {
        connectingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket dataSocket = new Socket();
                    // Every '/' is removed from relayIp first, so an address written with a
                    // leading slash, as InetAddress.toString gives for an address with no host
                    // name, still parses.
                    InetSocketAddress serverAddress = new InetSocketAddress(relayIp.replace("/", ""), relayPort);
                    dataSocket.connect(serverAddress, VideoChatConstants.TIMEOUT_TCP_RECEIVER);

                    DataOutputStream dataOutputStream = new DataOutputStream(dataSocket.getOutputStream());
                    DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(dataSocket.getInputStream()));
                    Debugger.logConnection("connectToRelay: relayIp=" + relayIp + ", relayPort=" + relayPort);

                    startPacketsSenderReceiver(dataSocket, dataOutputStream, dataInputStream);
                } catch (IOException e) {
                    // Any connect or stream failure, including a timeout, is reported as
                    // onConnected(false, null, null).
                    connectingClientListener.onConnected(false, null, null);
                    Debugger.logConnection(e.getMessage());
                }

            }
        });
        connectingThread.start();
    }

    private void sendConnectionAttemptRequest(Socket connectionSocket) {
        // Kept so that stopConnecting can close it later.
        this.connectionSocket = connectionSocket;
        connectingThread = new Thread(new TcpConnectionAttemptConnectToTurnBindRequests(connectionSocket, new OnConnectionAttemptBindRequestsListener() {
            @Override
            public void onComplete(Socket dataSocket, DataOutputStream dataOutputStream, DataInputStream dataInputStream) {
                startPacketsSenderReceiver(dataSocket, dataOutputStream, dataInputStream);
            }
        }));
        connectingThread.start();
    }

    /**
     * The sender starts its once-a-second suspend packets as soon as it is built, before the
     * listener hears of the connection.
     */
    private void startPacketsSenderReceiver(Socket dataSocket, DataOutputStream dataOutputStream, DataInputStream dataInputStream) {
        TcpPacketsSender tcpPacketSender = new TcpPacketsSender(dataOutputStream);
        TcpPacketsReceiver tcpAudioVideoReceiver = new TcpPacketsReceiver(connectingClientListener);
        tcpAudioVideoReceiver.setDataSocket(dataSocket, dataInputStream);
        // Called from whichever stage thread reached this point, not from the thread that called
        // startConnecting.
        connectingClientListener.onConnected(true, tcpPacketSender, tcpAudioVideoReceiver);
    }

}
