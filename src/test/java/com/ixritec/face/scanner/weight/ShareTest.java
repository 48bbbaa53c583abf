/*
 * Robolectric tests of the sharing buttons on the result card and on the menu. Helpers bring the
 * activity to the menu or to a finished result card, grant storage, register installed apps for an
 * intent and capture the next activity a click starts. The tests check that a share asks for
 * storage before anything else and that the card is saved under the public Pictures folder and
 * sent. They also check that each social button targets its app when installed and its web page
 * otherwise.
 */
package com.ixritec.face.scanner.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private MainActivity activity;

    private void menu() {
        activity = Host.launch(true).get();
        Host.idle(5000);
    }

    /**
     * Launch, start a scan, feed a face frame and shoot, leaving the analysed result card on
     * screen.
     */
    private void resultCard() throws InterruptedException {
        menu();
        Host.startScan(activity);
        Host.feed(activity, Host.frame(true));
        Host.shoot(activity);
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An app of that package installed on the device, answering the intent. */
    private void install(String packageName, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Registered with the shadow package manager, so queries for an equal intent now resolve
        // to this package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the VK share dialog shows, 200 ms after its button (the sign-in's turn). */
    private List<Object> vkDialog(int id) {
        activity.findViewById(id).performClick();
        // The 200 ms give the sign-in step its turn before the dialog fragment is looked up by its
        // tag.
        Host.idle(200);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("VK_SHARE_DIALOG");
        return Host.shown(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void resultSharesAskForStorageFirstThenSendTheSavedCard() throws InterruptedException {
        resultCard();
        ShadowActivity shadow = shadowOf(activity);
        // Without the storage permission, the click must start no send and must request the
        // permission with code 109; nothing else is started.
        assertNotEquals(Intent.ACTION_SEND, click(R.id.share).getAction());
        assertNull(shadow.getNextStartedActivity());
        assertEquals(109, shadow.getLastRequestedPermission().requestCode);

        grantStorage();
        Intent send = click(R.id.share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is post_title, post_desc and applink joined by single spaces. The stream must
        // point at a decodable image in the folder string's directory under the public Pictures
        // directory.
        assertEquals(activity.getString(R.string.post_title) + " " + activity.getString(R.string.post_desc)
                + " " + activity.getString(R.string.applink), send.getStringExtra(Intent.EXTRA_TEXT));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.folder)), file.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));

        assertEquals(Intent.ACTION_CHOOSER, click(R.id.in).getAction());
        install("com.instagram.android", new Intent(Intent.ACTION_SEND).setType("image/*"));
        assertEquals("com.instagram.android", click(R.id.in).getPackage());

        // Saving to the gallery must send a media scan as the last broadcast and show the saved
        // message.
        activity.findViewById(R.id.gal).performClick();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(activity.getString(R.string.saved),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void vkShareOfTheResultShowsTheCardInTheShareDialog() throws InterruptedException {
        resultCard();
        grantStorage();
        List<Object> shown = vkDialog(R.id.vk);
        assertEquals(activity.getString(R.string.post_desc), shown.get(0));
        assertEquals(activity.getString(R.string.post_title), shown.get(1));
        // assertSame: the dialog must show the very card bitmap kept in the field, not an equal
        // one.
        assertSame(ReflectionHelpers.getField(activity, "bitmap"), shown.get(2));
    }

    @Test
    public void vkMenuShareShowsTheLauncherIconAndTheMenuText() {
        menu();
        grantStorage();
        List<Object> shown = vkDialog(R.id.vk_menu);
        assertEquals(activity.getString(R.string.post_text_vk), shown.get(0));
        assertEquals(activity.getString(R.string.app_name), shown.get(1));
        // From the menu there is no card, so the image only has to be some bitmap.
        assertTrue(shown.get(2) instanceof Bitmap);
    }

    @Test
    public void facebookAndTwitterUseTheirAppsOrElseTheirWebPages() {
        menu();
        grantStorage();
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // With no apps installed, both buttons must open web pages; the Facebook sharer gets the
        // Play Store details link of this package.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + link, click(R.id.fb_menu).getDataString());
        assertEquals("https://twitter.com/intent/tweet?text=" + activity.getString(R.string.post_text),
                click(R.id.tw_menu).getData().toString());

        // Handlers for a plain-text send and for any send make the buttons target those packages,
        // with the store link or twitter_desc as EXTRA_TEXT.
        install("com.facebook.katana", new Intent(Intent.ACTION_SEND).setType("text/plain"));
        install("com.twitter.android", new Intent(Intent.ACTION_SEND));
        Intent facebook = click(R.id.fb_menu);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(link, facebook.getStringExtra(Intent.EXTRA_TEXT));
        Intent twitter = click(R.id.tw_menu);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals(activity.getString(R.string.twitter_desc), twitter.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAndMoreTestsOpenTheMarketOrElseTheWebPage() {
        menu();
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // market and browser handlers must be installed for the clicks to go through.
        shadowOf(activity.getApplication()).checkActivities(true);
        String details = "market://details?id=" + activity.getPackageName();
        String search = "http://play.google.com/store/search?q=pub:IxriTec";
        install("com.android.vending", new Intent(Intent.ACTION_VIEW, Uri.parse(details)));
        install("com.android.browser", new Intent(Intent.ACTION_VIEW, Uri.parse(search)));
        assertEquals(details, click(R.id.rate_menu).getDataString());
        assertEquals(search, click(R.id.menu_more).getDataString());
    }
}
