package com.quickblox.module.videochat.core.senders;

import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Frames each payload as data, then a type marker, then an 8-byte separator, and writes every
 * packet to one shared TCP stream.
 */
public class TcpPacketsSender implements PacketsSender {

    private volatile boolean isSuspendData;
    private volatile DataOutputStream dataOutputStream;

    /**
     * Audio and video each have their own pool of five threads, but all of them write to the same
     * stream.
     */
    private ExecutorService executorServiceAudioData = Executors.newFixedThreadPool(5);
    private ExecutorService executorServiceVideoData = Executors.newFixedThreadPool(5);

    private Thread sendSuspendDataThread;

    public TcpPacketsSender(DataOutputStream dataOutputStream){
        this.dataOutputStream = dataOutputStream;
        isSuspendData = true;
        Debugger.logConnection("TcpPacketsSender starts");
        // Suspend packets are queued from construction on, until sendSuspendData(false) or
        // stopSendingData clears the flag.
        startSendingSuspendData();
    }


    @Override
    public void sendAudioData(byte[] audioData) {
        Debugger.logSenders("sendAudioData");
        executorServiceAudioData.submit(new TcpVideoAudioSenderRunnable(audioData, PacketsSender.DataType.AUDIO));
    }

    @Override
    public void sendVideoData(byte[] videoData) {
        Debugger.logSenders("sendVideoData");
        executorServiceVideoData.submit(new TcpVideoAudioSenderRunnable(videoData, PacketsSender.DataType.VIDEO));
    }

    @Override
    public void sendSuspendData(boolean isSuspendData) {
        this.isSuspendData = isSuspendData;
    }


    @Override
    public void stopSendingData() {
        // The suspend loop checks only this flag, so clearing it is what ends the loop; the
        // interrupt alone would not stop it.
        isSuspendData = false;
        sendSuspendDataThread.interrupt();
    }

    private void startSendingSuspendData() {
        sendSuspendDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSuspendData) {
                    // The suspend marker is this 30-character text itself (SUSPEND_STREAM_LENGTH),
                    // which the receiver's length > 30 rule drops.
                    executorServiceAudioData.submit(new TcpVideoAudioSenderRunnable("xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF".getBytes(),
                            PacketsSender.DataType.SUSPEND_DATA));
                }
            }
        });
        sendSuspendDataThread.start();
    }


    private class TcpVideoAudioSenderRunnable implements Runnable {

        private byte[] videoAudiData;

        public TcpVideoAudioSenderRunnable(byte[] videoAudiData, DataType type) {
            // Framing happens here, on the caller's thread, so the pooled task only has to write.
            this.videoAudiData = applyAdditionalInfoForDataArray(videoAudiData, type);
        }

        @Override
        public void run() {
            try {
                dataOutputStream.flush();
                dataOutputStream.write(videoAudiData);
                Debugger.logSenders("sendVideoAudioDataBytTcp=" + videoAudiData.length);
                videoAudiData = null;
            } catch (IOException ignore) {
                ignore.printStackTrace();
                Debugger.logSenders(ignore.getMessage());
            }
        }

        /**
         * Layout is payload, then a type marker (4 bytes for audio or video, none for suspend),
         * then the 8-byte separator. For example, a 100-byte video frame becomes 112 bytes, and a
         * suspend payload gains only the 8 separator bytes.
         */
        private byte[] applyAdditionalInfoForDataArray(byte[] videoAudioData, DataType type) {
            byte[] addedData = new byte[]{};

            switch (type) {
                case AUDIO:
                    addedData =  VideoChatUtils.fromHexToByteArray("F5F6F7F8");
                    break;
                case VIDEO:
                    addedData = VideoChatUtils.fromHexToByteArray("F1F2F3F4");
                    break;
                case SUSPEND_DATA:
                    addedData = new byte[]{};
            }

            byte[] packetSeparator = VideoChatUtils.fromHexToByteArray("FFFFFFFFFFFFFFFF");

            byte[] fullVideoAudioData = new byte[videoAudioData.length + addedData.length + packetSeparator.length];

            System.arraycopy(videoAudioData, 0, fullVideoAudioData, 0, videoAudioData.length);                      //data   +0
            System.arraycopy(addedData, 0, fullVideoAudioData, videoAudioData.length, addedData.length);            //type   +4
            System.arraycopy(packetSeparator, 0, fullVideoAudioData, videoAudioData.length + addedData.length,      //separ  +8
                    packetSeparator.length);                                                                        //=12

            return fullVideoAudioData;
        }
    }
}
