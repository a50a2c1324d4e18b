package imageloading;

import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class ImageRequests {
    /** The request manager for the view's context. */
    public static RequestManager with(View view) {
        // Glide ties these requests' lifetime to the view's context.
        return Glide.with(view);
    }
}
