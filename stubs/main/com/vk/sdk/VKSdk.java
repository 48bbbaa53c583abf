// Stand-in for the VK Android SDK's sign-in (a service these machines can't reach): there is no
// session at first; authorize signs in at once and hands the listener a new token.
package com.vk.sdk;

public class VKSdk {
    private static VKSdkListener sListener;
    private static VKAccessToken sToken;

    /**
     * Here appId is ignored, as is the scope passed to authorize.
     */
    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
    }

    public static boolean wakeUpSession() {
        return sToken != null;
    }

    public static void authorize(String... scope) {
        sToken = new VKAccessToken();
        if (sListener != null) {
            sListener.onReceiveNewToken(sToken);
        }
    }
}
