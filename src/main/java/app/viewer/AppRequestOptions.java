/*
 * Glide request options whose chainable setters all return AppRequestOptions, by forwarding to
 * RequestOptions and casting the result. The cast holds because the class is final and those
 * setters return this object or a clone of it. AppRequestManager relies on applyOptions to turn
 * any options it receives into this type before storing them as its defaults.
 */
package app.viewer;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {
    @NonNull
    public AppRequestOptions applyOptions(
            @NonNull BaseRequestOptions<?> options) {
        // Calls RequestOptions.apply directly rather than the override below; both end in the same
        // merge, in which only options set on the argument overwrite this object's.
        return (AppRequestOptions) super.apply(options);
    }

    // Overridden methods

    @Override
    @NonNull
    public AppRequestOptions clone() {
        // A copy carries every setting but not the lock, so locked defaults can be cloned and then
        // changed.
        return (AppRequestOptions) super.clone();
    }

    @SuppressWarnings({"unchecked", "CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions apply(
            @NonNull BaseRequestOptions<?> options) {
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    @NonNull
    public AppRequestOptions autoClone() {
        // Locks these options and makes any later setter return a changed clone instead of
        // altering this object, so shared defaults stay as they are.
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public AppRequestOptions decode(
            @NonNull Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Chooses which of the source data and the transformed resource Glide keeps on disk.
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions downsample(
            @NonNull DownsampleStrategy downsampleStrategy) {
        // Decides how a source larger than the requested size is scaled down while decoding,
        // before any transformation runs.
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions lock() {
        return (AppRequestOptions) super.lock();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions override(int overrideWidth, int overrideHeight) {
        // Width and height are in pixels and replace the size Glide would otherwise measure from
        // the target.
        return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions placeholder(
            int value) {
        return (AppRequestOptions) super.placeholder(value);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public AppRequestOptions priority(Priority priority) {
        // Orders this load against other loads waiting in Glide's queue.
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    @NonNull
    public <Y> AppRequestOptions set(Option<Y> option, @NonNull Y value) {
        // Stores the value under the option's key; a later set with the same option replaces it.
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    @NonNull
    public AppRequestOptions signature(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    @Override
    @NonNull
    public AppRequestOptions skipMemoryCache(boolean isCacheable) {
        return (AppRequestOptions) super.skipMemoryCache(isCacheable);
    }

    @Override
    @NonNull
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        // The public transform marks the transformation as required.
        return (AppRequestOptions) super.transform(transformation);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public AppRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }
}
