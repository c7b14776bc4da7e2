// Stand-in for Umeng share's PlatformConfig: keeps the WeChat app id.
package com.umeng.socialize;

public class PlatformConfig {
    private static String weixinId;

    public static void setWeixin(String id, String secret) {
        // The secret is dropped here; Umeng keeps it.
        weixinId = id;
    }

    public static String getWeixinId() {
        return weixinId;
    }
}
