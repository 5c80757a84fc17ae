/*
 * Writes outgoing call data onto one TCP stream. Each audio or video byte array gets a type marker
 * and a packet separator appended, then is written by a single-thread executor for its kind. A
 * background thread started by the constructor also queues suspend packets on the audio executor.
 * All writers share the one DataOutputStream passed in. After stopSendingData, further submissions
 * are rejected and silently dropped.
 */
package com.quickblox.module.videochat.core.senders;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class TcpPacketsSender implements PacketsSender {

    /**
     * Set true by the constructor and read by the suspend thread on every loop, so volatile makes
     * a change from another thread visible without locks.
     */
    private volatile boolean isSuspendData;
    private volatile DataOutputStream dataOutputStream;

    /**
     * Audio and video each have their own single thread, so each kind reaches the shared stream in
     * the order it was sent.
     */
    private ExecutorService executorServiceAudioData = Executors.newSingleThreadExecutor();
    private ExecutorService executorServiceVideoData = Executors.newSingleThreadExecutor();

    /**
     * Created once by the constructor, so stopSendingData can interrupt it at any time after
     * construction.
     */
    private Thread sendSuspendDataThread;

    public TcpPacketsSender(DataOutputStream dataOutputStream){
        this.dataOutputStream = dataOutputStream;
        // Must be set before the thread starts; otherwise its while loop would see false and exit
        // at once.
        isSuspendData = true;
        Debugger.logConnection("TcpPacketsSender starts");
        // Suspend packets are queued from construction on, one a second, until
        // sendSuspendData(false) or stopSendingData clears the flag.
        startSendingSuspendData();
    }


    @Override
    public void sendAudioData(byte[] audioData) {
        Debugger.logSenders("sendAudioData");
        try {
            // The packet is framed here on the calling thread, when the runnable is built. After
            // stopSendingData the executor refuses new tasks and the rejection is swallowed, so
            // late audio is simply not sent.
            executorServiceAudioData.submit(new TcpVideoAudioSenderRunnable(audioData, PacketsSender.DataType.AUDIO));
        } catch (RejectedExecutionException ignore) {}
    }

    @Override
    public void sendVideoData(byte[] videoData) {
        Debugger.logSenders("sendVideoData");
        try {
            // Same path as audio but on the video executor; a rejection after stop is swallowed
            // the same way.
            executorServiceVideoData.submit(new TcpVideoAudioSenderRunnable(videoData, PacketsSender.DataType.VIDEO));
        } catch (RejectedExecutionException ignore) {}
    }

    @Override
    public void sendSuspendData(boolean isSuspendData) {
        // Only the flag changes. Once it is false, the suspend thread leaves its loop at the next
        // check, at most about a second later, and setting it true again does not restart that
        // thread.
        this.isSuspendData = isSuspendData;
    }


    @Override
    public void stopSendingData() {
        // Clearing the flag ends the suspend loop and the interrupt cuts its pause short. The
        // executors finish what is queued, then their threads end; data sent later is dropped.
        isSuspendData = false;
        sendSuspendDataThread.interrupt();
        executorServiceAudioData.shutdown();
        executorServiceVideoData.shutdown();
    }

    private void startSendingSuspendData() {
        sendSuspendDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSuspendData) {
                    // The suspend marker is this 30-character text itself (SUSPEND_STREAM_LENGTH),
                    // which the receiver's length > 30 rule drops. One goes out each second.
                    try {
                        // Suspend packets go through the audio executor, so they are ordered with
                        // audio writes rather than with video.
                        executorServiceAudioData.submit(new TcpVideoAudioSenderRunnable(VideoChatConstants.SUSPEND_STREAM.getBytes(),
                                PacketsSender.DataType.SUSPEND_DATA));
                        Thread.sleep(1000);
                    } catch (InterruptedException | RejectedExecutionException e) {
                        // Either an interrupt from stopSendingData or a submit refused after
                        // shutdown ends the thread for good.
                        return;
                    }
                }
            }
        });
        sendSuspendDataThread.start();
    }


    /**
     * Task that frames one payload when it is constructed and writes it to the shared stream when
     * its executor runs it.
     */
    private class TcpVideoAudioSenderRunnable implements Runnable {

        private byte[] videoAudiData;

        public TcpVideoAudioSenderRunnable(byte[] videoAudiData, DataType type) {
            this.videoAudiData = applyAdditionalInfoForDataArray(videoAudiData, type);
        }

        @Override
        public void run() {
            try {
                // Flushes anything pending before the write. I/O failures are only logged, so a
                // broken connection shows up as repeated log lines and never as an exception to
                // callers.
                dataOutputStream.flush();
                dataOutputStream.write(videoAudiData);
                Debugger.logSenders("sendVideoAudioDataBytTcp=" + videoAudiData.length);
                // Drops the payload reference once it has been written.
                videoAudiData = null;
            } catch (IOException e) {
                e.printStackTrace();
                Debugger.logSenders(e.getMessage());
            }
        }

        /**
         * Builds a fresh array of payload, then type marker, then separator. Example: a 100-byte
         * frame with an m-byte marker and an s-byte separator becomes 100+m+s bytes, with the
         * marker at offset 100 and the separator at 100+m.
         */
        private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType type) {
            byte[] addedData = new byte[]{};

            switch (type) {
                case AUDIO:
                    addedData =  VideoChatUtils.fromHexToByteArray(VideoChatConstants.TCP_AUDIO_DATA_TYPE);
                    break;
                case VIDEO:
                    addedData = VideoChatUtils.fromHexToByteArray(VideoChatConstants.TCP_VIDEO_DATA_TYPE);
                    break;
                // Suspend packets carry no type marker, so only the separator follows the text.
                case SUSPEND_DATA:
                    addedData = new byte[]{};
            }

            byte[] packetSeparator = VideoChatUtils.fromHexToByteArray(VideoChatConstants.TCP_PACKET_SEPARATOR);

            byte[] fullVideoAudioData = new byte[videoAudioData.length + addedData.length + packetSeparator.length];

            System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);                      //data   +0
            System.arraycopy(addedData, 0, fullVideoAudioData, videoAudioData.length, addedData.length);            //type   +4
            System.arraycopy(packetSeparator, 0, fullVideoAudioData, videoAudioData.length + addedData.length,      //separ  +8
                    packetSeparator.length);                                                                        //=12

            return fullVideoAudioData;
        }
    }
}
