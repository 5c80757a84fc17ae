/*
 * Captures microphone PCM and plays received PCM on one background thread that the constructor
 * starts at once. playAudio() hands that thread the buffer to write to the speaker, and
 * setAudioListenCallBack() sets where each captured buffer goes. stopAudiRecorder() ends the loop,
 * and the thread then releases both devices.
 */
package com.quickblox.module.videochat.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

public class AudioRecorder {

    private static String TAG = "AudioRecorder";

    /**
     * The recorder and the speaker are both built from these three fields, so captured and played
     * audio share one rate, channel setting and 16-bit encoding.
     */
    private int sampleRate = 8000;
    private int channelConfig = 1;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private OnQBVideoChatListener qbVideoChatListener;

    private AudioRecorderThread audioRecorderThread;
    /**
     * Read by the worker thread on each loop pass and cleared by stopAudiRecorder(). It is
     * volatile so the thread sees that change. It starts true, so the loop runs from construction.
     */
    private volatile boolean isRunning = true;


    public AudioRecorder() {
        initData();
    }

    private void initData() {
        audioRecorderThread = new AudioRecorderThread();
        // The smallest capture buffer for this format also sizes the read buffer in run().
        audioRecorderThread.minBufSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);

        audioRecorderThread.recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                audioFormat, audioRecorderThread.minBufSize);

        // Stream mode with a fixed 2048-byte buffer: audio is pushed with write() on each pass of
        // run().
        audioRecorderThread.speaker = new AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                audioFormat, 2048, AudioTrack.MODE_STREAM);

        // Recording begins as soon as the object exists; there is no separate start call.
        audioRecorderThread.start();
    }


    public void setAudioListenCallBack(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    /**
     * The speaker and recorder are stopped before the loop flag is cleared. If the thread then
     * gets an IllegalStateException from either one, the catch in run() logs it and the thread
     * ends. The thread releases both when it ends.
     */
    public void stopAudiRecorder() {
        audioRecorderThread.speaker.stop();
        audioRecorderThread.recorder.stop();
        isRunning = false;
        audioRecorderThread.interrupt();
    }

    public void playAudio(byte[] audioData) {
        // The thread picks up the new array on its next pass. Passing null makes the loop skip
        // playback.
        audioRecorderThread.audioData = audioData;
    }

    private class AudioRecorderThread extends Thread {
        private AudioTrack speaker;
        private AudioRecord recorder;
        private int minBufSize;

        /**
         * Empty at first, so early passes write nothing to the speaker.
         */
        private byte[] audioData = new byte[0];

        @Override
        public void run() {
            try {
                // Both devices start on the worker thread, before the first loop pass.
                recorder.startRecording();
                speaker.play();

                byte[] tempBuffer = new byte[minBufSize];

                while (isRunning) {
                    if (audioData != null)
                        speaker.write(audioData, 0, audioData.length);
                    if (qbVideoChatListener != null) {
                        // The listener gets the whole tempBuffer, and the same array on every
                        // pass, refilled by the next read, so a listener that keeps the data must
                        // copy it first.
                        minBufSize = recorder.read(tempBuffer, 0, tempBuffer.length);
                        qbVideoChatListener.onMicrophoneDataReceive(tempBuffer);
                    }
                }

            } catch (IllegalStateException e) {
                Log.v(TAG, e.getMessage(), e);
            } finally {
                // Runs whether the loop ended normally or through the catch.
                recorder.release();
                speaker.release();
            }
        }
    }
}
