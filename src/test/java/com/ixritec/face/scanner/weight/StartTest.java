/*
 * Robolectric tests of how MainActivity starts: each test launches it through Host.launch and
 * inspects it through shadows. One test follows the camera permission path: a first request, a
 * repeat request from the allow button, then a granted result that must end on a screen with the
 * menu. Another checks the loading view, the menu and the tip after idling, then builds the
 * preview surface and expects the camera to open and preview. The last ties the activity's tracker
 * to the application's APP_TRACKER.
 */
package com.ixritec.face.scanner.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutCameraTheRequestScreenAsksAndAGrantRecreatesIntoTheMainScreen() {
        ActivityController<MainActivity> controller = Host.launch(false);
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // The request code 108 is checked here and sent back with the result below, so both must
        // match the code the activity uses.
        assertEquals(108, first.requestCode);
        assertNotNull(activity.findViewById(R.id.allow_but));

        activity.findViewById(R.id.allow_but).performClick();
        // Clicking allow must issue a new request object rather than leave the first one as the
        // last request.
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(108, shadow.getLastRequestedPermission().requestCode);

        // The grant comes before the result callback, so any permission check made while handling
        // that callback finds CAMERA held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(108, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(10);
        assertNotNull(controller.get().findViewById(R.id.menu));
    }

    @Test
    public void withCameraTheMainScreenShowsTheMenuAndATipAndStartsThePreview() {
        MainActivity activity = Host.launch(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        Host.idle(5000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_inner).getVisibility());
        String tip = ((TextView) activity.findViewById(R.id.tip)).getText().toString();
        // Any entry of the tips array passes, so the test does not depend on which tip is shown.
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));

        Host.createSurface(activity);
        // The camera is only expected to be open after Host.createSurface, and it must be camera
        // id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
    }

    @Test
    public void analyticsGoThroughTheAppsOneTracker() {
        MainActivity activity = Host.launch(true).get();
        GoogleAnalyticsApp app = (GoogleAnalyticsApp) activity.getApplication();
        assertSame(activity.newTracker, app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER));
        assertEquals(activity.getString(R.string.ga_tracking_id), activity.newTracker.get("&tid"));
    }
}
