package app.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import o1.m_2;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull o1.h lifecycle,
            @NonNull m_2 treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public void s(@NonNull r1.g_2 options) {
        // Plain options are wrapped so that stored defaults are always AppRequestOptions.
        super.s((options instanceof AppRequestOptions)
                ? options : new AppRequestOptions().applyOptions(options));
    }

    @CheckResult
    @Override
    public RequestBuilder m() {
        // Bitmap requests start from RequestManager.n, the shared default options.
        return (AppRequestBuilder<Bitmap>) l(Bitmap.class).z_3(RequestManager.n);
    }

    @CheckResult
    @Override
    public RequestBuilder n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @CheckResult
    @Override
    public RequestBuilder l(Class resourceClass) {
        // All typed builders come from here, so m and n yield AppRequestBuilder.
        return new AppRequestBuilder<>(d, this, resourceClass, e);
    }

    @NonNull
    public AppRequestBuilder<Drawable> loadUri(@Nullable Uri uri) {
        // A null uri is passed on unchanged to the builder.
        return (AppRequestBuilder<Drawable>) n().F(uri);
    }

    @NonNull
    @CheckResult
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public RequestBuilder p(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (AppRequestBuilder<Drawable>) n().G(resourceId);
    }
}
