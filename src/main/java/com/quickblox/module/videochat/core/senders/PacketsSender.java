/*
 * Common contract for pushing audio and video bytes to the opponent, toggling suspend and
 * stopping.
 */
package com.quickblox.module.videochat.core.senders;

public interface PacketsSender {

    public enum DataType {
        VIDEO,
        AUDIO,
        SUSPEND_DATA
    }

    public void sendAudioData(byte[] audioData);

    public void sendVideoData(byte[] videoData);

    public void sendSuspendData(boolean isSuspendData);

    public void stopSendingData();


}
