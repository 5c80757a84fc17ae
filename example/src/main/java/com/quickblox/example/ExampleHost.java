/*
 * Runs ExampleActivity as one phone under Robolectric. It feeds a fake microphone, starts the
 * activity and the video chat service, then advances the paused main looper by real elapsed time
 * until the activity finishes. The test passes only if the activity finished within 3 minutes and
 * recorded no failure.
 */
package com.quickblox.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quickblox.module.videochat.core.QBVideoChatService;

import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Robolectric as the phone: starts {@link ExampleActivity} as the caller or the callee (-Drole) and
 * runs the main looper, its clock in step with real time, until the activity has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String role = System.getProperty("role");
        // Fails at once unless -Drole names one of the two roles.
        Assert.assertTrue("run with -Drole=caller or -Drole=callee", "caller".equals(role) || "callee".equals(role));
        // Every read blocks 20 ms and reports the whole requested size, so AudioRecorder's loop
        // gets a full buffer about 50 times a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone: a buffer each 20 ms
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                    return size;
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        });
        Intent intent = new Intent().putExtra(ExampleActivity.ROLE, role);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // Under Robolectric, the activity's startService call is only recorded, so the service is
        // built from that recorded intent here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(QBVideoChatService.class, started).create().startCommand(0, 1); // as Android does
        // 180 s covers the worker's several 60 s waits, if each one ends early enough.
        long end = System.currentTimeMillis() + 180_000;
        for (long last = System.currentTimeMillis(), now; !activity.isFinishing() && last < end; last = now) {
            Thread.sleep(5);
            now = System.currentTimeMillis();
            // Advances the main looper's clock by the real time since the last pass, which is
            // about 5 ms. This runs posted onUi steps and delayed SDK work on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
        Assert.assertTrue("the example finished within 3 minutes", activity.isFinishing());
        // Holds whatever exception ended the activity's steps, so the failed step is named in the
        // report.
        Assert.assertNull("the example ran through", activity.failure);
    }
}
