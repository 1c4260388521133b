/*
 * Loads bitmaps into ImageViews through Glide, with a fade-in animation and an optional centre
 * crop. The constructor prepares a shared bitmap request builder only for a usable context. With a
 * null context, or an activity that is finishing or destroyed, both fields stay null and every
 * load call returns without doing anything. loadImage builds each request through buildRequest,
 * then adds an error drawable or, when none is given, a placeholder if one is set.
 */
package com.calvoto.videotomp3.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calvoto.videotomp3audioconverter.R;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;

public class ImageLoader2 {

    private RequestBuilder<Bitmap> requestBuilder = null;
    private CenterCrop bitmapTransform = null;
    /**
     * -1 means no placeholder. When an error drawable is given, the placeholder is not applied at
     * all.
     */
    private int placeholderId = -1;

    public ImageLoader2(Context context) {
        if (context == null) return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        requestBuilder = Glide.with(context)
                .asBitmap();
        bitmapTransform = new CenterCrop();
    }

    public void loadImage(String url, ImageView imageView, RequestListener<Bitmap> listener, Drawable errorDrawable, boolean isAdapter) {
        if (requestBuilder == null || bitmapTransform == null) return;
        RequestBuilder<Bitmap> builder = buildRequest(url, listener, isAdapter)
                .transition(GenericTransitionOptions.<Bitmap>with(R.anim.image_fade_in));

        if (builder == null) return;
        if (errorDrawable != null) {
            builder.error(errorDrawable);
        } else {
            if (placeholderId != -1) {
                builder.placeholder(placeholderId);
            }
        }

        builder.into(imageView);
    }

    /**
     * Returns a bitmap request for url with the listener attached, centre-cropped when isAdapter
     * is true. Returns null when the constructor left the builder unset.
     */
    public RequestBuilder<Bitmap> buildRequest(String url, RequestListener<Bitmap> listener, boolean isAdapter) {
        if (requestBuilder == null || bitmapTransform == null) return null;
        if (isAdapter)
            return requestBuilder.load(url)
                    .listener(listener)
                    .transform(bitmapTransform);
        else return requestBuilder.load(url)
                .listener(listener);
    }

    public void loadImage(String imageUrl, ImageView imageView, boolean isAdapter) {
        loadImage(imageUrl, imageView, null, null, isAdapter);
    }
}
