package app.viewer;

import androidx.annotation.NonNull;

import b1.k_2;

import com.bumptech.glide.Priority;

import z0.l_2;

/**
 * Options subclass whose overrides return this type, so chained calls keep it.
 */
public final class AppRequestOptions extends r1.g_2 {
    @NonNull
    public AppRequestOptions applyOptions(
            @NonNull r1.a_2<?> options) {
        // Merges the given options into this instance.
        return (AppRequestOptions) super.a(options);
    }

    // Overridden methods

    @Override
    @NonNull
    public r1.a_2 c_4() {
        return (AppRequestOptions) super.c_4();
    }

    @Override
    public Object clone() {
        // clone delegates to c_4, so both give the same copy.
        return (AppRequestOptions) super.c_4();
    }

    @SuppressWarnings({"unchecked", "CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 a(
            @NonNull r1.a_2 options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    @NonNull
    public r1.a_2 b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public r1.a_2 d(
            @NonNull Class clazz) {
        return (AppRequestOptions) super.d(clazz);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 e(k_2 diskCacheStrategy) {
        return (AppRequestOptions) super.e(diskCacheStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 f(
            @NonNull i1.k_2 downsampleStrategy) {
        return (AppRequestOptions) super.f(downsampleStrategy);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 h() {
        // Sets the field directly and returns this instance rather than calling super.
        w = true;
        return this;
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 i() {
        return (AppRequestOptions) super.i();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 j() {
        return (AppRequestOptions) super.j();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 k() {
        return (AppRequestOptions) super.k();
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 m(int overrideWidth, int overrideHeight) {
        return (AppRequestOptions) super.m(overrideWidth, overrideHeight);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 n(
            int value) {
        return (AppRequestOptions) super.n(value);
    }

    @SuppressWarnings({"CheckResult", "NullableProblems"})
    @Override
    @NonNull
    public r1.a_2 o(Priority priority) {
        return (AppRequestOptions) super.o(priority);
    }

    @Override
    @NonNull
    public r1.a_2 q(z0.g_2 option, @NonNull Object value) {
        return (AppRequestOptions) super.q(option, value);
    }

    @Override
    @NonNull
    public r1.a_2 r(z0.f_2 signature) {
        return (AppRequestOptions) super.r(signature);
    }

    @Override
    @NonNull
    public r1.a_2 s(boolean isCacheable) {
        return (AppRequestOptions) super.s(isCacheable);
    }

    @Override
    @NonNull
    public r1.a_2 v(@NonNull l_2 transformation) {
        // The boolean passed to w marks the transformation as required.
        return (AppRequestOptions) w(transformation, true);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public r1.a_2 x(boolean isTransformationRequired) {
        return (AppRequestOptions) super.x(isTransformationRequired);
    }
}
