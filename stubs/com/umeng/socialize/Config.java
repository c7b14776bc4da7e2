// Stand-in for Umeng share's Config (the share SDK is not served here).
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
}
