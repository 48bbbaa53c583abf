// Stand-in for the VK Android SDK's error; the stand-in's sign-in never fails.
package com.vk.sdk.api;

public class VKError {
}
