/*
 * Turns a download the WebView hands over into a DownloadManager request and shows a toast once it
 * is queued. The request carries the page's cookies and user agent, is saved under the public
 * Downloads directory, and keeps its notification after completion. The held activity supplies the
 * strings, the system service and the toast's context.
 */
package download;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import arb.angel.R;

/** Hands the page's downloads to DownloadManager, as the image menu's Download item does. */
public final class DownloadHandler implements DownloadListener {
    public final Activity activity;

    public DownloadHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The name is built from the URL, the Content-Disposition header and the MIME type; the
        // tests expect "attachment; filename=report.pdf" on file.pdf to give report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // Copies the WebView's cookies for this URL into DownloadManager's separate request.
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription(activity.getString(R.string.download_file));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.downloading), Toast.LENGTH_LONG).show();
    }
}
