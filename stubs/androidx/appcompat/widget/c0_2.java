// Stand-in for an obfuscated support-library helper that no registry serves: it makes the one
// WebSettings call that came with API 17.
package androidx.appcompat.widget;

import android.webkit.WebSettings;

public final class c0_2 {
    /** Lets the chat's audio and video play without a tap. */
    public static void p(WebSettings settings) {
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
