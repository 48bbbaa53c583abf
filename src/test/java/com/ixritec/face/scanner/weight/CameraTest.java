/*
 * Robolectric tests of the scanning screen, driven through Host. Each test launches MainActivity
 * with the camera granted, lets the startup run and starts a scan. It then pushes synthetic NV21
 * frames into the camera's preview callback and reads back the views, private fields and shadow
 * states. Frames with a dark square stand for a face and plain grey ones for none. The tests cover
 * the shot, the analysis, the back key, camera switching, tilt, the preview watchdog and the
 * pause/resume lifecycle.
 */
package com.ixritec.face.scanner.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Brings the activity to the scanning state: the 5 s of looper time let the startup work end
     * before the menu's start button is clicked.
     */
    private static MainActivity scanning() {
        MainActivity activity = Host.launch(true).get();
        Host.idle(5000);
        Host.startScan(activity);
        return activity;
    }

    @Test
    public void scanFindsTheFaceInAFrameAndShowsTheHintWithoutOne() {
        MainActivity activity = scanning();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());

        // A face centred in the frame must put the overlay box at the surface's centre, within 3
        // px on each axis, and make the photo button fully opaque.
        Host.feed(activity, Host.frame(true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv).getVisibility());
        Rect box = Host.overlay(activity);
        View surface = activity.findViewById(R.id.surface_camera);
        assertEquals(surface.getWidth() / 2f, box.exactCenterX(), 3);
        assertEquals(surface.getHeight() / 2f, box.exactCenterY(), 3);
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_anal).getVisibility());

        // Without a face the hint shows and the photo button drops to half opacity, so the
        // button's alpha tells the two states apart.
        Host.feed(activity, Host.frame(false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_anal).getVisibility());
        assertEquals(0.5f, activity.findViewById(R.id.photo).getAlpha(), 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void scanFindsTheFaceInALandscapeFrame() {
        MainActivity activity = scanning();
        Host.feed(activity, Host.frame(true));
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0);
    }

    @Test
    public void shotShowsAWeightThenTheCapturedResultCard() throws InterruptedException {
        MainActivity activity = scanning();
        Host.feed(activity, Host.frame(true));
        // The weight is read back as text; its "N kg" pattern and the 20 to 120 range are all the
        // test requires of the number.
        activity.findViewById(R.id.photo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anal).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.cutface_anal)).getDrawable());
        String weight = ((TextView) activity.findViewById(R.id.tresult)).getText().toString();
        assertTrue(weight, weight.matches("\\d+ kg"));
        int kilos = Integer.parseInt(weight.replace(" kg", ""));
        assertTrue(weight, kilos >= 20 && kilos <= 120);

        // After the analysis, the card bitmap kept in the field bitmap must match mask2's width
        // and have the colour 0xFF1565C0 at (1, 1). The end player must have left PREPARED, the
        // state it keeps when the analysis is cut short.
        Host.analyse(activity);
        assertEquals(100, ((DonutProgress) activity.findViewById(R.id.donut_progress)).getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        Bitmap card = ReflectionHelpers.getField(activity, "bitmap");
        View mask2 = activity.findViewById(R.id.mask2);
        assertEquals(mask2.getWidth(), card.getWidth());
        assertEquals(0xFF1565C0, card.getPixel(1, 1));
        android.media.MediaPlayer end = ReflectionHelpers.getField(activity, "end");
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(end).getState());
    }

    @Test
    public void backDuringTheAnalysisEndsItAndTheNextGameStartsAfresh() throws InterruptedException {
        MainActivity activity = scanning();
        Host.feed(activity, Host.frame(true));
        activity.findViewById(R.id.photo).performClick();
        // The ring fills in real time, so the real sleep lets the analysis get under way before
        // back is pressed midway.
        Thread.sleep(500);
        Host.idle(0);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        Thread.sleep(500);
        // Waiting past the 5.2 s the card needs shows that back cancelled the rest: the ring is
        // back at 0 and the end sound stays unplayed in PREPARED.
        Host.idle(5200);
        assertEquals(0, ((DonutProgress) activity.findViewById(R.id.donut_progress)).getProgress());
        android.media.MediaPlayer end = ReflectionHelpers.getField(activity, "end");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(end).getState());

        Host.startScan(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
    }

    @Test
    public void shotWithoutAFaceDoesNothing() {
        MainActivity activity = scanning();
        Host.feed(activity, Host.frame(false));
        activity.findViewById(R.id.photo).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.anal).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.tresult)).getText().toString());
    }

    @Test
    public void switchOpensTheOtherCameraWhoseFramesAreNotMirrored() {
        MainActivity activity = scanning();
        // faceX = 120 lies left of the frame's centre at 320. The portrait screen shows frame x
        // along y, so on the first camera the box falls below half height. After the switch to
        // camera 0, whose frames are not mirrored, the box falls above half height.
        Host.feed(activity, Host.frame(120));
        Rect front = Host.overlay(activity);
        Camera first = Host.camera(activity);

        activity.findViewById(R.id.useOtherCamera).performClick();
        assertTrue(shadowOf(first).isReleased());
        // The switch must release the first camera and open id 0, the back camera registered by
        // Host.launch.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Host.feed(activity, Host.frame(120));
        Rect back = Host.overlay(activity);
        int height = activity.findViewById(R.id.surface_camera).getHeight();
        assertTrue(front.centerY() > height / 2);
        assertTrue(back.centerY() < height / 2);
    }

    @Test
    public void tiltShowsTheResetHintWhileScanning() {
        MainActivity activity = scanning();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Accelerometer (-6, 7, 0) is about 41 degrees off upright (atan 6/7) and must show the
        // reset hint; (1, 9, 0), about 6 degrees, must hide it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-6, 7, 0}).build());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1, 9, 0}).build());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reset).getVisibility());
    }

    @Test
    public void watchdogReattachesAStalledPreviewOnly() {
        MainActivity activity = scanning();
        Camera camera = Host.camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview is stopped outside the app. Frames still delivered to the callback must not
        // restart it; only the timed check within the next second does.
        camera.stopPreview();
        for (int i = 0; i < 10; i++) {
            Host.feed(activity, Host.frame(false));
        }
        assertFalse(shadowOf(camera).isPreviewing());
        Host.idle(1000);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void pauseReleasesCameraAndSensorResumeTakesThemAgainAndDestroyEndsTheFrameLoop() {
        ActivityController<MainActivity> controller = Host.launch(true);
        MainActivity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Camera first = Host.camera(activity);
        // Pause must release the camera and drop the activity as a sensor listener, and resume
        // must open a fresh camera and listen again. Destroy must remove findUpdater from findHdl,
        // so that no frame loop outlives the activity.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertNotSame(first, Host.camera(activity));
        assertFalse(shadowOf(Host.camera(activity)).isReleased());
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause().stop().destroy();
        assertFalse(activity.findHdl.hasCallbacks(activity.findUpdater));
    }
}
