/*
 * Sets Glide's default request options so that the downsampler may not decode into hardware
 * bitmaps in any request that does not override this option.
 */
package com.ixnolio.simplestgallery;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.request.RequestOptions;

public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions requestOptions = new RequestOptions().set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);
        builder.setDefaultRequestOptions(requestOptions);
    }
}
