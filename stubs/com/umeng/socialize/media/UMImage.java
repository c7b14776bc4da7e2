// Stand-in for Umeng share's UMImage: an image given by resource id, source (URL or path) or bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    private final Object source;

    public UMImage(Context context, int resId) {
        // Keeps only the resource name; Umeng loads the image itself.
        source = context.getResources().getResourceName(resId);
    }

    public UMImage(Context context, String url) {
        source = url;
    }

    public UMImage(Context context, Bitmap bitmap) {
        source = bitmap;
    }

    @Override
    public String toString() {
        return String.valueOf(source);
    }
}
