// Stand-in for Capacitor's BridgeWebViewClient (no Maven registry serves Capacitor): answers requests on the
// app's own origin from the bundled web files under assets public/, and leaves all else to the network.
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

public class BridgeWebViewClient extends WebViewClient {

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!url.startsWith(bridge.appUrl)) {
            return null;
        }
        String path = request.getUrl().getPath();
        String mimeType = URLConnection.guessContentTypeFromName(path);
        try {
            return new WebResourceResponse(mimeType, null, bridge.activity.getAssets().open("public" + path));
        } catch (IOException e) {
            // A missing asset gets a 404 here, while Capacitor's local server serves index.html
            // for extensionless app routes.
            return new WebResourceResponse(mimeType, null, 404, "Not Found", null, null);
        }
    }
}
