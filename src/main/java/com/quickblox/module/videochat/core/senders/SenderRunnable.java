package com.quickblox.module.videochat.core.senders;

import java.util.ArrayList;
import java.util.List;

/**
 * The send loop of one stream. Packets wait in videoAudioDatas, oldest first; nothing goes out
 * while isSuspendData is set, and the loop ends once isSendData is cleared.
 */
public abstract class SenderRunnable implements Runnable {

    protected volatile boolean isSuspendData = true;
    protected volatile boolean isSendData = true;

    /**
     * Filled by the sender's callers and drained by the loop, oldest first. get waits while the
     * queue is empty and sending goes on; once sending stops it gives an empty packet, and remove
     * on an empty queue does nothing, so the loop ends quietly.
     */
    protected final List<byte[]> videoAudioDatas = new ArrayList<byte[]>() {
        @Override
        public synchronized boolean add(byte[] packet) {
            boolean isAdded = super.add(packet);
            notifyAll();
            return isAdded;
        }

        @Override
        public synchronized byte[] get(int index) {
            while (isSendData && size() <= index) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return size() > index ? super.get(index) : new byte[0];
        }

        @Override
        public synchronized byte[] remove(int index) {
            return size() > index ? super.remove(index) : null;
        }
    };

    protected abstract void sendVideoAudioData(byte[] videoAudioData);
}
