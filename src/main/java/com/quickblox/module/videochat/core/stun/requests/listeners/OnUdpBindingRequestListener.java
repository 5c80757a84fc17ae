package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.DatagramSocket;

/**
 * Receives the socket of a finished UDP binding and the address line it produced.
 */
public abstract class OnUdpBindingRequestListener {

    public void onCompleteHandler(DatagramSocket datagramSocket, String fullAddress) {
        onComplete(datagramSocket, fullAddress);
    }

    public abstract void onComplete(DatagramSocket datagramSocket, String fullAddress);
}
