// Stand-in for Umeng share's ShareAction: there is no share service here, so it logs what it
// shares and reports the outcome to the callback (onStart, then onResult; onError without a
// platform).
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private UMWeb web;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void share() {
        if (platform == null) {
            listener.onError(null, new Throwable("没有选择分享平台"));
            return;
        }
        // Reports success at once without opening any app; Umeng reports only after the target app
        // returns.
        listener.onStart(platform);
        Log.i("ShareAction", "share to " + platform + ": " + web);
        listener.onResult(platform);
    }
}
