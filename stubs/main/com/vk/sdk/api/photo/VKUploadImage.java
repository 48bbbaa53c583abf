// Stand-in for the VK Android SDK's image to upload: it keeps the bitmap for the share dialog.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    public final Bitmap mImageData;

    /**
     * params is dropped here, whereas the SDK keeps it.
     */
    public VKUploadImage(Bitmap data, VKImageParameters params) {
        mImageData = data;
    }
}
