/*
 * Callback that reports whether a connection attempt succeeded; on failure the sender and receiver
 * may be null, as PacketsReceiver passes them.
 */
package com.quickblox.module.videochat.model.listeners;

import com.quickblox.module.videochat.core.senders.PacketsSender;
import com.quickblox.module.videochat.model.utils.PacketsReceiver;

public interface OnConnectingClientListener {

    public void onConnected(boolean connected, PacketsSender sender, PacketsReceiver receiver);
}
