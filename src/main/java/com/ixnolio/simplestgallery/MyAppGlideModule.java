package com.ixnolio.simplestgallery;

import android.content.Context;

import com.bumptech.glide.d;
import com.bumptech.glide.e_2;

import i1.l_2;

import java.util.Objects;

import p1.a_2;

import r1.g_2;

public final class MyAppGlideModule extends a_2 {
    @Override
    public void b(Context context, d builder) {
        // Every Glide request gets this option set to false by default.
        g_2 requestOptions = new g_2().q(l_2.i, Boolean.FALSE);
        Objects.requireNonNull(builder);
        builder.m = new e_2(builder, requestOptions);
    }
}
