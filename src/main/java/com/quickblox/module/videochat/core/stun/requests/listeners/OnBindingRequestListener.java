/*
 * Callback that receives the combined address line plus the local address and port of a TCP
 * binding.
 */
package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.InetAddress;

public interface OnBindingRequestListener {

    public void onComplete(String fullAddress, InetAddress localAddress, int localPort);
}
