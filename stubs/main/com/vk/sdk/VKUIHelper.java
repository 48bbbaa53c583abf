// Stand-in for the VK Android SDK's activity hooks: the stand-in signs in without an activity, so
// it only keeps the current one.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity sActivity;

    public static void onCreate(Activity activity) {
        sActivity = activity;
    }

    public static void onResume(Activity activity) {
        sActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
