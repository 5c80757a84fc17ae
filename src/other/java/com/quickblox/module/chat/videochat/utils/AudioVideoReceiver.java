/*
 * Base for receivers that strip a trailing type marker from incoming packets and pass the audio
 * bytes, or the GZIP-decompressed video bytes, to the listener. The marker strings and lengths are
 * static fields that a subclass constructor must set before any packet is parsed. detectPacketType
 * treats every packet whose tail is not the audio marker as video. Listener callbacks run on the
 * thread that calls parseIncomingData.
 */
package com.quickblox.module.chat.videochat.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioVideoReceiverListener;
import com.quickblox.module.chat.videochat.stun.PacketSender;

public abstract class AudioVideoReceiver {

    private static final String TAG = AudioVideoReceiver.class.getSimpleName();
    /**
     * Static, so all instances share whichever values the most recently constructed subclass set.
     */
    public static String AUDIO_IDENTIFIER;
    public static String VIDEO_IDENTIFIER;
    public static byte AUDIO_TYPE_LENGTH;
    public static byte VIDEO_TYPE_LENGTH;

    protected OnAudioVideoReceiverListener audioVideoReceiverListener;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected boolean isRunning;

    public AudioVideoReceiver(OnAudioVideoReceiverListener audioVideoReceiverListener){
        super();
        Log.d("VideoChat", "AudioVideoReceiver");
        this.audioVideoReceiverListener = audioVideoReceiverListener;
    }

    protected void parseIncomingData(byte[] incomingDataWithDataType) {
        // A packet shorter than its marker makes the array length negative; the
        // NegativeArraySizeException is swallowed and nothing reaches the listener.
        try {
            PacketSender.DataType dataType = detectPacketType(incomingDataWithDataType);
            byte[] incomingDataWithoutDataType = new byte[0];
            switch (dataType) {
                case AUDIO:
                    Log.d("onReceivedAudio", "receive");
                    // Drops the trailing marker; for example, a 100-byte packet with an 8-byte
                    // marker yields 92 audio bytes.
                    incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - AUDIO_TYPE_LENGTH];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);
                    audioVideoReceiverListener.onReceivedAudio(incomingDataWithoutDataType);

                    break;

                case VIDEO:
                    Log.d("onReceivedVideo", "receive");
                    // Drops only VIDEO_TYPE_LENGTH trailing bytes before decompression.
                    incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - VIDEO_TYPE_LENGTH];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);
                    audioVideoReceiverListener.onReceivedVideo(GZIPCompressor.decompress(incomingDataWithoutDataType));
                    break;
            }
        } catch (NegativeArraySizeException ex) {
        }
    }

    protected static PacketSender.DataType detectPacketType(byte[] data) {
        byte[] dataType = new byte[AUDIO_TYPE_LENGTH];
        try {
            // For data shorter than AUDIO_TYPE_LENGTH the copy throws and the exception is
            // ignored, leaving dataType zero-filled for the comparison below.
            System.arraycopy(data, data.length - AUDIO_TYPE_LENGTH, dataType, 0, dataType.length);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        String text = VideoChatUtils.bytesToHex(dataType);
        if (text.equals(AUDIO_IDENTIFIER)) {
            return PacketSender.DataType.AUDIO;
        } else {
            // Any tail other than the audio marker, including unrecognised bytes, is reported as
            // video.
            return PacketSender.DataType.VIDEO;
        }
    }

    public abstract void startReceivingData();

    public void finishVideoCall() {
        // The flag is cleared on the main thread, so a loop that checks it sees the change only
        // after the main looper has run this message.
        mainHandler.post(new Runnable() {@Override public void run() {isRunning = false;}});
    }
}
