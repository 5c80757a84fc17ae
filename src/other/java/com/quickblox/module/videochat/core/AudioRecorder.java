/*
 * Captures microphone audio as 8 kHz 16-bit PCM, encodes each read with the iLBC codec and hands
 * the encoded frame to the listener, and also plays received encoded frames through an AudioTrack.
 * startAudioRecorder must come first: initPlayer sizes mBufferSize and creates the circular byte
 * buffer and length queue that playAudio and the playing thread share. Each playAudio call decodes
 * on its own thread, writes the PCM bytes into the byte buffer and queues their length; the
 * playing thread takes each length, reads that many bytes and writes them to the speaker.
 * stopAudioRecorder ends the capture loop and interrupts the playing thread.
 */
package com.quickblox.module.videochat.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Log;

import com.Ostermiller.util.CircularByteBuffer;
import com.Ostermiller.util.CircularObjectBuffer;
import com.googlecode.androidilbc.Codec;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    /**
     * Used for recording and for sizing mBufferSize; the speaker sets 8000 Hz on its own.
     */
    private int mSampleRate = 8000;
    /**
     * Set in initPlayer to the recorder's minimum size, then rounded and multiplied by ten in
     * initRecorder; it is both the microphone read size and the base of the decode buffer size.
     */
    private int mBufferSize;
    private Thread audioRecorderThread;
    private AudioRecorderRunnable audioRecorderRunnable;
    private Thread audioPlayingThread;
    private AudioPlayingRunnable audioPlayingRunnable;
    private AudioTrack speaker;
    /**
     * Decoded PCM bytes pass through this buffer from write to the playing thread, up to 100000
     * bytes at a time.
     */
    private CircularByteBuffer circularByteBuffer;
    /**
     * Holds one length per decoded frame, so the playing thread knows how many bytes from the byte
     * buffer belong to each frame.
     */
    private CircularObjectBuffer<Integer> circularIntegerBuffer;
    private OutputStream byteOutputStream;
    private InputStream byteInputStream;

    /**
     * Volatile because the capture thread reads it while another thread may set it.
     */
    private volatile OnQBVideoChatListener qbVideoChatListener;

    public void setAudioListenCallBack(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void startAudioRecorder() {
        // A second start while capture is running does nothing.
        if (audioRecorderRunnable != null) {
            return;
        }

        // Must run before the runnable is built, because initRecorder reads and rescales the
        // mBufferSize set here.
        initPlayer();

        audioRecorderRunnable = new AudioRecorderRunnable();
        audioRecorderThread = new Thread(audioRecorderRunnable);
        audioRecorderThread.setPriority(Thread.MAX_PRIORITY);
        audioRecorderThread.start();

        startPlayingThread();
    }

    private void startPlayingThread() {
        if (audioPlayingRunnable != null) {
            return;
        }

        audioPlayingRunnable = new AudioPlayingRunnable();
        audioPlayingThread = new Thread(audioPlayingRunnable);
        audioPlayingThread.setPriority(Thread.MAX_PRIORITY);
        audioPlayingThread.start();
    }

    public void stopAudioRecorder() {
        if (audioRecorderRunnable != null) {
            // The flag ends the loop, and stopping the recorder makes a blocked read return or
            // throw, after which run releases it.
            audioRecorderRunnable.isRunning = false;
            audioRecorderRunnable.recorder.stop();
            audioRecorderThread.interrupt();
            audioRecorderRunnable = null;
            stopPlayingThread();
        }
    }

    private void stopPlayingThread() {
        if (audioPlayingRunnable != null) {
            audioPlayingThread.interrupt();
            audioPlayingRunnable = null;
        }
    }

    private class AudioRecorderRunnable implements Runnable {

        private AudioRecord recorder;
        private volatile boolean isRunning;

        public AudioRecorderRunnable() {
            this.isRunning = true;
            // Recording starts in the constructor on the caller's thread, so run's own
            // startRecording call finds it already running.
            initRecorder();
        }

        private void initRecorder() {
            // round the buffer size up to a multiple of 480 bytes
            int remainder = (mBufferSize % 480);

            if (remainder != 0) {
                mBufferSize += 480 - remainder;
            }
            // Example: a minimum of 640 bytes leaves remainder 160, grows to 960 and becomes 9600;
            // 480 bytes is 240 samples, 30 ms at 8000 Hz.
            mBufferSize *= 10;

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

            recorder.startRecording();
        }

        public void stop() {
            if (null == recorder) {
                return;
            }

            recorder.stop();
        }

        @Override
        public void run() {
            try {
                recorder.startRecording();

                final byte[] buffer = new byte[mBufferSize];
                final byte[] encodedBuffer = new byte[mBufferSize];

                while (isRunning) {
                    // With no listener set the loop keeps spinning without reading the microphone.
                    if (qbVideoChatListener != null) {
                        final int bytesRead = recorder.read(buffer, 0, mBufferSize);
                        final int encBytes = com.googlecode.androidilbc.Codec.instance().encode(buffer, 0, bytesRead, encodedBuffer, 0);
                        // Copying to an exact-length array means the listener gets only the
                        // encoded bytes, not the whole work buffer.
                        byte[] encodedFrame = new byte[encBytes];
                        System.arraycopy(encodedBuffer, 0, encodedFrame, 0, encBytes);
                        qbVideoChatListener.onMicrophoneDataReceive(encodedFrame);
                    }
                }
            } catch (IllegalStateException ignored) {
            } finally {
                // Runs whether the loop ends by the flag or by an IllegalStateException from the
                // recorder.
                recorder.release();
            }
        }
    }

    /**
     * Each frame gets its own thread; write is synchronized so a frame's bytes and its queued
     * length are never interleaved with another frame's.
     */
    public void playAudio(final byte[] encodedFrame) {
        new Thread(new Runnable() {
            public void run() {
                write(encodedFrame);
            }
        }).start();
    }

    private synchronized void write(byte[] encodedFrame) {
        byte[] pcmSample = null;
        try {
            // The decode target is five times the scaled read size, which leaves room for the PCM
            // of one encoded frame.
            pcmSample = new byte[mBufferSize * 5];
            int decodedLength = com.googlecode.androidilbc.Codec.instance().decode(encodedFrame, 0, encodedFrame.length, pcmSample, 0);
            byteOutputStream.write(pcmSample, 0, decodedLength);
            // The length is queued after the bytes, so by the time the playing thread takes the
            // length, those bytes are already in the byte buffer.
            circularIntegerBuffer.write(decodedLength);
        } catch (Exception e) {
            // Errors here, including a call before initPlayer has created the streams, are only
            // logged and the frame is dropped.
            Log.v(TAG, e.getMessage(), e);
        }
    }

    public void initPlayer() {
        circularByteBuffer = new CircularByteBuffer(100000);
        byteOutputStream = circularByteBuffer.getOutputStream();
        byteInputStream = circularByteBuffer.getInputStream();
        circularIntegerBuffer = new CircularObjectBuffer<Integer>();
        Log.v(TAG, "initPlayer thread: " + (Looper.myLooper() == Looper.getMainLooper()));

        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

        speaker = null;
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("initPlayer", String.valueOf(bufferSizeInBytes));
        // The speaker buffer is fifteen times the recorder's minimum size at 8000 Hz.
        speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                8000, AudioFormat.CHANNEL_OUT_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes * 15,
                AudioTrack.MODE_STREAM);

        speaker.setPlaybackRate(8000);
        try {
            speaker.play();
        } catch (Exception e) {
            // If playing on the voice-call stream throws, a speaker on the music stream is built
            // and started instead.
            speaker = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000, AudioFormat.CHANNEL_OUT_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes * 15,
                    AudioTrack.MODE_STREAM);
            speaker.setPlaybackRate(8000);
            speaker.play();
        }
    }

    private class AudioPlayingRunnable implements Runnable {

        @Override
        public void run() {
            // Blocks until write queues a length, then plays exactly that many bytes. An
            // interrupt ends the thread.
            while (true) {
                byte[] buffer = new byte[0];

                try {
                    buffer = new byte[circularIntegerBuffer.read().intValue()];
                } catch (InterruptedException e1) {
                    return;
                }

                try {
                    byteInputStream.read(buffer);
                    speaker.write(buffer, 0, buffer.length);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    buffer = null;
                }

            }
        }
    }
}
