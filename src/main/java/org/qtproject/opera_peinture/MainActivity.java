/*
 * Loads the app's bundled HTML page in a WebView with JavaScript on and exposes a JSBridge to its
 * scripts under the name `Android`. Permission answers that reach the activity are passed to that
 * bridge with only the request code and grant results, not the permission names.
 */
package org.qtproject.opera_peinture;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    JSBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // the page draws its photos on a canvas to share them: allow it to read file:// images
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        bridge = new JSBridge(this, webView);
        // The interface is added before the page loads, so the page's scripts find `Android` on
        // this first load.
        webView.addJavascriptInterface(bridge, "Android");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        bridge.onRequestPermissionsResult(requestCode, grantResults);
    }
}
