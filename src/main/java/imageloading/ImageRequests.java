package imageloading;

import android.view.View;

import com.bumptech.glide.j_2;

public final class ImageRequests {
    /** The request manager for the view's context. */
    public static j_2 with(View view) {
        return new j_2(view.getContext());
    }
}
