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

import i1.k_2;

import z0.l_2;

/**
 * Request builder whose overrides return this type, so chained calls keep it.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    public AppRequestBuilder(
            @NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    public AppRequestBuilder<TranscodeType> asCenterCrop() {
        // Pairs the k_2.c downsample strategy with the i1.h transformation.
        return (AppRequestBuilder<TranscodeType>) t(k_2.c, new i1.h());
    }

    // Overridden methods

    @CheckResult
    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> c_4() {
        return (AppRequestBuilder<TranscodeType>) super.c_4();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> n(int value) {
        return (AppRequestBuilder<TranscodeType>) super.n(value);
    }

    @CheckResult
    @Override
    @NonNull
    public AppRequestBuilder<TranscodeType> r(
            @Nullable z0.f_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.r(signature);
    }

    @Override
    public Object clone() {
        return c_4();
    }

    @Override
    public RequestBuilder F(Uri resourceUri) {
        // F and H both route through I, the shared model setter; G goes through super.
        return (AppRequestBuilder<TranscodeType>) I(resourceUri);
    }

    @Override
    public RequestBuilder G(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.G(resourceId);
    }

    @Override
    public RequestBuilder H(Object model) {
        return (AppRequestBuilder<TranscodeType>) I(model);
    }

    @Override
    public r1.a_2 a(r1.a_2 requestOptions) {
        // a routes to z_3, so both paths apply the options in the same way.
        return (AppRequestBuilder<TranscodeType>) super.z_3(requestOptions);
    }

    @Override
    public r1.a_2 d(Class resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public r1.a_2 e(b1.k_2 diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 f(k_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.f(downsampleStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 h() {
        // Sets the field directly and returns this builder without calling super.
        w = true;
        return this;
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 i() {
        return (AppRequestBuilder<TranscodeType>) super.i();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 j() {
        return (AppRequestBuilder<TranscodeType>) super.j();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 k() {
        return (AppRequestBuilder<TranscodeType>) super.k();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 m(int overrideWidth, int overrideHeight) {
        return (AppRequestBuilder<TranscodeType>) super.m(overrideWidth, overrideHeight);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    public r1.a_2 o(
            @NonNull Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.o(priority);
    }

    @Override
    public r1.a_2 q(z0.g_2 option, @NonNull Object value) {
        return (AppRequestBuilder<TranscodeType>) super.q(option, value);
    }

    @Override
    public r1.a_2 s(boolean isCacheable) {
        return (AppRequestBuilder<TranscodeType>) super.s(isCacheable);
    }

    @Override
    public r1.a_2 v(@NonNull l_2 transformation) {
        return (AppRequestBuilder<TranscodeType>) w(transformation, true);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public r1.a_2 x(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.x(isTransformationRequired);
    }

    @Override
    public RequestBuilder y(r1.f_2 requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.y(requestListener);
    }

    @Override
    public RequestBuilder z_3(r1.a_2 requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.z_3(requestOptions);
    }
}
