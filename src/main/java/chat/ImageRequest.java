package chat;

import android.content.Context;

import com.bumptech.glide.i_2;
import com.bumptech.glide.j_2;

import java.io.File;

/** A request for one of the chat page's images. */
public final class ImageRequest<T> extends i_2<T> {
    public ImageRequest(File cacheDir, j_2 requestManager, Class<T> transcodeClass, Context context) {
        super(cacheDir, requestManager, transcodeClass, context);
    }
}
