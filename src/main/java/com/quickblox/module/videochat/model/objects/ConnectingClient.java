/*
 * Contract for an object that can begin and abort a connection attempt.
 */
package com.quickblox.module.videochat.model.objects;

public interface ConnectingClient {

    public void startConnecting();

    public void stopConnecting();
}
