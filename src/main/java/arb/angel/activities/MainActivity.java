/*
 * Hosts one WebView that shows a fixed site, decides which links stay inside it, and serves its
 * JPEG, PNG, WebP and GIF requests through Glide's disk cache. The Chrome client and the
 * permission result handler share state held in activity fields: the pending web permission
 * request, the upload callback and the accept-type string. A step that needs a runtime permission
 * is therefore resumed in onRequestPermissionsResult, keyed by its request code. File uploads flow
 * from onShowFileChooser through startFileChooser and FileChooser, which launches with request
 * code 4, and come back through onActivityResult to the page's callback. JavaScript alerts and
 * confirms appear as native dialogs whose buttons answer the page.
 */
package arb.angel.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import arb.angel.R;

import base.BaseActivity;

import chat.ChatJsInterface;
import chat.ImageRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import compat.ActivityPermissions;

import contextcheck.ContextPermissions;

import download.DownloadHandler;

import imageloading.ImageRequests;

import permissions.PermissionUtils;

import text.TextHelper;

import webviewsetup.WebViewSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public final class MainActivity extends BaseActivity {
    public WebView webView;
    public FrameLayout webLayout;
    /**
     * Single-Uri upload callback, kept so the chooser can still be started from
     * onRequestPermissionsResult once request 102 is granted.
     */
    public ValueCallback<Uri> uploadCallback;
    /**
     * Latest multi-file callback from the page; when a new chooser opens, it is answered with null
     * first so the earlier upload does not stay open.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds one pending web permission request; a newer request replaces it, and it is cleared
     * once granted or denied.
     */
    public PermissionRequest permissionRequest;
    public String acceptTypes;
    /**
     * Chooser of the upload in progress, read by onActivityResult to find the callback and camera
     * path.
     */
    public FileChooser fileChooser;
    /**
     * Maps view ids to views found by findCachedView; created on first use.
     */
    public HashMap<Object, Object> viewCache;
    /**
     * Time in milliseconds of the last back press; starting at 0 makes the first press show the
     * exit hint.
     */
    public long lastBackPressTime = 0L;

    /** Gives the file chooser access to the activity that created it. */
    public final class ActivityHolder {
        public final MainActivity activity() {
            return MainActivity.this;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Asks for the required permissions up front with request code 103;
        // onRequestPermissionsResult has no special case for 103 and, on success, only grants a
        // pending web permission request.
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getRequiredPermissions())) {
            String[] permissions = PermissionUtils.getRequiredPermissions();
            if (!PermissionUtils.hasPermissions(this, permissions)) {
                ActivityPermissions.requestPermissions(this, permissions, 103);
            }
        }
        this.webView = (WebView) findCachedView(R.id.webView);
        this.webLayout = (FrameLayout) findCachedView(R.id.webLayout);
        // The web layout stays hidden until ChatWebViewClient.onPageStarted shows it two seconds
        // after a page begins loading.
        this.webLayout.setVisibility(View.GONE);
        this.webView.loadUrl("https://www.talkone.example");
        // Long presses on the WebView open the menu built in onCreateContextMenu.
        registerForContextMenu(this.webView);
        WebView webView = this.webView;
        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(false);
        // Pages skip the WebView HTTP cache; intercepted images are still loaded through Glide
        // with its disk cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        // setMediaPlaybackRequiresUserGesture exists from API 17 and lets page media start playing
        // without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Layer type by API level: 21 and up get the extra settings and cookie setup plus a
        // hardware layer, below 19 uses a software layer, and 19 and 20 use a hardware layer.
        if (Build.VERSION.SDK_INT >= 21) {
            WebViewSetup.applySettings(settings);
            WebViewSetup.setupCookies(CookieManager.getInstance(), (WebView) findCachedView(R.id.webView));
            findCachedView(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < 19) {
            findCachedView(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            findCachedView(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Page scripts reach ChatJsInterface through the global name AndroidChatJS, so this string
        // must match what the site calls.
        webView.addJavascriptInterface(new ChatJsInterface(this), "AndroidChatJS");
        CookieManager instance = CookieManager.getInstance();
        // Below API 21 the sync manager is created here so the getInstance calls in onPause,
        // onResume and onPageFinished have an instance to return.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
        }
        instance.setAcceptCookie(true);
        // Attaches the clients that handle permissions, uploads, dialogs, link routing, image
        // interception and downloads.
        webView.setWebChromeClient(new ChatChromeClient());
        webView.setWebViewClient(new ChatWebViewClient());
        webView.setDownloadListener(new DownloadHandler(this));
    }

    /**
     * Two-press back: a press more than 2000 ms after the previous one only shows a hint, and a
     * press within 2000 ms goes back in WebView history or, with none left, leaves the activity.
     * Example: presses at 0 and 1500 ms navigate on the second press (0 + 2000 > 1500), while
     * presses at 0 and 2500 ms show the hint both times.
     */
    @Override
    public final void onBackPressed() {
        try {
            if (this.lastBackPressTime + 2000L > System.currentTimeMillis()) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                Toast.makeText(this, getString(R.string.tap_back_exit), Toast.LENGTH_LONG).show();
            }
            // Updated on every press, so each further press within 2 s of the one before also
            // navigates.
            this.lastBackPressTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.d("onBackPressed", e.getMessage());
        }
    }

    /**
     * Builds a menu only when the long-pressed element is an image or an image inside a link; the
     * hit result's extra holds the image URL that both items use.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextInfo) {
        super.onCreateContextMenu(contextMenu, view, contextInfo);
        final WebView.HitTestResult hitTestResult = this.webView.getHitTestResult();
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            contextMenu.setHeaderTitle(getString(R.string.choose));
            contextMenu.setHeaderIcon(R.drawable.download);
            contextMenu.add(0, 1, 0, getString(R.string.download))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    String extra = hitTestResult.getExtra();
                    // A URL that fails URLUtil's check only shows the download error toast.
                    boolean validUrl = URLUtil.isValidUrl(extra);
                    MainActivity activity = MainActivity.this;
                    Toast toast;
                    if (validUrl) {
                        // The mime type comes from the URL's extension: for a URL ending in
                        // /pic.png?size=2 the extension is png and the type is image/png; an
                        // unknown extension yields null, which guessFileName and the request then
                        // receive.
                        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(extra);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                        String fileName = URLUtil.guessFileName(extra, null, mimeType);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(extra));
                        request.setMimeType(mimeType);
                        // The page's cookies and the WebView's user agent are sent so the download
                        // server sees the same session as the page.
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(extra));
                        WebSettings settings = activity.webView.getSettings();
                        request.addRequestHeader("User-Agent", settings != null ? settings.getUserAgentString() : null);
                        request.setDescription(activity.getString(R.string.download_file));
                        request.setTitle(fileName);
                        request.allowScanningByMediaScanner();
                        // The system notification shows during the download and after it
                        // completes; the file lands in the public Downloads folder under the
                        // guessed name.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                URLUtil.guessFileName(extra, null, mimeType));
                        ((DownloadManager) activity.getSystemService("download")).enqueue(request);
                        toast = Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.downloading), Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(activity, activity.getString(R.string.download_error), Toast.LENGTH_LONG);
                    }
                    toast.show();
                    // Returning false does not consume the click, so the activity's normal item
                    // handling still runs.
                    return false;
                }
            });
            contextMenu.add(0, 2, 1, getString(R.string.copy_link))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    // The clip's label and text are both the image URL.
                    String extra = hitTestResult.getExtra();
                    ((ClipboardManager) MainActivity.this.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText(extra, extra));
                    return false;
                }
            });
        }
    }

    @Override
    public final void onPause() {
        // Cookie syncing pauses while the activity is in the background and resumes in onResume.
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    /**
     * Only the first entry of grantResults is checked. On a grant, any pending web permission
     * request is granted whatever the request code, and code 102 also resumes the upload that
     * onShowFileChooser deferred. On a denial, only code 101 denies the pending web request.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionRequest permissionRequest = this.permissionRequest;
            if (permissionRequest != null && Build.VERSION.SDK_INT >= 21) {
                permissionRequest.grant(permissionRequest.getResources());
                this.permissionRequest = null;
            }
            if (requestCode == 102) {
                startFileChooser(this.uploadCallback, this.acceptTypes);
            }
        } else if (requestCode == 101 && this.permissionRequest != null) {
            this.permissionRequest.deny();
            this.permissionRequest = null;
        }
    }

    @Override
    public final void onResume() {
        CookieSyncManager.getInstance().startSync();
        super.onResume();
    }

    /**
     * Delivers an upload result for request code 4 to the current chooser's single-Uri callback,
     * which ChooserValueCallback turns into the array the page expects.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 4 is the request code used by the file chooser
        if (requestCode == 4) {
            FileChooser chooser = this.fileChooser;
            if (chooser != null) {
                // A cancel after the fallback chooser was used delivers nothing; every other
                // result, including a cancel of the first chooser, delivers a Uri or null.
                if (resultCode != RESULT_CANCELED || !chooser.fallbackUsed) {
                    Uri data;
                    if (intent != null && resultCode == RESULT_OK) {
                        data = intent.getData();
                    } else {
                        data = null;
                    }
                    // The camera returns no intent; the photo is at the path prepared beforehand
                    if (data == null && intent == null && resultCode == RESULT_OK) {
                        File file = new File(chooser.cameraPhotoPath);
                        // If the camera wrote no file, data stays null and the page receives null.
                        if (file.exists()) {
                            data = Uri.fromFile(file);
                            chooser.holder.activity().sendBroadcast(
                                    new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", data));
                        }
                    }
                    chooser.callback.onReceiveValue(data);
                }
                // Reset after every result so the next chooser starts without the fallback flag.
                chooser.fallbackUsed = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Looks up each id once and caches the view under its boxed Integer key. A null lookup result
     * is stored too, but get treats it as a miss, so it is searched again next time.
     */
    public final View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        View foundView = findViewById(i);
        this.viewCache.put(i, foundView);
        return foundView;
    }

    public final void startFileChooser(ValueCallback valueCallback, String str) {
        FileChooser chooser = new FileChooser(new ActivityHolder());
        // Stored before launching so onActivityResult can find its callback and camera path.
        this.fileChooser = chooser;
        // A freshly built chooser has no callback yet, so this branch runs on every call.
        if (chooser.callback == null) {
            chooser.callback = valueCallback;
            String[] parts = str.split(";");
            String mimeType = parts[0];
            String capture = "filesystem";
            for (String part : parts) {
                String[] pair = part.split("=");
                if (pair.length == 2 && "capture".equals(pair[0])) {
                    capture = pair[1];
                }
            }
            // Cleared here; createCameraIntent sets it again whenever a camera intent is built.
            chooser.cameraPhotoPath = null;
            String contentType = "image/*";
            Intent intent;
            Intent chooserIntent;
            if (mimeType.equals("image/*")) {
                if (!capture.equals("camera")) {
                    // The camera becomes an extra option beside the main GET_CONTENT picker, which
                    // is passed as EXTRA_INTENT.
                    chooserIntent = chooser.createChooserIntent(chooser.createCameraIntent());
                    chooserIntent.putExtra("android.intent.extra.INTENT", FileChooser.createContentIntent(contentType));
                    chooser.startChooser(chooserIntent);
                    return;
                }
                intent = chooser.createCameraIntent();
            } else {
                contentType = "video/*";
                if (mimeType.equals("video/*")) {
                    if (!capture.equals("camcorder")) {
                        chooserIntent = chooser.createChooserIntent(new Intent("android.media.action.VIDEO_CAPTURE"));
                        chooserIntent.putExtra("android.intent.extra.INTENT", FileChooser.createContentIntent(contentType));
                        chooser.startChooser(chooserIntent);
                        return;
                    }
                    intent = new Intent("android.media.action.VIDEO_CAPTURE");
                } else {
                    contentType = "audio/*";
                    if (!mimeType.equals("audio/*")) {
                        intent = chooser.createDefaultChooser();
                    } else {
                        if (!capture.equals("microphone")) {
                            chooserIntent = chooser.createChooserIntent(new Intent("android.provider.MediaStore.RECORD_SOUND"));
                            chooserIntent.putExtra("android.intent.extra.INTENT", FileChooser.createContentIntent(contentType));
                            chooser.startChooser(chooserIntent);
                            return;
                        }
                        intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                    }
                }
            }
            chooser.startChooser(intent);
        }
    }

    /**
     * Re-encodes a bitmap in memory at quality 80 so the WebView can read it as a stream; PNG
     * ignores the quality value.
     */
    public static ByteArrayInputStream bitmapToStream(MainActivity mainActivity, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, 80, outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Blocks until Glide returns the GIF's bytes, loaded with disk caching, and returns null on
     * any failure so the caller can fall back to the network. It is called from
     * shouldInterceptRequest, off the main thread, because get() waits for the load.
     */
    public final byte[] fetchGifBytes(String url) {
        try {
            RequestManager requestManager = ImageRequests.with(webView);
            ImageRequest<byte[]> request = new ImageRequest<>(Glide.get(this), requestManager, byte[].class, this);
            return request.load(url).diskCacheStrategy(DiskCacheStrategy.ALL).decode(GifDrawable.class).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Builds the intents for a file upload and delivers the picked file to the callback. */
    public static final class FileChooser {
        /**
         * Receives the picked Uri or null; set once per chooser by startFileChooser.
         */
        public ValueCallback<Uri> callback;
        /**
         * Path of the file the camera is told to write; read by onActivityResult when the camera
         * returns no intent.
         */
        public String cameraPhotoPath;
        /**
         * True when the first intent had no handler and the default chooser was launched instead;
         * onActivityResult then ignores a cancel and resets the flag.
         */
        public boolean fallbackUsed;
        public final ActivityHolder holder;

        public FileChooser(ActivityHolder holder) {
            this.holder = holder;
        }

        /**
         * Each call makes a new path of the form <DCIM>/browser-photos/<millis>.jpg, creating the
         * folder if needed, and passes it as the camera's output extra. The directory path is
         * built with TextHelper.concat from the DCIM path, the separator and the folder name.
         */
        public final Intent createCameraIntent() {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            String separator = File.separator;
            File file = new File(TextHelper.concat(new StringBuilder().append(externalStoragePublicDirectory.getAbsolutePath()),
                    separator, "browser-photos"));
            file.mkdirs();
            cameraPhotoPath = file.getAbsolutePath() + separator + System.currentTimeMillis() + ".jpg";
            intent.putExtra("output", Uri.fromFile(new File(cameraPhotoPath)));
            return intent;
        }

        /**
         * Wraps the given intents as extra options in a system chooser with the upload title; the
         * caller adds the main intent.
         */
        public final Intent createChooserIntent(Intent... intents) {
            Intent intent = new Intent("android.intent.action.CHOOSER");
            intent.putExtra("android.intent.extra.INITIAL_INTENTS", intents);
            intent.putExtra("android.intent.extra.TITLE", holder.activity().getResources().getString(R.string.choose_upload));
            return intent;
        }

        /**
         * Fallback chooser: a picker for any openable file is the main intent, with photo, video
         * and audio capture as extra options. It also sets cameraPhotoPath through
         * createCameraIntent.
         */
        public final Intent createDefaultChooser() {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            Intent chooserIntent = createChooserIntent(createCameraIntent(), new Intent("android.media.action.VIDEO_CAPTURE"),
                    new Intent("android.provider.MediaStore.RECORD_SOUND"));
            chooserIntent.putExtra("android.intent.extra.INTENT", intent);
            return chooserIntent;
        }

        /**
         * Launches with request code 4, which onActivityResult matches. If nothing handles the
         * intent, the default chooser is tried with fallbackUsed set; if that also fails, only a
         * toast appears and the callback gets no answer from here.
         */
        public final void startChooser(Intent intent) {
            ActivityHolder activityHolder = holder;
            try {
                activityHolder.activity().startActivityForResult(intent, 4);
            } catch (ActivityNotFoundException e) {
                try {
                    fallbackUsed = true;
                    activityHolder.activity().startActivityForResult(createDefaultChooser(), 4);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(activityHolder.activity(), R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Picker for openable content of one mime type, used as a chooser's main intent.
         */
        public static Intent createContentIntent(String type) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(type);
            return intent;
        }
    }

    /**
     * Routes links, intercepts image requests, and handles page visibility, cookie flushing and
     * certificate errors for the WebView.
     */
    public final class ChatWebViewClient extends WebViewClient {

        @Override
        public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // Each page start posts a show after 2000 ms on the current thread's looper; nothing
            // here hides the layout again, so it stays visible for later pages.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.webLayout.setVisibility(View.VISIBLE);
                }
            }, 2000L);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
            String host;
            try {
                host = Uri.parse(str).getHost();
                // Only exact host matches stay in the WebView; any other host, including an
                // unlisted subdomain, goes to another app through ACTION_VIEW. Returning true in
                // both branches stops the WebView from handling the URL itself beyond the explicit
                // loadUrl.
                if (host != null && (host.equals("www.talkone.example") || host.equals("talkone.example") || host.equals("storage.talkone.example") || host.equals("www.talktwo.example") || host.equals("talktwo.example") || host.equals("storage.talktwo.example") || host.equals("storage.talkthree.example") || host.equals("www.talkthree.example") || host.equals("talkthree.example"))) {
                    webView.loadUrl(str);
                    return true;
                }
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                return true;
            } catch (Exception e) {
                // If parsing or startActivity throws, for example when no app handles the link,
                // false lets the WebView load the URL itself.
                return false;
            }
        }

        /**
         * Serves image requests through Glide by extension, blocking on each load; everything else
         * takes the default network path.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            if (url == null || url.equals("")) {
                return super.shouldInterceptRequest(webView, url);
            }
            // The query is dropped before matching and is not sent on; for example a/b.png?v=3 is
            // loaded as a/b.png.
            if (url.contains("?")) {
                url = url.split("\\?")[0];
            }

            // Images under images/border/ always take the normal network path.
            if (url.contains("images/border/")) {
                return super.shouldInterceptRequest(webView, url);
            }

            try {
                MainActivity activity = MainActivity.this;
                // The checks use contains rather than endsWith, so the extension can appear
                // anywhere in the URL; they run in the order jpg/jpeg, png, webp, gif.
                if (url.toLowerCase(Locale.ENGLISH).contains(".jpg") || url.toLowerCase(Locale.ENGLISH).contains(".jpeg")) {
                    RequestBuilder<Bitmap> requestBuilder = ImageRequests.with(activity.webView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL);
                    requestBuilder = requestBuilder.load(url);
                    // get() blocks this request thread until the bitmap is decoded; a failed load
                    // throws ExecutionException, which the catch below handles.
                    Bitmap myBitmap = requestBuilder.submit().get();
                    // The decoded bitmap is re-encoded as JPEG at quality 80, so the page receives
                    // Glide's decoded image rather than the original bytes.
                    return new WebResourceResponse("image/jpg", "UTF-8", bitmapToStream(activity, myBitmap, Bitmap.CompressFormat.JPEG));
                } else if (url.toLowerCase(Locale.ENGLISH).contains(".png")) {
                    RequestBuilder<Bitmap> requestBuilder = ImageRequests.with(activity.webView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL);
                    requestBuilder = requestBuilder.load(url);
                    Bitmap myBitmap = requestBuilder.submit().get();
                    return new WebResourceResponse("image/png", "UTF-8", bitmapToStream(activity, myBitmap, Bitmap.CompressFormat.PNG));
                } else if (url.toLowerCase(Locale.ENGLISH).contains(".webp")) {
                    RequestBuilder<Bitmap> requestBuilder = ImageRequests.with(activity.webView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL);
                    requestBuilder = requestBuilder.load(url);
                    Bitmap myBitmap = requestBuilder.submit().get();
                    WebResourceResponse response = new WebResourceResponse("image/webp", "UTF-8", bitmapToStream(activity, myBitmap, Bitmap.CompressFormat.WEBP));
                    // From API 30 (R), the lossy stream built above is replaced by a lossless
                    // encoding of the same bitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        response = new WebResourceResponse("image/webp", "UTF-8", bitmapToStream(activity, myBitmap, Bitmap.CompressFormat.WEBP_LOSSLESS));
                    }
                    return response;
                } else if (url.toLowerCase(Locale.ENGLISH).contains(".gif")) {
                    byte[] gifData = activity.fetchGifBytes(url);
                    // A null result from fetchGifBytes means the load failed, and the request goes
                    // to the network instead.
                    if (gifData != null) {
                        return new WebResourceResponse("image/gif", "UTF-8", new ByteArrayInputStream(gifData));
                    }
                    return super.shouldInterceptRequest(webView, url);
                } else {
                    // Unsupported image format, fallback to default
                    return super.shouldInterceptRequest(webView, url);
                }
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted load falls back to default handling of the
                // query-stripped URL.
                e.printStackTrace();
                return super.shouldInterceptRequest(webView, url);
            }
        }

        /**
         * On API 21 and up, both overloads share the string-based logic, so the request's method
         * and headers play no part.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return shouldInterceptRequest(webView, webResourceRequest.getUrl().toString());
            else
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public final void onPageFinished(WebView webView, String str) {
            // Writes the cookie store to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        }

        /**
         * Any certificate error cancels the load, so that page does not show.
         */
        @Override
        public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            if (sslErrorHandler != null) {
                sslErrorHandler.cancel();
            }
        }
    }

    /**
     * Handles web permission prompts, file uploads and JavaScript dialogs for the WebView.
     */
    public final class ChatChromeClient extends WebChromeClient {

        /**
         * Stores the request in the activity's single slot. For each AUDIO_CAPTURE resource, it
         * either asks for RECORD_AUDIO with code 101 or, when the app already holds it, grants
         * every requested resource at once. A request without AUDIO_CAPTURE is stored but not
         * answered here; only a later successful permission result grants it.
         */
        @Override
        public final void onPermissionRequest(PermissionRequest permissionRequest) {
            MainActivity mainActivity = MainActivity.this;
            mainActivity.permissionRequest = permissionRequest;
            if (Build.VERSION.SDK_INT >= 21) {
                String[] resources = permissionRequest.getResources();
                int i = 0;
                while (i < resources.length) {
                    String str = resources[i];
                    if (str.equals("android.webkit.resource.AUDIO_CAPTURE")) {
                        String uri = permissionRequest.getOrigin().toString();
                        Log.d("WebView", "inside askForPermission for" + uri + "withandroid.permission.RECORD_AUDIO");
                        if (ContextPermissions.check(mainActivity.getApplicationContext(), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                            ActivityPermissions.requestPermissions(mainActivity, new String[]{"android.permission.RECORD_AUDIO"}, 101);
                        } else {
                            // Granting clears the slot, so a second AUDIO_CAPTURE entry in the
                            // same request finds null and does nothing.
                            PermissionRequest pendingRequest = mainActivity.permissionRequest;
                            if (pendingRequest != null && Build.VERSION.SDK_INT >= 21) {
                                pendingRequest.grant(pendingRequest.getResources());
                                mainActivity.permissionRequest = null;
                            }
                        }
                    }
                    i++;
                }
            }
        }

        /**
         * Returning true tells the WebView the app will answer valueCallback.
         */
        @Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            MainActivity mainActivity = MainActivity.this;
            try {
                ValueCallback previousCallback = mainActivity.filePathCallback;
                // Answering the old callback with null ends the earlier upload before the new one
                // takes its place.
                if (previousCallback != null) {
                    previousCallback.onReceiveValue(null);
                }
            } catch (Exception e) {
                mainActivity.filePathCallback = valueCallback;
            }
            mainActivity.filePathCallback = valueCallback;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            mainActivity.acceptTypes = "";
            for (String str : acceptTypes) {
                if (!(str == null || str.length() == 0)) {
                    mainActivity.acceptTypes += str + ";";
                }
            }
            if (mainActivity.acceptTypes.length() == 0) {
                mainActivity.acceptTypes = "*/*";
            }
            // Wraps the array callback so the chooser can deliver a single Uri; a null pick
            // reaches the page as null.
            ChooserValueCallback chooserCallback = new ChooserValueCallback(valueCallback);
            mainActivity.uploadCallback = chooserCallback;
            // From API 23 the required permissions are checked first. If any are missing, code 102
            // is requested and onRequestPermissionsResult starts the chooser once they are
            // granted; a denial leaves the page callback unanswered here.
            if (Build.VERSION.SDK_INT >= 23) {
                if (PermissionUtils.hasPermissions(mainActivity, PermissionUtils.getRequiredPermissions())) {
                    mainActivity.startFileChooser(mainActivity.uploadCallback, mainActivity.acceptTypes);
                } else {
                    String[] permissions = PermissionUtils.getRequiredPermissions();
                    if (!PermissionUtils.hasPermissions(mainActivity, permissions)) {
                        ActivityPermissions.requestPermissions(mainActivity, permissions, 102);
                    }
                }
            } else {
                mainActivity.startFileChooser(chooserCallback, mainActivity.acceptTypes);
            }
            return true;
        }

        /**
         * Shows the alert as a non-cancelable dialog titled with the page origin, so OK, which
         * confirms the result, is the only way out. Returning true suppresses the WebView's own
         * dialog.
         */
        @Override
        public final boolean onJsAlert(WebView webView, String str, String msg, JsResult jsResult) {
            String originMsg = displayOrigin(str);
            new AlertDialog.Builder(MainActivity.this).setTitle(originMsg).setMessage(msg).setPositiveButton(android.R.string.ok, new AlertOkListener(jsResult)).setCancelable(false).create().show();
            return true;
        }

        /**
         * Works like onJsAlert, but OK confirms and Cancel cancels, which the script sees as true
         * or false.
         */
        @Override
        public final boolean onJsConfirm(WebView webView, String str, String msg, JsResult jsResult) {
            String originMsg = displayOrigin(str);
            new AlertDialog.Builder(MainActivity.this).setTitle(originMsg).setMessage(msg).setPositiveButton(android.R.string.ok, new ConfirmOkListener(jsResult)).setNegativeButton(android.R.string.cancel, new ConfirmCancelListener(jsResult)).setCancelable(false).create().show();
            return true;
        }

        public String displayOrigin(String originMsg) {
            try {
                URL msg = new URL(originMsg);
                String host = msg.getHost();
                if (host != null && !host.isEmpty()) {
                    return msg.getProtocol() + "://" + host;
                }
                if (originMsg.startsWith("file:")) {
                    String path = msg.getFile();
                    if (path != null && !path.isEmpty()) {
                        return path;
                    }
                }
            } catch (Exception ignore) {
            }
            return originMsg;
        }
    }
}
