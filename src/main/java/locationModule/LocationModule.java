/*
 * Gives React Native JavaScript the device's location: startLocation starts the application's
 * shared Baidu LocationClient and attaches a listener, and the first fix that carries a city name
 * is sent to JavaScript as a locationNotification event with string fields. The listener then
 * stops the client and unregisters itself. Fixes without a city are only logged, so tracking keeps
 * running until one arrives. The context fields are static, so each constructed module replaces
 * the values that every instance uses.
 */
package locationModule;

import android.content.Context;
import android.location.Geocoder;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.brisatix.MainApplication;

public class LocationModule extends ReactContextBaseJavaModule {

    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        rContext = reactContext;

    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name.
        return "LocationModule";
    }

    private static Context context;
    private static ReactContext rContext;
    private static LocationManager locationManager; //定位管理器
    private static LocationClient mLocationClient = null;
    private static Geocoder geocoder;
    private static String cityName;

    @ReactMethod
    public void startLocation() {
        // Reuses the application's shared client. Each call registers a listener, which removes
        // itself once it has reported a city.
        mLocationClient = MainApplication.mLocationClient;
        mLocationClient.start();
        mLocationClient.registerLocationListener(new MyLocationListener());
    }

    private void emitNoticeWithParas(String noticeName, WritableMap params) {
        Log.d("BBBBBBB",noticeName+" || "+params.toString());
        // Pushes the map to JavaScript listeners subscribed to noticeName through the device event
        // emitter; rContext comes from the latest constructor call.
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(noticeName, params);
    }

    public class MyLocationListener extends BDAbstractLocationListener {
        /**
         * Called by the client for each fix; the coordinates are logged even when no city was
         * resolved.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
//Receive Location
            double latitude = location.getLatitude();    //获取纬度信息
            double longitude = location.getLongitude();    //获取经度信息
            String city = location.getCity();
            Log.d("AAAAAA", " || " + city + "onReceiveLocation: " + latitude + " || "+longitude);
            // 拿到城市后，发送定位结果并停止定位
            if (city != null) {
                WritableMap params = Arguments.createMap();
                params.putString("errorCode", "0");
                params.putString("msg", "成功");
                params.putString("city", city);
                // Coordinates go out as strings built by concatenation, e.g. 31.2304 becomes
                // "31.2304"; errorCode is likewise the string "0".
                params.putString("latitude", ""+latitude);
                params.putString("longitude", ""+longitude);

                emitNoticeWithParas("locationNotification", params);
                // Stops the shared client assigned in startLocation, then detaches this listener
                // so it receives no further fixes.
                mLocationClient.stop();
                mLocationClient.unRegisterLocationListener(this);
            }
        }
    }
}
