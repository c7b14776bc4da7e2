/*
 * Sets up Umeng analytics, the WeChat platform key and a location client once per process, then
 * gives the React Native host a single package of modules. The location client is configured to
 * return addresses but is not started here, so whatever uses the shared field starts it.
 * AppPackage writes the bridge context back into reactContext when the host builds its modules.
 */
package com.brisatix;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.util.Arrays;
import java.util.List;

import Consts.Constants;

/**
 * Sets up the SDKs and the React Native host with the app's package of modules.
 */
public class MainApplication extends Application implements ReactApplication {
    // Set by AppPackage when the modules are built.
    public static ReactContext reactContext;
    /**
     * Shared by code that needs a location fix. It is set in onCreate, so it is null until the
     * application has been created.
     */
    public static LocationClient mLocationClient;

    /**
     * The bridge is built from getPackages. AppPackage is the only package, so every native module
     * JS can call comes from it.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new AppPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.init(this, Constants.UMENG_APP_ID, Constants.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
        // 页面由 JS 的 enterPage / leavePage 统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        PlatformConfig.setWeixin(Constants.WECHAT_APP_ID, null);
        //定位：需要地址（城市）
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }
}
