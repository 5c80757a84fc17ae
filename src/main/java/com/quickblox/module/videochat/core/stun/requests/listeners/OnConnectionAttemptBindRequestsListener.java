/*
 * Callback that receives the new data socket and its streams, called only after the ConnectionBind
 * response has been processed.
 */
package com.quickblox.module.videochat.core.stun.requests.listeners;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public interface OnConnectionAttemptBindRequestsListener {

    public void onComplete(Socket dataSocket, DataOutputStream dataOutputStream, DataInputStream dataInputStream);
}
