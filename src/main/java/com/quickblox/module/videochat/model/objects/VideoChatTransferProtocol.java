/*
 * Names the two transport protocols, UDP and TCP.
 */
package com.quickblox.module.videochat.model.objects;

public enum VideoChatTransferProtocol {
    UDP,
    TCP
}
