/*
 * Robolectric tests of the menu. Every way out of a scan must return to a reset menu, and the back
 * key on the menu must finish the activity. The ads must be requested at launch, with a cover
 * hiding the menu until the interstitial loads.
 */
package com.ixritec.face.scanner.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void repeatBackBack2AndTheBackKeyReturnToTheMenuWhichBackCloses() {
        MainActivity activity = Host.launch(true).get();
        Host.idle(5000);
        DonutProgress progress = (DonutProgress) activity.findViewById(R.id.donut_progress);
        // View.NO_ID stands for the system back key. The progress is set to 40 before each exit so
        // that its reset to 0 can be seen. Each exit must also clear needScan and show a tip from
        // the tips array.
        for (int id : new int[]{R.id.repeat, R.id.back, R.id.back2, View.NO_ID}) {
            Host.startScan(activity);
            progress.setProgress(40);
            if (id == View.NO_ID) {
                activity.onBackPressed();
            } else {
                activity.findViewById(id).performClick();
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_camera).getVisibility());
            assertEquals(0, progress.getProgress());
            assertFalse((Boolean) ReflectionHelpers.getField(activity, "needScan"));
            String tip = ((TextView) activity.findViewById(R.id.tip)).getText().toString();
            assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
        }
        // The menu key is consumed without finishing the activity; only back on the menu closes
        // it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsAreAskedForAndALoadedInterstitialHidesTheCover() {
        MainActivity activity = Host.launch(true).get();
        assertTrue(activity.interstitial.isLoading());
        assertTrue(((AdView) activity.findViewById(R.id.adVi)).isLoading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        // The interstitial's listener is called by hand, as a finished load would call it, which
        // must hide the cover and reveal menu_inner.
        activity.interstitial.getAdListener().onAdLoaded();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_inner).getVisibility());
    }
}
