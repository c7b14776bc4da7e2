/*
 * Builds the four native modules that JS calls by name. It also stores the bridge context in
 * MainApplication.reactContext, so code that has no module at hand can still reach the running
 * bridge.
 */
package com.brisatix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

import ShareModule.SharePlatformModule;
import analyticsModule.AnalyticsModule;
import locationModule.LocationModule;
import recordmodule.RecordModule;

/**
 * The app's native modules, as JS finds them by name.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // This runs each time the host builds its modules, so the static field always holds the
        // newest context.
        MainApplication.reactContext = reactContext;
        return Arrays.<NativeModule>asList(
                new SharePlatformModule(reactContext),
                new AnalyticsModule(reactContext),
                new LocationModule(reactContext),
                new RecordModule(reactContext));
    }
}
