/*
 * Runs a two-way audio loop on a background thread started by the constructor. The loop captures 8
 * kHz mono 16-bit PCM from the microphone and hands each captured buffer to the listener. It also
 * plays whatever byte array playAudio last supplied, through a streaming AudioTrack. playAudio
 * only swaps a volatile reference that the loop reads, and stopAudiRecorder stops and releases
 * both devices, clears the running flag and interrupts the thread.
 */
package com.quickblox.module.chat.videochat.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnAudioRecorderListener;

public class AudioRecorder {

    private static String TAG = AudioRecorder.class.getSimpleName();
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord recorder;
    private int minBufSize;
    private boolean isRunning = true;
    private volatile OnAudioRecorderListener audioListenCallback;
    private AudioRecorderThread audioRecorderThread;
    private AudioTrack speaker;

    public AudioRecorder() {
        this.audioRecorderThread = new AudioRecorderThread();
        audioRecorderThread.start();
    }

    private void initData() {
        minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize);
        // The playback buffer is a fixed 2048 bytes, independent of the capture buffer size.
        speaker = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, 2 * 1024, AudioTrack.MODE_STREAM);
    }

    public void setAudioListenCallBack(OnAudioRecorderListener audioListenCallback) {
        this.audioListenCallback = audioListenCallback;
    }

    /**
     * speaker and recorder exist only after the thread has run initData, so this call depends on
     * that having happened.
     */
    public void stopAudiRecorder(){
        speaker.stop();
        recorder.stop();
        speaker.release();
        recorder.release();

        isRunning = false;
        audioRecorderThread.interrupt();
    }

    public void playAudio(byte[] buffer){
        // Only the reference is stored. The loop compares arrays by identity, so passing the same
        // array again does not replay it, while a new array with equal contents does play.
        audioRecorderThread.audioData = buffer;
    }

    private class AudioRecorderThread extends Thread {

        private volatile byte[] audioData;

        public AudioRecorderThread(){
            audioData = new byte[0];
        }

        @Override
        public void run() {
            try {
                // The audio objects are created on this thread, not on the caller's.
                initData();
                recorder.startRecording();
                speaker.play();
                byte[] buffer = new byte[minBufSize];
                byte[] playedData = null;
                Log.d(TAG, "RUN");

                while (isRunning){
                    // Each packet is played once, at its own length.
                    byte[] data = audioData;
                    if (data != playedData) {
                        speaker.write(data, 0, data.length);
                        playedData = data;
                    }
                    // The listener receives the whole reused buffer array on every pass, not a
                    // copy or only the bytes read, so its contents change on the next read.
                    minBufSize = recorder.read(buffer, 0, buffer.length);
                    try {
                        // Until the listener is set, the recorded audio has nowhere to go.
                        if (audioListenCallback != null) {
                            audioListenCallback.onReceiveAudio(buffer);
                        }
                    } catch (NullPointerException ex){
                        isRunning = false;
                    }
                }
            } catch (IllegalStateException ex){

            }
        }
    }
}
