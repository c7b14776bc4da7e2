/*
 * Native module named ActionModule that maps an image URL to a file path in the app's cache.
 */
package fileModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.io.File;

/**
 * 文件模块：网络图片在本地缓存中的位置
 */
public class ActionModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext context;

    public ActionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "ActionModule";
    }

    /**
     * The file in the app's cache kept for the image at this URL.
     */
    public String getImageLocalPath(String url) {
        // The file name is the hex form of String.hashCode, so the same URL always maps to the
        // same file. The file is neither created nor checked here.
        return new File(context.getCacheDir(), "images/" + Integer.toHexString(url.hashCode())).getAbsolutePath();
    }
}
