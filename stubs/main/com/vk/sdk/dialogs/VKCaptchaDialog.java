// Stand-in for the VK Android SDK's captcha dialog; the stand-in's sign-in never asks for one.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    public VKCaptchaDialog(VKError captchaError) {
    }

    /**
     * Shows nothing, unlike the SDK's captcha dialog.
     */
    public void show() {
    }
}
