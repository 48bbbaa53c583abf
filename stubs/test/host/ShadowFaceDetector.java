// Stand-in for the device's face detector, which never finds a face under Robolectric. Its rule:
// the pixels whose colour differs clearly (by more than 96 in the sum of the R, G and B
// differences) from the top left corner's colour make a box; if there is one, it is the face, its
// centre the mid point and a third of its width the eyes distance. An image of one colour has none.
// Like the device's detector, it takes RGB_565 bitmaps only.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    @RealObject
    private FaceDetector real;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("only RGB_565 bitmaps are supported");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int corner = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int diff = Math.abs(Color.red(p) - Color.red(corner))
                        + Math.abs(Color.green(p) - Color.green(corner))
                        + Math.abs(Color.blue(p) - Color.blue(corner));
                if (diff > 96) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // At most one face is reported, even when faces has room for more, whereas the device's
        // detector can report several.
        if (right < 0 || faces.length == 0) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ReflectionHelpers.ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(face, "mMidPointX", (left + right) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", (top + bottom) / 2f);
        // The eyes distance and the confidence come from the box rule and the threshold, not from
        // measurement as on the device.
        ReflectionHelpers.setField(face, "mEyesDist", (right - left + 1) / 3f);
        ReflectionHelpers.setField(face, "mConfidence", FaceDetector.Face.CONFIDENCE_THRESHOLD);
        faces[0] = face;
        return 1;
    }
}
