// Stand-in for the VK Android SDK's image upload parameters.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
