/*
 * Robolectric tests of picking a photo from the gallery while scanning. pick() starts a scan,
 * clicks the gallery button and answers the picker with a given result across a pause and resume.
 * It then waits for the face search's dialog. Photos are JPEGs on disk, either indexed by a stub
 * media store with their file path or served only as a content stream. The tests check the found
 * and not-found dialogs, the crop handed to the analysis, and that the camera comes back when
 * nothing usable is picked.
 */
package com.ixritec.face.scanner.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private MainActivity activity;

    /** A photo saved as a file: light grey, with a dark square as the face when face is set. */
    private static File file(boolean face) throws IOException {
        // 300 x 400 light grey. setPixels with stride 100 writes the 100 x 100 dark block at x
        // 100..199, y 150..249, centred on the photo's centre (150, 200).
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        if (face) {
            int[] dark = new int[100 * 100];
            Arrays.fill(dark, Color.DKGRAY);
            photo.setPixels(dark, 0, 100, 100, 150, 100, 100);
        }
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The picker's answer: a photo kept by the media store with its file path. */
    private static Intent photo(boolean face) throws IOException {
        File file = file(face);
        Context context = RuntimeEnvironment.getApplication();
        // The stub provider answers the media authority, so the insert returns a content URI whose
        // DATA column holds the file path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        return new Intent().setData(context.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** The gallery button while scanning, the picker's result on return, and the search's dialog. */
    private AlertDialog pick(Intent result, int resultCode) throws InterruptedException {
        ActivityController<MainActivity> controller = Host.launch(true);
        activity = controller.get();
        Host.idle(5000);
        Host.startScan(activity);
        activity.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery click starts a chooser whose wrapped EXTRA_INTENT must be the ACTION_PICK
        // itself.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is delivered between pause and resume, the order Android uses when the picker
        // returns, so the camera is released and taken again around it.
        controller.pause();
        shadowOf(activity).receiveResult(picker.intent, resultCode, result);
        controller.resume();
        Host.idle(500);
        // The search needs real time to finish. The loop therefore sleeps and drains the looper
        // while a ProgressDialog is the latest one, at most 200 x 50 ms = 10 s. The dialog
        // returned is the one that follows, or null when none was shown.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            Host.idle(0);
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aPhotoWithAFaceIsFoundAndItsOkTakesTheShotFromIt() throws Exception {
        AlertDialog found = pick(photo(true), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.found), shadowOf(found).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_gallery).getVisibility());

        // OK on the found dialog takes the shot from the photo; the 150 x 150 crop is wider than
        // the 100 px dark square.
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Bitmap face = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cutface)).getDrawable()).getBitmap();
        assertEquals(150, face.getWidth());
        assertEquals(150, face.getHeight());
        Host.analyse(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tresult)).getText().toString().endsWith(" kg"));
        assertNotNull(ReflectionHelpers.getField(activity, "bitmap"));
    }

    @Test
    public void aPhotoFromAProviderWithoutAFilePathIsReadFromItsUri() throws Exception {
        Uri cloud = Uri.parse("content://cloud/photo/1");
        // Only a stream is registered for this URI, with no media store row, so the photo can only
        // be read through the content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(cloud, new FileInputStream(file(true)));
        AlertDialog found = pick(new Intent().setData(cloud), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.found), shadowOf(found).getMessage().toString());
    }

    @Test
    public void aPhotoOfOneColourIsNotFoundAndTheCameraComesBack() throws Exception {
        AlertDialog notFound = pick(photo(false), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.notfound), shadowOf(notFound).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_camera).getVisibility());
        // After a failed search, a face frame must make the photo button opaque again, so frames
        // reach the detection once more.
        Host.feed(activity, Host.frame(true));
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0);
    }

    @Test
    public void aCancelledPickBringsTheCameraBack() throws Exception {
        // A cancelled pick shows no dialog at all, so pick returns null.
        assertNull(pick(null, Activity.RESULT_CANCELED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_camera).getVisibility());
        Host.feed(activity, Host.frame(true));
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0);
    }
}
