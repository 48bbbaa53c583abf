package com.ixritec.face.scanner.weight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The host's part in the tests: the device (two cameras, sound), the launcher, the clock, frames. */
final class Host {
    static final int W = 640, H = 480;

    static ActivityController<MainActivity> launch(boolean cameraGranted) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The surface is created, as a device does once the view is on screen. */
    static void createSurface(MainActivity activity) {
        SurfaceView view = (SurfaceView) activity.findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static Camera camera(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "mCam");
    }

    /** An NV21 frame: a light grey picture, with a dark square in the middle when face is set. */
    static byte[] frame(boolean face) {
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, 0, W * H, (byte) 200);
        Arrays.fill(data, W * H, data.length, (byte) 128);
        if (face) {
            for (int y = H / 2 - 80; y < H / 2 + 80; y++) {
                Arrays.fill(data, y * W + W / 2 - 80, y * W + W / 2 + 80, (byte) 40);
            }
        }
        return data;
    }

    /** One frame from the camera, then the 100 ms in which the app samples it. */
    static void feed(MainActivity activity, boolean face) {
        idle(100);
        shadowOf(camera(activity)).invokePreviewCallback(frame(face));
    }

    /** The menu's start, with the watchdog's tick that attaches the preview. */
    static void startScan(MainActivity activity) {
        activity.findViewById(R.id.menu_start).performClick();
        idle(600);
    }
}
