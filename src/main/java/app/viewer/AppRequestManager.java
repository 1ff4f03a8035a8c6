/*
 * Glide request manager that hands out AppRequestBuilder for every typed request and keeps its
 * default options as AppRequestOptions. as() is the single place builders are made, and asBitmap,
 * asDrawable and both load shortcuts lead to it. setRequestOptions converts an options object of
 * any other class before storing it.
 */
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
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public void setRequestOptions(@NonNull RequestOptions options) {
        // Options of another class are merged by apply into a fresh AppRequestOptions, so the
        // stored defaults are never of another type.
        super.setRequestOptions((options instanceof AppRequestOptions)
                ? options : new AppRequestOptions().applyOptions(options));
    }

    @CheckResult
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        // Bitmap requests start from RequestManager's bitmap decode options, through as().
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @CheckResult
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // All typed builders come from here, so asBitmap and asDrawable yield AppRequestBuilder.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    public AppRequestBuilder<Drawable> loadUri(@Nullable Uri uri) {
        // A null uri is passed on unchanged as the model.
        return asDrawable().load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public AppRequestBuilder<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        // Same drawable path as loadUri, with a resource id as the model.
        return asDrawable().load(resourceId);
    }
}
