package arb.angel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.imageio.ImageIO;

/** The page's jobs, driven through a launched MainActivity the way the WebView and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = launch();

    private static MainActivity launch() {
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebViewClient webViewClient() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    public void imagesComeFromTheNetworkThenFromTheDiskCache() throws Exception {
        Map<String, byte[]> files = Map.of("/a.png", image("png"), "/a.jpg", image("jpg"), "/a.gif", image("gif"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        WebViewClient client = webViewClient();
        try {
            WebResourceResponse png = client.shouldInterceptRequest(activity.webView, base + "/a.png?v=1");
            assertEquals("image/png", png.getMimeType());
            Bitmap bitmap = BitmapFactory.decodeStream(png.getData());
            assertEquals(6, bitmap.getWidth());
            assertEquals(4, bitmap.getHeight());
            assertEquals("image/jpg", client.shouldInterceptRequest(activity.webView, base + "/a.jpg").getMimeType());
            WebResourceResponse gif = client.shouldInterceptRequest(activity.webView, base + "/a.gif");
            assertEquals("image/gif", gif.getMimeType());
            assertArrayEquals(files.get("/a.gif"), gif.getData().readAllBytes());
            assertNull(client.shouldInterceptRequest(activity.webView, base + "/missing.png"));
            assertNull(client.shouldInterceptRequest(activity.webView, base + "/style.css"));
        } finally {
            server.stop(0);
        }
        WebResourceResponse cached = client.shouldInterceptRequest(activity.webView, base + "/a.png");
        assertEquals(6, BitmapFactory.decodeStream(cached.getData()).getWidth());
    }
}
