package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.module.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a binding request to the turn server over TCP and reports
 * "publicIp:port,localIp:localPort,XORADDRESSHEX", the form VideoChatUtils.parseToPublicAddressMsg
 * reads. The listener is not called when the server cannot be reached or answers with an error.
 */
public class TcpBindingRequestRunnable extends TcpRequestRunnable {

    private OnBindingRequestListener listener;

    public TcpBindingRequestRunnable(OnBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Debugger.logConnection("BindingRequestByTcp");
        Socket socket = new Socket();
        byte[] xorAddress = null;
        try {
            socket.connect(new InetSocketAddress(VideoChatConstants.SERVER_IP, VideoChatConstants.SERVER_PORT),
                    VideoChatConstants.TIMEOUT_TCP_RECEIVER);
            byte[] responseData = sendRequestToTurn(socket, TurnMessagesGenerator.getBindingRequestMessage());
            if (responseData != null) {
                xorAddress = TurnMessagesProcessor.processBindingResponse(responseData);
            }
            socket.close();
        } catch (IOException e) {
            Debugger.logError(e);
        }
        if (xorAddress == null) {
            return;
        }

        // The XOR-MAPPED-ADDRESS value is reserved, family, port and IPv4, the last two XORed with
        // the magic cookie.
        byte[] magicCookie = TurnMessagesGenerator.generateMagicCookie();
        int port = (((xorAddress[2] ^ magicCookie[0]) & 0xFF) << 8) + ((xorAddress[3] ^ magicCookie[1]) & 0xFF);
        StringBuilder publicIp = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            publicIp.append(i == 0 ? "" : ".").append((xorAddress[4 + i] ^ magicCookie[i]) & 0xFF);
        }
        String fullAddress = publicIp + ":" + port + "," + socket.getLocalAddress().getHostAddress() + ":"
                + socket.getLocalPort() + "," + VideoChatUtils.bytesToHex(xorAddress);
        listener.onComplete(fullAddress, socket.getLocalAddress(), socket.getLocalPort());
    }
}
