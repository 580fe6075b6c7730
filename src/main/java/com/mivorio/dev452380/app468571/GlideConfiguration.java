package com.mivorio.dev452380.app468571;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps with full 32-bit colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
