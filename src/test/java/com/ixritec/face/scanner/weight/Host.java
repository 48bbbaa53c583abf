/*
 * Test helpers that play the device and the user for MainActivity. launch registers two cameras,
 * an accelerometer and instant media players, then builds the activity through its launch intent.
 * idle advances the main looper's fake clock. The frame builders produce NV21 buffers for the
 * preview callback, feed delivers one, and overlay, shown and camera read the results back from
 * bitmaps, view trees and the private mCam field. shoot, analyse and startScan replay user steps
 * together with the looper time each one needs.
 */
package com.ixritec.face.scanner.weight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's part in the tests: the device (two cameras, sound), the launcher, the clock, frames. */
final class Host {
    /**
     * Preview frame size in pixels: landscape frames, 640 wide and 480 high.
     */
    static final int W = 640, H = 480;

    static ActivityController<MainActivity> launch(boolean cameraGranted) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the back camera and id 1 the front one; the tests rely on these ids when
        // checking which camera a switch opens.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Every media source reports a 300 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume and makes the window visible, so the activity
        // comes back ready for input.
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
        return frame(face ? W / 2 : -1);
    }

    /** The dark square's centre at x = faceX in the landscape frame, none when it is negative. */
    static byte[] frame(int faceX) {
        byte[] data = new byte[W * H * 3 / 2];
        // The Y plane of W * H bytes is filled at luma 200, then the interleaved chroma half-plane
        // at the neutral 128. The total is 640 * 480 * 3 / 2 = 460800 bytes.
        Arrays.fill(data, 0, W * H, (byte) 200);
        Arrays.fill(data, W * H, data.length, (byte) 128);
        if (faceX >= 0) {
            // A 160 x 160 block of luma 40 on rows 160..319 and columns faceX - 80 to faceX + 79.
            // faceX must lie within 80..560 for each row's run to stay on its own row.
            for (int y = H / 2 - 80; y < H / 2 + 80; y++) {
                Arrays.fill(data, y * W + faceX - 80, y * W + faceX + 80, (byte) 40);
            }
        }
        return data;
    }

    /** One frame from the camera, then the 100 ms in which the app samples it. */
    static void feed(MainActivity activity, byte[] frame) {
        idle(100);
        shadowOf(camera(activity)).invokePreviewCallback(frame);
    }

    /** The texts shown in a view tree, and the bitmaps of its images, in order. */
    static List<Object> shown(View view) {
        List<Object> shown = new ArrayList<Object>();
        // A hidden view adds nothing, and neither do its children. A Button is a TextView, so its
        // label counts as text.
        if (!view.isShown()) {
            return shown;
        }
        if (view instanceof TextView) {
            shown.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            shown.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown;
    }

    /** The box of the overlay's drawn pixels in iv, empty when nothing is drawn. */
    static Rect overlay(MainActivity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv)).getDrawable()).getBitmap();
        // The box starts inverted (left = width, top = height, right = bottom = 0), so the first
        // drawn pixel sets it. A lone pixel at (5, 7) yields (5, 7, 6, 8); with no drawn pixel the
        // box stays empty.
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    box.set(Math.min(box.left, x), Math.min(box.top, y),
                            Math.max(box.right, x + 1), Math.max(box.bottom, y + 1));
                }
            }
        }
        return box;
    }

    /** The shot from the photo button, then the analysis. */
    static void shoot(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.photo).performClick();
        analyse(activity);
    }

    /** The analysis after a shot: its ring, filled in real time, then the 5.2 s to the card. */
    static void analyse(MainActivity activity) throws InterruptedException {
        DonutProgress progress = (DonutProgress) activity.findViewById(R.id.donut_progress);
        // The ring advances in real time, so this sleeps 50 ms and runs posted work until the ring
        // reaches 100 or 10 s have passed.
        for (int i = 0; i < 200 && progress.getProgress() < 100; i++) {
            Thread.sleep(50);
            idle(0);
        }
        idle(5200);
    }

    /** The menu's start, with the watchdog's tick that attaches the preview. */
    static void startScan(MainActivity activity) {
        activity.findViewById(R.id.menu_start).performClick();
        idle(600);
    }
}
