// Stand-in for an image library's request builder (obfuscated name, not served by any registry):
// it fetches its model's URL with java.net, keeps the bytes in the disk cache when a policy asks it to,
// and gives a Bitmap decoded by BitmapFactory or the bytes themselves.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cache.DiskCachePolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class i_2<T> {
    /** The model: the URL to load. */
    public Object G;
    /** Whether a model is set. */
    public boolean I;
    private final File cacheDir;
    private final Class<T> transcodeClass;
    private DiskCachePolicy diskCachePolicy;

    public i_2(File cacheDir, j_2 requestManager, Class<T> transcodeClass, Context context) {
        this.cacheDir = cacheDir;
        this.transcodeClass = transcodeClass;
    }

    public i_2<T> f(DiskCachePolicy policy) {
        this.diskCachePolicy = policy;
        return this;
    }

    /** Names the resource class to decode to; for byte[] requests the fetched bytes are that resource. */
    public i_2<T> d(Class<?> resourceClass) {
        return this;
    }

    /** Runs the request; get() gives the result or throws ExecutionException when it failed. */
    public Future<T> y() {
        FutureTask<T> task = new FutureTask<>(this::load);
        task.run();
        return task;
    }

    private T load() throws IOException {
        if (!I) {
            throw new IllegalStateException("No model set");
        }
        byte[] data = fetch(String.valueOf(G));
        if (transcodeClass != Bitmap.class) {
            return transcodeClass.cast(data);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + G);
        }
        return transcodeClass.cast(bitmap);
    }

    private byte[] fetch(String url) throws IOException {
        File cached = new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        if (diskCachePolicy != null && cached.isFile()) {
            return Files.readAllBytes(cached.toPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] data = in.readAllBytes();
            if (diskCachePolicy != null) {
                cacheDir.mkdirs();
                Files.write(cached.toPath(), data);
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }
}
