package com.quickblox.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric as the phone: starts {@link ExampleActivity} as the caller or the callee (-Drole) and
 * runs the main looper until the activity has finished, 3 minutes at most.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String role = System.getProperty("role");
        Assert.assertTrue("run with -Drole=caller or -Drole=callee", "caller".equals(role) || "callee".equals(role));
        Camera.CameraInfo front = new Camera.CameraInfo(); // the phone's front camera
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // its microphone: a buffer every 20 ms
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });

        Intent intent = new Intent().putExtra(ExampleActivity.ROLE, role);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) { // Android creates the service the activity starts
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                    .create().startCommand(0, 1);
        }
        long end = System.currentTimeMillis() + 180_000;
        for (long last = System.currentTimeMillis(), now; !activity.isFinishing() && last < end; last = now) {
            Thread.sleep(5);
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); // the clock goes as a phone's
        }
        Assert.assertTrue("the example finished in time", activity.isFinishing());
        Assert.assertNull("the example ran through", activity.failure);
    }
}
