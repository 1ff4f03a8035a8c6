/*
 * Narrows the return type of Glide's chainable request builder so that calls made on an
 * AppRequestBuilder keep returning AppRequestBuilder. Each override forwards to the same
 * RequestBuilder method and casts its result. The cast holds because those methods return either
 * this builder or a clone of it, and clone keeps the runtime class. AppRequestManager.as creates
 * these builders, so requests built through that manager carry this type along the whole chain.
 */
package app.viewer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import android.graphics.Bitmap;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    public AppRequestBuilder(
            @NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Gives callers a center-crop call that already returns this type; centerCrop itself is not
     * overridden here, so its result needs the cast.
     */
    @NonNull
    public AppRequestBuilder<TranscodeType> asCenterCrop() {
        // Pairs the CENTER_OUTSIDE downsample strategy with the CenterCrop transformation.
        return (AppRequestBuilder<TranscodeType>) centerCrop();
    }

    // Overridden methods

    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // A copy lets a shared builder serve as a template, since changes to the copy do not reach
        // the original.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> placeholder(int value) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(value);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> signature(
            @Nullable Key signature) {
        // The key becomes part of Glide's cache key, so changing it makes Glide load again instead
        // of reusing a cached result for the same model.
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Uri resourceUri) {
        // Every load goes through super, which sets the model.
        return (AppRequestBuilder<TranscodeType>) super.load(resourceUri);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        // Accepts a model of any class; Glide's registry picks the loader from the object's class
        // when the load runs.
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        // Sets the class Glide decodes the resource into before it is transcoded to TranscodeType.
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> lock() {
        // After locking, Glide refuses further changes to these options unless auto-cloning is on,
        // so later chained calls on a locked builder need clone() first.
        return (AppRequestBuilder<TranscodeType>) super.lock();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional crop, like the other optional fits below, is skipped for a resource type
        // with no matching transformation instead of failing the load, while transform makes the
        // transformation required.
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Sizes are in pixels and replace the size Glide would otherwise take from the target.
        return (AppRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public AppRequestBuilder<TranscodeType> priority(
            @NonNull Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, @NonNull Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        // Passing true makes Glide bypass the memory cache for this request.
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(isCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public AppRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Replaces any listeners added before rather than adding one more.
        return (AppRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Copies only the options that were set on requestOptions over this builder's own, leaving
        // the others as they are.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }
}
