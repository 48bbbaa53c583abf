// Stand-in for the device's YuvImage.compressToJpeg, which Robolectric leaves empty: it turns the
// NV21 frame's rect into a JPEG of the given quality.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // The data is always read as NV21, whatever format the image was built with; the device
        // also accepts YUY2.
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int chroma = strides[0] * real.getHeight();
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                // A rect outside the frame is not checked here, whereas the device's version
                // throws IllegalArgumentException for it.
                int px = rect.left + x, py = rect.top + y;
                int lum = (data[py * strides[0] + px] & 0xff) - 16;
                int uv = chroma + (py / 2) * strides[1] + (px / 2) * 2;
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                colors[y * rect.width() + x] = Color.rgb(
                        clamp(1.164f * lum + 1.596f * v),
                        clamp(1.164f * lum - 0.813f * v - 0.391f * u),
                        clamp(1.164f * lum + 2.018f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
