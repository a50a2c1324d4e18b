/*
 * Lets the WebView load HTTP content into HTTPS pages and accept third-party cookies; each call
 * applies one setting to the object passed in.
 */
package webviewsetup;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** WebView settings that came with API 21. */
public final class WebViewSetup {
    public static void applySettings(WebSettings settings) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    public static void setupCookies(CookieManager cookieManager, WebView webView) {
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
}
