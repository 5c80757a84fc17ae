/*
 * Callback that receives the TURN control socket and relay address once allocation and permission
 * finish.
 */
package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.net.Socket;

public interface OnAllocationCreatePermissionRequestsListener {

    public void onComplete(Socket connectionSocket, String relayIpPort);
}
