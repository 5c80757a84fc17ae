/*
 * Sets up a direct UDP media path by trading public addresses over XMPP. startConnecting runs a
 * binding request on a background thread, which yields the local DatagramSocket and the public
 * address to announce. The opponent's address arrives separately through setOpponentIpPort. The
 * data path needs both, so whichever arrives second creates the sender and receiver on that socket
 * and hands them to the listener.
 */
package com.quickblox.module.videochat.core.stun.connectingClients;

import com.quickblox.module.videochat.core.receivers.UdpPacketsReceiver;
import com.quickblox.module.videochat.core.senders.UdpPacketsSender;
import com.quickblox.module.videochat.core.stun.requests.UdpBindingRequestRunnable;
import com.quickblox.module.videochat.core.stun.requests.listeners.OnUdpBindingRequestListener;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.objects.ConnectingClient;
import com.quickblox.module.videochat.model.objects.PublicAddressMsg;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.net.DatagramSocket;

import org.jivesoftware.smack.packet.Message;

public class UDPConnectingClient implements ConnectingClient{

    private VideoChatConfig videoChatConfig;
    private OnConnectingClientListener connectingClientListener;
    private DatagramSocket datagramSocket;
    private Thread connectionThread;
    /**
     * The opponent's public address; null until setOpponentIpPort is called.
     */
    private PublicAddressMsg publicAddressMsg;

    public UDPConnectingClient(VideoChatConfig videoChatConfig, OnConnectingClientListener connectingClientListener ) {
        this.videoChatConfig = videoChatConfig;
        this.connectingClientListener = connectingClientListener;
    }



    @Override
    public void startConnecting() {
        Debugger.logConnection("startConnectingByUdp");
        connectByUdp();
    }

    @Override
    public void stopConnecting() {
        Debugger.logConnection("stopConnectingByUdp");
        connectionThread.interrupt();
    }


    public synchronized void setOpponentIpPort(PublicAddressMsg publicAddressMsg) {
        Debugger.logConnection("setOpponentIpPort");
        this.publicAddressMsg = publicAddressMsg;
        // Starts the data path here only if binding has already finished; otherwise the binding
        // callback starts it. Both sides set and check under this client's lock, so exactly one
        // of them starts it.
        if (datagramSocket != null) {
            // Each call made after binding builds a new sender and receiver, so a repeated address
            // message starts a second pair.
            startUdpPacketsSenderReceiver();
        }
    }

    private void connectByUdp() {
        Debugger.logConnection("StartConnectingByUdp");
        connectionThread = new Thread(new UdpBindingRequestRunnable((new OnUdpBindingRequestListener() {
            @Override
            public void onComplete(DatagramSocket datagramSocket, String fullAddress) {
                Debugger.logConnection("resultOfUDPBindingResponse=" + fullAddress);

                synchronized (UDPConnectingClient.this) {
                    UDPConnectingClient.this.datagramSocket = datagramSocket;

                    if (publicAddressMsg != null) {
                        startUdpPacketsSenderReceiver();
                    }
                }

                // Sent after leaving the lock, so the XMPP send never holds up setOpponentIpPort.
                Message bindingMsg = XMPPMessagesGenerator.getPublicAddressMsg(fullAddress, videoChatConfig.getSessionId(), VideoChatTransferProtocol.UDP);
                XMPPSender.sendXMPPMsg(bindingMsg, videoChatConfig.getOpponentId());
            }
        })));
        connectionThread.start();
    }

    /**
     * Always called under this client's lock, so onConnected runs with the lock held. The sender's
     * threads start here, sending to the opponent's announced ip and port.
     */
    private void startUdpPacketsSenderReceiver(){
        UdpPacketsSender udpPacketsSender = new UdpPacketsSender(datagramSocket);
        udpPacketsSender.setOpponentIpPort(publicAddressMsg.getIp(), publicAddressMsg.getPort());

        UdpPacketsReceiver udpPacketsReceiver = new UdpPacketsReceiver(connectingClientListener);
        udpPacketsReceiver.setDataSocket(datagramSocket);
        connectingClientListener.onConnected(true, udpPacketsSender, udpPacketsReceiver);
    }
}
