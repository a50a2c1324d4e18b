/*
 * Launches MainActivity through create, start and resume under Robolectric, prints what its
 * WebView was given, then asserts it. The checks cover the loaded URL, JavaScript and DOM storage,
 * the AndroidChatJS bridge, the chrome and web view clients, the download listener, and the
 * permissions requested during launch.
 */
package arb.angel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieSyncManager;

import download.DownloadHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The README's start: launches MainActivity and prints what it set up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheChatWithItsClients() {
        // Creates the CookieSyncManager instance before the activity is built, as
        // MainActivityTest's launch also does.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf(activity.webView);
        // This is the last permission request recorded during launch; the assertion below expects
        // camera and then external storage, in that order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Prints before any assert, so the output appears even when a check fails.
        System.out.println("Loaded " + web.getLastLoadedUrl()
                + "\n  JavaScript " + activity.webView.getSettings().getJavaScriptEnabled()
                + ", DOM storage " + activity.webView.getSettings().getDomStorageEnabled()
                + "\n  AndroidChatJS: " + web.getJavascriptInterface("AndroidChatJS")
                + "\n  chrome client: " + web.getWebChromeClient()
                + "\n  web view client: " + web.getWebViewClient()
                + "\n  download listener: " + web.getDownloadListener()
                + "\n  permissions asked: " + String.join(", ", asked));
        assertEquals("https://www.talkone.example", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(web.getJavascriptInterface("AndroidChatJS") != null);
        // The checks use instanceof, so subclasses of the nested MainActivity clients also pass.
        assertTrue(web.getWebChromeClient() instanceof MainActivity.ChatChromeClient);
        assertTrue(web.getWebViewClient() instanceof MainActivity.ChatWebViewClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, asked);
    }
}
