/*
 * Draws the activity's decor view into an ARGB bitmap of its own size and saves it as a lossless
 * PNG. It then prints the texts Host.shown finds, from the topmost layer of the content root
 * downwards. The walk stops after the first visible layer as large as the root, since everything
 * beneath that layer is covered.
 */
package com.ixritec.face.scanner.weight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher's part: starts the app as Android does, on a device with two cameras and sound,
 * for a user who granted the camera, lets 5 s pass, then writes target/start-screen.png and prints
 * the texts that show on the screen. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws IOException {
        MainActivity activity = Host.launch(true).get();
        Host.idle(5000);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which is only set once the 5 s of
        // looper time have let layout run.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The layers from the top, down to the first that covers the whole screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View layer = root.getChildAt(i);
            for (Object shown : Host.shown(layer)) {
                if (shown instanceof String) {
                    System.out.println(shown);
                }
            }
            // A visible layer of the root's full size covers all layers beneath it; its own texts
            // are already printed, so the walk ends here.
            if (layer.isShown() && layer.getWidth() == root.getWidth() && layer.getHeight() == root.getHeight()) {
                break;
            }
        }
        System.out.println("Picture: target/start-screen.png");
    }
}
