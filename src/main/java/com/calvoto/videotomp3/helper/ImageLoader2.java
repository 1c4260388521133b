package com.calvoto.videotomp3.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calvoto.videotomp3audioconverter.R;
import com.bumptech.glide.cOM7_2;

public class ImageLoader2 {

    private com.bumptech.glide.nuL_2<String> requestBuilder = null;
    private com.bumptech.glide.load.resource.bitmap.void_ bitmapTransform = null;
    private static final com.bumptech.glide.load.LPT4.else_<String, com.bumptech.glide.load.LPT4.switch_> cache = new com.bumptech.glide.load.LPT4.else_<>(150);
    private int placeholderId = -1;

    /**
     * A null context, or an activity that is finishing or destroyed, leaves both fields null, so
     * every later load does nothing.
     */
    public ImageLoader2(Context context) {
        if (context == null) return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        requestBuilder = cOM7_2.ԁ(context)
                .ຜ(String.class).ի();
        bitmapTransform = new com.bumptech.glide.load.resource.bitmap.void_(cOM7_2.ຜ(context).ຜ());
    }

    /**
     * Returns silently when the constructor bailed out. errorDrawable takes precedence;
     * placeholderId is applied only when it is not -1.
     */
    public void loadImage(String url, ImageView imageView, com.bumptech.glide.cOM7.switch_<String, Bitmap> key, Drawable errorDrawable, boolean isAdapter) {
        if (requestBuilder == null || bitmapTransform == null) return;
        com.bumptech.glide.Com8_2 builder = buildRequest(url, key, isAdapter)
                .ຜ(R.anim.image_fade_in);

        if (builder == null) return;
        if (errorDrawable != null) {
            builder.ຜ(errorDrawable);
        } else {
            if (placeholderId != -1) {
                builder.ԁ(placeholderId);
            }
        }

        builder.ຜ(imageView);
    }

    /**
     * Returns null when the loader was not initialised. Only when isAdapter is true is
     * bitmapTransform added to the request.
     */
    public com.bumptech.glide.Com8_2 buildRequest(String url, com.bumptech.glide.cOM7.switch_<String, Bitmap> key, boolean isAdapter) {
        if (requestBuilder == null || bitmapTransform == null) return null;
        if (isAdapter)
            return requestBuilder.ຜ(url)
                    .ຜ(key)
                    .ຜ(new com.bumptech.glide.load.resource.bitmap.switch_[]{bitmapTransform});
        else return requestBuilder.ຜ(url)
                .ຜ(key);
    }

    public void loadImage(String imageUrl, ImageView imageView, boolean isAdapter) {
        loadImage(imageUrl, imageView, null, null, isAdapter);
    }
}
