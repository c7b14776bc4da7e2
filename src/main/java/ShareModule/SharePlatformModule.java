/*
 * Exposes a React Native method that shares a web link card through the Umeng share SDK and
 * reports the outcome through a JS promise. share maps the JS platform name to a share target and
 * builds a UMWeb with the title, description and a thumbnail from getImage. It then starts the
 * share from the current activity. The inner ShareListener holds the promise: it resolves with
 * true on success and rejects on error or cancel.
 */
package ShareModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.brisatix.MainApplication;
import com.brisatix.R;

import fileModule.ActionModule;

import java.io.FileInputStream;

/**
 * Native module registered under the name returned by getName; JS calls share with plain strings
 * and a promise.
 */
public class SharePlatformModule extends ReactContextBaseJavaModule {
    Context context;
    public SharePlatformModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "SharePlatformModule";
    }

    @ReactMethod
    public void share(String platform_type, String title, String content, String img_src, String link_src,final Promise promise) {
        Log.i("分享参数platform_type", "share: "+platform_type);
        Log.i("分享参数title", "share: "+title);
        Log.i("分享参数content", "share: "+content);
        Log.i("分享参数img_src", "share: "+img_src);
        Log.i("分享参数link_src", "share: "+link_src);
        Log.i("分享参数promise", "share: "+promise);
        ShareAction share = new ShareAction(getCurrentActivity());
        Config.DEBUG = true;
        // This array and types are parallel: the name at index i selects the media at the same
        // index, so both must keep the same order and length.
        SHARE_MEDIA[] media = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
        };
        String[] types = new String[]{
                "weixin",
                "weixinCircle",
                "qq",
                "qq_zone"
        };
        // The match is exact and case-sensitive, for example "qq_zone" selects QZONE. If no name
        // matches, no platform is set on the action.
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(platform_type)) {
                share.setPlatform(media[i]);
                break;
            }
        }
        // The promise is settled only through this listener, so share returns before the outcome
        // is known.
        share.setCallback(new ShareListener(promise));

        // Passing false always takes the URL branch of getImage, so the thumbnail is loaded from
        // img_src as given, or is the launcher icon when img_src is null or empty.
        UMImage finalImage = getImage(img_src,false);

        UMWeb web = new UMWeb(link_src);
        web.setTitle(title);
        web.setThumb(finalImage);
        web.setDescription(content);

        share.withMedia(web);
        Log.e("share: ", "走到这不了？");
        share.share();
    }
    /**
     * Builds the thumbnail. An empty or null source falls back to the app icon. With isPureImage,
     * the image is first read from a local path that ActionModule resolves. Any failure in that
     * read drops back to loading img_src directly.
     */
    private UMImage getImage(String img_src,boolean isPureImage){
        UMImage finalImage;
        if (img_src == null || img_src.equals("")) {
            finalImage = new UMImage(context, R.drawable.ic_launcher);
        } else {
            if(isPureImage){
                try {
                    ActionModule actionModule = new ActionModule((ReactApplicationContext) MainApplication.reactContext);
                    String localString =  actionModule.getImageLocalPath(img_src);
                    FileInputStream fis = new FileInputStream(localString);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    finalImage = new UMImage(context, bitmap);
                } catch (Exception e) {
                    finalImage = new UMImage(context, img_src);
                }
            }else{
                finalImage = new UMImage(context, img_src);
            }
        }
        return finalImage;
    }


    //分享回调
    class ShareListener implements UMShareListener {
        /**
         * Promise handed in from share; the success, error and cancel callbacks each settle it.
         */
        private Promise promise;
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Log.i("android分享", " 分享开始啦");
        }

        public ShareListener(Promise p) {
            this.promise = p;
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Log.i("android分享", platform + " 分享成功啦");
            promise.resolve(true);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.i("android分享", platform + " 分享 失败 啦");
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
            // The error code string is always "exception"; the message is the throwable's message,
            // or null when none was passed.
            promise.reject("exception", t != null ? t.getMessage() : null);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Log.i("android分享", platform + " 分享取消了");
            // A new Throwable carries no message, so a cancel rejects with the code "exception"
            // and a null message.
            Throwable throwable = new Throwable();
            promise.reject("exception", throwable.getMessage());
        }
    }
}
