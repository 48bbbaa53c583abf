// Stand-in for the VK Android SDK's access token: the stand-in's sign-in hands one out.
package com.vk.sdk;

public class VKAccessToken {
}
