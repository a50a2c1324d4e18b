package arb.angel.activities;

import android.net.Uri;
import android.webkit.ValueCallback;

/** Wraps a multi-file callback so it can receive a single picked file. */
public final class ChooserValueCallback implements ValueCallback {
    public final ValueCallback filesCallback;

    public ChooserValueCallback(ValueCallback valueCallback) {
        this.filesCallback = valueCallback;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Uri uri = (Uri) obj;
        // A null pick is passed on as null, not an empty array, so the page sees a cancelled
        // upload.
        this.filesCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
    }
}
