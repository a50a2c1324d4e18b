package chat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/** A request for one of the chat page's images. */
public final class ImageRequest<T> extends RequestBuilder<T> {
    /**
     * Takes the same arguments as Glide's RequestBuilder and passes them to its constructor
     * unchanged.
     */
    public ImageRequest(Glide glide, RequestManager requestManager, Class<T> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
