/*
 * Runs one call session once it has been set up. The constructor creates a UDP connecting client
 * and registers a chat listener that handles only messages carrying this session's id. Signalling
 * goes out as XMPP messages to the opponent: accept, reject, start, finish and "p2p not possible".
 * When the connecting client reports a connection through connectingClientListener, it hands over
 * the packet sender and receiver used for media. If UDP fails on the callee side, or the opponent
 * announces a TCP address, the UDP client is replaced by a TcpConnectingClient. finishVideoChat()
 * tears all of this down.
 */
package com.quickblox.module.videochat.core;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.core.stun.connectingClients.TcpConnectingClient;
import com.quickblox.module.videochat.core.stun.connectingClients.UDPConnectingClient;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.ConnectingClient;
import com.quickblox.module.videochat.model.objects.PublicAddressMsg;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.GZIPCompressor;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import org.jivesoftware.smack.packet.Message;

public class QBVideoChat {

    /**
     * Replaced by a TcpConnectingClient in startConnectingByTcp() and on a TCP address message.
     * The casts further down depend on which kind is current.
     */
    private ConnectingClient connectingClient;
    private VideoChatConfig videoChatConfig;
    private OnQBVideoChatListener qbVideoChatListener;
    /**
     * packetsReceiver and packetsSender stay null until onConnected(true). The send methods check
     * packetsSender, so media is dropped before that.
     */
    private PacketsReceiver packetsReceiver;
    private PacketsSender packetsSender;


    public QBVideoChat(VideoChatConfig videoChatConfig, OnQBVideoChatListener qbVideoChatListener) {
        Debugger.logConnection("CreateNewVideoChat");
        this.videoChatConfig = videoChatConfig;
        this.qbVideoChatListener = qbVideoChatListener;
        // Field initializers run before this body, so both anonymous listeners already exist when
        // they are passed here.
        connectingClient = new UDPConnectingClient(videoChatConfig, connectingClientListener);
        QBChatService.getInstance().addChatMessageListener(messageListener);
    }


    public VideoChatConfig getVideoChatConfig() {
        return videoChatConfig;
    }

    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener){
        this.qbVideoChatListener = qbVideoChatListener;
        // A receiver that is already running gets the new listener too. Otherwise onConnected()
        // passes the current one when it creates the receiver.
        if(packetsReceiver != null)
            packetsReceiver.setQBVideoChatListener(qbVideoChatListener);
    }

    public boolean isSuspendDataSend(){
        return videoChatConfig.isSuspendStream();
    }


    public void acceptCall() {
        Message acceptCallMsg = XMPPMessagesGenerator.getAcceptCallMsg(videoChatConfig.getExtraParams(),
                videoChatConfig.getSessionId());
        XMPPSender.sendXMPPMsg(acceptCallMsg, videoChatConfig.getOpponentId());
        // The callee starts connecting only after its accept message has gone out.
        connectingClient.startConnecting();
    }

    public void rejectCall(){
        Message rejectMsg = XMPPMessagesGenerator.getRejectCallMsg(videoChatConfig.getSessionId());
        XMPPSender.sendXMPPMsg(rejectMsg, videoChatConfig.getOpponentId());
    }

    public void startVideoChat() {
        Debugger.logConnection("startVideoChat");
        connectingClient.startConnecting();
        // Clearing the suspend flag lets sendAudioData() and sendVideoData() forward data once a
        // sender exists.
        videoChatConfig.setSuspendStream(false);

        Message startCallMessage = XMPPMessagesGenerator.getStartCallMessage(videoChatConfig);
        XMPPSender.sendXMPPMsg(startCallMessage, videoChatConfig.getOpponentId());
    }

    public void sendAudioData(byte[] audioBuffer) {
        // Data goes out only while connected and not suspended; anything else is dropped, not
        // queued.
        if(packetsSender != null && !videoChatConfig.isSuspendStream()){
            Debugger.logSenders("sendAudioData");
            packetsSender.sendAudioData(audioBuffer);
        } else {
            Debugger.logSenders("audiData didn`t send");
            audioBuffer = null;
        }
    }

    public void sendVideoData(byte[] videoBuffer) {
        if(packetsSender != null && !videoChatConfig.isSuspendStream()){
            Debugger.logSenders("sendVideoData");
            // Video is GZIP-compressed before sending; audio goes out as given.
            packetsSender.sendVideoData(GZIPCompressor.compress(videoBuffer));
        } else {
            videoBuffer = null;
            Debugger.logSenders("videoData didn`t send");
        }
    }

    public void finishVideoChat() {
        // Sent first, while videoChatConfig still holds this session's id and the opponent id; the
        // reset below would lose them.
        Message finishVideoChatMsg = XMPPMessagesGenerator.getFinishVideoChatMsg(videoChatConfig.getSessionId());
        XMPPSender.sendXMPPMsg(finishVideoChatMsg, videoChatConfig.getOpponentId());

        QBChatService.getInstance().removeChatMessageListener(messageListener);

        // Later reads of videoChatConfig, including the one in the failure branch of
        // onConnected(), see this fresh config and not the finished session's.
        videoChatConfig = new VideoChatConfig();
        connectingClient.stopConnecting();
        // Nulling sender and receiver makes any later send call drop its data.
        if(packetsSender != null){
            packetsSender.stopSendingData();
            packetsSender = null;
        }
        if(packetsReceiver != null){
            packetsReceiver.stopReceiver();
            packetsReceiver = null;
        }

        Debugger.logConnection("finishVideoChat");
        System.gc();
    }

    private OnConnectingClientListener connectingClientListener = new OnConnectingClientListener() {
        @Override
        public void onConnected(boolean isConnected, PacketsSender packetsSender, PacketsReceiver packetsReceiver) {
            Debugger.logConnection("onConnectedChange=" + isConnected);
            // Progress is shown while not connected and hidden once connected.
            qbVideoChatListener.runOnProgressUI(!isConnected);

            if (isConnected) {
                //init Data Senders
                QBVideoChat.this.packetsSender = packetsSender;
                // The first thing sent through a new sender is the current suspend flag.
                QBVideoChat.this.packetsSender.sendSuspendData(videoChatConfig.isSuspendStream());

                //init Data Receiver
                QBVideoChat.this.packetsReceiver = packetsReceiver;
                QBVideoChat.this.packetsReceiver.setQBVideoChatListener(qbVideoChatListener);
                // The receiver gets this same connecting listener, so it can report connection
                // changes back here. It starts only after both listeners are set.
                QBVideoChat.this.packetsReceiver.setConnectingClientListener(connectingClientListener);
                QBVideoChat.this.packetsReceiver.startReceiver();

            } else if (videoChatConfig.getSessionId() != null) {
                // A failure reported after finishVideoChat() finds no session and is dropped; one
                // reported before any receiver started has none to stop.
                if (QBVideoChat.this.packetsReceiver != null) {
                    QBVideoChat.this.packetsReceiver.stopReceiver();
                }
                // Traced: a callee whose UDP client fails switches to TCP. A caller whose UDP
                // client fails takes neither branch and keeps waiting. A failure on a
                // TcpConnectingClient ends the call.
                if (connectingClient instanceof UDPConnectingClient && !videoChatConfig.isCaller()) {
                    startConnectingByTcp();
                } else if(connectingClient instanceof TcpConnectingClient){
                    finishVideoChat();
                }
            }
        }
    };

    private ChatMessageListener messageListener  = new ChatMessageListener() {
        @Override
        public void processMessage(Message msg) {
            // The listener is registered with the chat service for all messages, so anything
            // tagged with another session is ignored here.
            if (!videoChatConfig.isSessionEquels(VideoChatUtils.getSessionID(msg))) {
                return;
            }
            switch (msg.getType()) {
                case qbvideochat_sendPublicAddress:
                    processOpponentAddress(msg);
                    break;
                case qbvideochat_stopCall:
                    processStopCallMessage();
                    break;
                case qbvideochat_sendTURNRelayAddress:
                    processTurnRelayAddressMessage(msg);
                    break;
                case chat:
                    processStartVideoChatMessage(msg);
                    break;
            }
        }

        @Override
        public boolean accept(Message.Type type) {
            switch (type) {
                case qbvideochat_sendPublicAddress:
                case qbvideochat_stopCall:
                case qbvideochat_sendTURNRelayAddress:
                case qbvideochat_p2pIsNotPossible:
                case chat:
                    return true;
                default:
                    return false;
            }
        }
    };

    private void processStartVideoChatMessage(Message msg) {
        // Only a chat message whose body equals START_CALL_MESSAGE counts; other chat text is
        // ignored.
        if (!msg.getBody().equals(VideoChatConstants.START_CALL_MESSAGE)) {
            return;
        }

        Debugger.logConnection("processStartVideoChatMessage");

        // The UI is told first, and then the suspend flag is cleared so outgoing media can flow.
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALL_START, videoChatConfig);
        videoChatConfig.setSuspendStream(false);
    }

    private void startConnectingByTcp() {
        Debugger.logConnection("startConnectingByTcp");

        // The old client is stopped and its sender dropped before the opponent is told, so nothing
        // goes out through the UDP path during the switch.
        connectingClient.stopConnecting();
        packetsSender = null;
        sendP2pIsNotPossible();
        connectingClient = new TcpConnectingClient(videoChatConfig, connectingClientListener, qbVideoChatListener);
        connectingClient.startConnecting();
    }

    private void sendP2pIsNotPossible() {
        Message p2pNotPossibleMsg = XMPPMessagesGenerator.getP2pIsNotPossibleMsg(videoChatConfig.getSessionId());
        XMPPSender.sendXMPPMsg(p2pNotPossibleMsg, videoChatConfig.getOpponentId());
    }

    private void processStopCallMessage() {
        Debugger.logConnection("receiveStopCallMessage");
        // finishVideoChat() has already replaced videoChatConfig, so the UI receives the fresh
        // config, not the finished session's.
        finishVideoChat();
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALL_END, videoChatConfig);
    }

    private void processTurnRelayAddressMessage(Message msg) {
        Debugger.logConnection("receiveTurnRelayAddressMessage");

        // The cast below assumes a TcpConnectingClient is current, set by startConnectingByTcp()
        // or a TCP address message. With the UDP client still current it throws
        // ClassCastException.
        String relayIp = VideoChatUtils.getRelayIp(msg.getBody());
        int relayPort = VideoChatUtils.getRelayPort(msg.getBody());
        ((TcpConnectingClient) connectingClient).connectToRelay(relayIp, relayPort);
    }

    private void processOpponentAddress(Message xmppPublicAddressMsg) {
        // Progress is shown while the opponent's address is applied.
        qbVideoChatListener.runOnProgressUI(true);
        VideoChatTransferProtocol transferProtocol = VideoChatUtils.getTransferProtocol(xmppPublicAddressMsg);
        PublicAddressMsg publicAddressMsg = VideoChatUtils.parseToPublicAddressMsg(xmppPublicAddressMsg.getBody());
        Debugger.logConnection("receivedPublicAddressMsg=" + publicAddressMsg.toString());

        switch (transferProtocol) {
            case UDP:
                Debugger.logConnection("UDP");
                ((UDPConnectingClient) connectingClient).setOpponentIpPort(publicAddressMsg);
                // On UDP the opponent's address goes to the existing client, and the session is
                // marked connected.
                videoChatConfig.setConnected(true);
                break;
            case TCP:
                Debugger.logConnection("TCP");
                // On TCP the UDP client is stopped and replaced. The new client gets a permission
                // for the opponent's XOR address here rather than a startConnecting() call.
                connectingClient.stopConnecting();
                packetsSender = null;
                connectingClient = new TcpConnectingClient(videoChatConfig, connectingClientListener, qbVideoChatListener);
                // create permission
                byte[] bytesXorAddress = VideoChatUtils.fromHexToByteArray(publicAddressMsg.getXorAddress().replace(" ", ""));
                ((TcpConnectingClient) connectingClient).createPermissionForOpponentXorAddress(bytesXorAddress);
                break;
        }
    }
}
