// Stand-in for an image library's request manager (obfuscated name, not served by any registry):
// it holds what its requests share and starts Bitmap requests.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class j_2 {
    /** The disk-cache folder that its requests share. */
    public final File b;
    public final Context c;

    public j_2(Context context) {
        this.c = context;
        this.b = new File(context.getCacheDir(), "images");
    }

    public i_2<Bitmap> e() {
        return new i_2<>(b, this, Bitmap.class, c);
    }
}
