package xyz.daldera.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The app's screen: the web app in a WebView. The page hands its state snapshots to the widget
 * through the "GemWidget" JavaScript interface.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The interface is added before loadUrl so the page can see window.GemWidget from its
        // first load. The application context keeps the bridge from holding this activity.
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "GemWidget");
        setContentView(web);
        web.loadUrl(getString(R.string.web_url));
        // This runs on every start, so the poll alarm is in place as soon as the app opens.
        GemAlerts.schedule(this);
        // Android 13+ posts nothing without this permission.
        String perm = Manifest.permission.POST_NOTIFICATIONS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{perm}, 1);
        }
    }

    /** window.GemWidget.save(json) in the page. */
    static final class Bridge {
        private final Context ctx;

        Bridge(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Only public methods with this annotation are callable from the page. The WebView calls
         * them on its own background thread, not the main thread.
         */
        @JavascriptInterface
        public void save(String json) {
            GemWidget.save(ctx, json);
        }
    }
}
