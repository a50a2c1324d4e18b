/*
 * Drives a launched MainActivity the way the WebView and Android would, and checks the result
 * through Robolectric shadows. The tests cover URL routing, the back button, the image context
 * menu, downloads, file uploads and their permission prompts, microphone requests from the page,
 * JavaScript dialogs, the delayed reveal of the page, SSL errors and image interception. The
 * shadows record loads, started intents, permission requests, toasts and dialogs for the asserts.
 * The helpers build the page-side objects (chooser params, permission requests, JsResult) and
 * collect what the activity hands back into lists the tests read.
 */
package arb.angel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import arb.angel.R;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The page's jobs, driven through a launched MainActivity the way the WebView and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts from its own freshly
     * set-up activity.
     */
    private final MainActivity activity = launch();

    private static MainActivity launch() {
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // setup() runs create, start, postCreate, resume and visible in that order, which goes
        // further than LaunchTest's create-start-resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebViewClient webViewClient() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private ShadowDownloadManager downloads() {
        // Looks up the service by name, which matches Context.DOWNLOAD_SERVICE; the shadow records
        // every enqueued request so the tests can count and inspect them.
        return shadowOf((DownloadManager) activity.getSystemService("download"));
    }

    @Test
    public void chatHostsLoadInTheWebViewAndOtherLinksOpenOutside() {
        WebViewClient client = webViewClient();
        // Discards the intents started during launch, so the next started activity read below is
        // the one this override produced.
        shadowOf(activity).clearNextStartedActivities();
        // A subdomain of the second chat host stays in the WebView: the client returns true and
        // loads the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://storage.talktwo.example/a"));
        assertEquals("https://storage.talktwo.example/a", shadowOf(activity.webView).getLastLoadedUrl());
        // An unrelated host also returns true, but it goes out as an ACTION_VIEW intent instead of
        // being loaded.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example/b"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/b", view.getDataString());
        // Non-http schemes such as mailto leave the app the same way.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:a@b.example"));
        assertEquals("mailto:a@b.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksOnceThenGoesBackOrLeaves() {
        // The first press only shows the exit hint toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tap_back_exit), ShadowToast.getTextOfLatestToast());
        // With history available, the next press goes back exactly once and the activity keeps
        // running.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Once the hint has been shown and there is no history, the next press finishes the
        // activity.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets the WebView's hit test to the given type and URL, then lets the activity fill a fresh
     * menu as a long press would. Types 5 and 8 are HitTestResult.IMAGE_TYPE and
     * SRC_IMAGE_ANCHOR_TYPE, and 7 is SRC_ANCHOR_TYPE, a plain link.
     */
    private ContextMenuBuilder imageMenu(int type, String url) {
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.webView, null);
        return menu;
    }

    @Test
    public void imageMenuDownloadsAndCopiesTheLink() {
        String url = "https://storage.talkone.example/photo.jpg";
        ContextMenuBuilder menu = imageMenu(5, url);
        assertEquals(activity.getString(R.string.choose), menu.getHeaderTitle());
        // Item 1 runs the download, as the request count of one below shows.
        menu.performIdentifierAction(1, 0);
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(url, request.getUri().toString());
        // The saved file keeps the URL's last segment, photo.jpg, and goes under the public
        // Downloads directory.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/photo.jpg"));
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        // An image inside a link (type 8) gets the menu too, and item 2 puts the URL on the
        // clipboard.
        imageMenu(8, url).performIdentifierAction(2, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void imageMenuRefusesAnInvalidUrlAndOnlyImagesGetAMenu() {
        // An unparseable URL produces the download_error toast and enqueues nothing.
        imageMenu(5, "not a url").performIdentifierAction(1, 0);
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
        // A plain link without an image gets an empty menu.
        assertEquals(0, imageMenu(7, "https://talkone.example/").size());
    }

    @Test
    public void pageDownloadsAreEnqueued() {
        // Calls the registered listener directly, as the WebView would for a page download; the
        // title comes from the Content-Disposition filename, report.pdf, not from the URL's
        // file.pdf.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://talkone.example/file.pdf",
                "agent", "attachment; filename=report.pdf", "application/pdf", 10L);
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://talkone.example/file.pdf", request.getUri().toString());
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
    }

    private static void grant(String... permissions) {
        // Grants through the application shadow, so checkPermission calls for this process report
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Opens the page's file chooser; what reaches the page's callback lands in the list. */
    private List<Uri[]> showFileChooser(String acceptType) {
        // Each delivered value, whether a Uri array or null, becomes one entry, so a list's size
        // counts how many times the page was answered.
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // createIntent returns null, so the chooser the test finds must be one the activity built
        // itself.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, received::add, params);
        return received;
    }

    private Intent startedChooser() {
        // Takes the next activity started for a result and checks that it is a chooser with
        // request code 4, the code that onActivityResult is fed below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void imageUploadOffersCameraAndPickerAndDeliversTheFile() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Uri[]> picked = showFileChooser("image/*");
        Intent chooser = startedChooser();
        // The first initial intent is the capture option; EXTRA_INTENT holds the picker, whose
        // type follows the accept type.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://media/external/images/1");
        // Result -1 is RESULT_OK. A picked file arrives as the intent's data and reaches the page
        // as a one-element array.
        activity.onActivityResult(4, -1, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));

        List<Uri[]> photo = showFileChooser("image/*");
        // With no returned intent, the result falls back to the photo path recorded when the
        // chooser opened; the file is created here so that it exists.
        File taken = new File(activity.fileChooser.cameraPhotoPath);
        assertTrue(taken.createNewFile());
        activity.onActivityResult(4, -1, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(taken)}, photo.get(0));

        List<Uri[]> cancelled = showFileChooser("image/*");
        // Result 0 is RESULT_CANCELED, and it still answers the callback exactly once, with null.
        activity.onActivityResult(4, 0, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void otherUploadTypesStartTheirOwnChoosers() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[][] cases = {{"video/*", "android.media.action.VIDEO_CAPTURE", "video/*"},
                {"audio/*", "android.provider.MediaStore.RECORD_SOUND", "audio/*"},
                {"application/pdf", "android.media.action.IMAGE_CAPTURE", "*/*"}};
        for (String[] upload : cases) {
            showFileChooser(upload[0]);
            Intent chooser = startedChooser();
            assertEquals(upload[1], ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
            assertEquals(upload[2], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        }
    }

    @Test
    public void uploadWithoutPermissionsAsksThenStartsTheChooser() {
        // Nothing is granted here, so the activity asks for permissions under request code 102
        // instead of opening the chooser.
        showFileChooser("image/*");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        // Clears earlier starts so that startedChooser reads the chooser started after the answer.
        shadowOf(activity).clearNextStartedActivities();
        // With results 0 (granted) and -1 (denied), the second permission is refused, yet the
        // chooser still opens.
        activity.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{0, -1});
        startedChooser();
    }

    /** A page's microphone request; what the app grants lands in the list. */
    private PermissionRequest microphoneRequest(List<String[]> granted) {
        // The launch's own permission request is answered before the page can ask for more
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Asks only for audio capture. grant records the resources handed back, and deny records
        // nothing.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://www.talkone.example"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { }
        };
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void microphoneIsGrantedWhenRecordAudioIsHeld() {
        // With RECORD_AUDIO already held, the page's request is granted at once with the same
        // resource.
        grant(Manifest.permission.RECORD_AUDIO);
        List<String[]> granted = new ArrayList<>();
        microphoneRequest(granted);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.get(0));
    }

    @Test
    public void microphoneAsksForRecordAudioThenGrantsOnConsent() {
        List<String[]> granted = new ArrayList<>();
        microphoneRequest(granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, the activity asks for RECORD_AUDIO under code 101 and holds the
        // page's request until the answer comes.
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertTrue(granted.isEmpty());
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{0});
        assertEquals(1, granted.size());
        // A later upload answer under code 102 must not grant the held microphone request a second
        // time.
        showFileChooser("image/*");
        activity.onRequestPermissionsResult(102, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, -1});
        assertEquals(1, granted.size());
    }

    @Test
    public void microphoneAsksAgainAfterADecline() {
        // With the rationale flag set for RECORD_AUDIO, the activity still asks under code 101.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        microphoneRequest(new ArrayList<>());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Shows the page's dialog, checks its title and message, and clicks the button. */
    private JsResult answerDialog(boolean confirm, String url, String title, int button) {
        // The callback ignores the answer; the asserts read the JsResult's own state instead.
        JsResult result = new JsResult(answered -> { });
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        if (confirm) {
            chrome.onJsConfirm(activity.webView, url, "Sure?", result);
        } else {
            chrome.onJsAlert(activity.webView, url, "Sure?", result);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Dialog button clicks are delivered through a handler message, so the main looper is
        // drained before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void jsDialogsShowTheOriginAndAnswerThePage() {
        assertTrue(answerDialog(false, "https://www.talkone.example/room?x=1", "https://www.talkone.example",
                AlertDialog.BUTTON_POSITIVE).getResult());
        // A file URL has no host, so the title falls back to its path, /android_asset/chat.html.
        assertTrue(answerDialog(true, "file:///android_asset/chat.html", "/android_asset/chat.html",
                AlertDialog.BUTTON_POSITIVE).getResult());
        // The negative button cancels the result instead of confirming it.
        JsResult cancelled = answerDialog(true, "https://talkone.example/", "https://talkone.example", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    @Test
    public void pageShowsTwoSecondsAfterItStartsAndSslErrorsCancel() {
        // The page layout starts out hidden.
        assertEquals(View.GONE, activity.webLayout.getVisibility());
        webViewClient().onPageStarted(activity.webView, "https://www.talkone.example", null);
        // The layout is still gone 1999 ms after onPageStarted and becomes visible at exactly 2000
        // ms.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.webLayout.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.webLayout.getVisibility());
        boolean[] cancelled = {false};
        // An SSL error, passed here as null, is answered with cancel rather than proceed.
        webViewClient().onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Encodes a 6x4 RGB image with one red pixel in the given ImageIO format, so the decoded size
     * can be checked.
     */
    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    public void imagesComeFromTheNetworkThenFromTheCache() throws Exception {
        Map<String, byte[]> files = Map.of("/a.png", image("png"), "/a.jpg", image("jpg"), "/a.gif", image("gif"));
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths answer 404 with a length of -1, meaning no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        WebViewClient client = webViewClient();
        // the WebView asks from its own thread, and the image library waits only off the main thread
        ExecutorService webViewThread = Executors.newSingleThreadExecutor();
        // get() blocks until the task ends and rethrows any failed assert inside an
        // ExecutionException, so a failure on the worker thread still fails the test.
        webViewThread.submit(() -> {
            // A query string does not affect type detection: a.png?v=1 still gives image/png.
            WebResourceResponse png = client.shouldInterceptRequest(activity.webView, base + "/a.png?v=1");
            assertEquals("image/png", png.getMimeType());
            Bitmap bitmap = BitmapFactory.decodeStream(png.getData());
            assertEquals(6, bitmap.getWidth());
            assertEquals(4, bitmap.getHeight());
            // JPEG is labelled image/jpg.
            assertEquals("image/jpg", client.shouldInterceptRequest(activity.webView, base + "/a.jpg").getMimeType());
            WebResourceResponse gif = client.shouldInterceptRequest(activity.webView, base + "/a.gif");
            assertEquals("image/gif", gif.getMimeType());
            // GIF bytes come back byte for byte as the server sent them.
            assertArrayEquals(files.get("/a.gif"), gif.getData().readAllBytes());
            // A 404 image and a non-image path both return null, which leaves the WebView to load
            // them normally.
            assertNull(client.shouldInterceptRequest(activity.webView, base + "/missing.png"));
            assertNull(client.shouldInterceptRequest(activity.webView, base + "/style.css"));
            // After the server stops, a.png, fetched earlier as a.png?v=1, is still served, now
            // from the cache.
            server.stop(0);
            WebResourceResponse cached = client.shouldInterceptRequest(activity.webView, base + "/a.png");
            assertEquals(6, BitmapFactory.decodeStream(cached.getData()).getWidth());
            return null;
        }).get();
    }
}
