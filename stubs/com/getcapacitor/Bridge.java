// Stand-in for Capacitor's Bridge (no Maven registry serves Capacitor): puts a WebView on screen with a
// BridgeWebViewClient and loads server.url from assets capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class Bridge {

    final Activity activity;
    final String appUrl;
    private final WebView webView;

    Bridge(Activity activity) {
        this.activity = activity;
        try (InputStream is = activity.getAssets().open("capacitor.config.json")) {
            String config = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            appUrl = new JSONObject(config).getJSONObject("server").getString("url");
        } catch (Exception e) {
            // A missing config throws here, while Capacitor logs the error and falls back to its
            // default config.
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
        webView = new WebView(activity);
        activity.setContentView(webView);
        setWebViewClient(new BridgeWebViewClient(this));
        webView.loadUrl(appUrl);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
