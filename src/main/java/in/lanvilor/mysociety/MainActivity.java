/*
 * Hosts the web app inside a Capacitor bridge activity and adds native behaviour around it.
 * onCreate shows a splash overlay first, then installs a web view client: onPageFinished lifts the
 * splash, main-frame errors swap in a bundled offline page, and a few paths skip the bridge's
 * interception. showSplash and hideSplash share the splash, splashShownAt and splashLeaving fields
 * so the overlay stays up for a minimum time and fades out once. Cookies are accepted, flushed on
 * pause and forwarded with downloads handed to the system download manager. Back presses walk web
 * view history before closing.
 */
package in.lanvilor.mysociety;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Root of the overlay; null before showSplash and after the fade-out end action removes it,
     * which makes a late hideSplash call return early.
     */
    private android.widget.FrameLayout splash;
    /**
     * Uptime in milliseconds from which the minimum display time is counted; reset when the posted
     * reveal runnable runs, so the count starts at the reveal rather than at view creation.
     */
    private long splashShownAt;
    /**
     * Set by the first hideSplash call, so repeated page finishes and the 12-second fallback fade
     * the overlay only once; it is never cleared.
     */
    private boolean splashLeaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured as final so the download listener and back callback below can use the same web
        // view.
        final WebView web = getBridge().getWebView();

        // Branded splash overlay — shown immediately, lifted in onPageFinished.
        showSplash();

        // Keep the sign-in session: accept cookies, including third-party ones.
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per web view, so it needs this instance rather than
        // the global setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Notification channels exist only from API 26; creating a channel whose id already exists
        // updates its name and description instead of adding a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "mysociety_alerts",
                    getString(R.string.channel_alerts),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.channel_alerts_desc));
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Don't show a broken page when there is no connection.
        final String offline = offlinePage();
        // The offline HTML is read once before the client is built, so every error reuses the same
        // string.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Only main-frame failures replace the page; a failed image or script inside a
                // loaded page leaves it as is. The base URL resolves the offline page's relative
                // links against the app origin, and the failing URL is recorded as the history
                // entry.
                if (req.isForMainFrame()) {
                    view.loadDataWithBaseURL("https://webapp.example/", offline,
                            "text/html", "utf-8", req.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, android.webkit.WebResourceResponse res) {
                // HTTP errors are deliberately ignored.
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Sign-in, open and Cloudflare paths bypass the bridge and are fetched from the network.
                String path = req.getUrl().getPath();
                // Prefix match for sign-in and the cdn-cgi paths, exact match for /open, so
                // /opening still goes to the bridge; a null path falls through to the bridge as
                // well.
                if (path != null && (path.startsWith("/sign-in") || path.equals("/open") || path.startsWith("/cdn-cgi/"))) {
                    return null; // ordinary network fetch
                }
                return super.shouldInterceptRequest(view, req);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // super runs first so the bridge completes its own page-finished handling before
                // the fade is scheduled.
                super.onPageFinished(view, url);
                hideSplash();
            }
        });

        // If installed from Play, add a marker to the user agent.
        String installer = installer();
        // A null result from a failed lookup never matches, because the constant is the receiver
        // of equals.
        if ("com.android.vending".equals(installer)) {
            WebSettings settings = web.getSettings();
            // Appending keeps the default agent intact, with the marker at the end.
            settings.setUserAgentString(settings.getUserAgentString() + " MySocietyPortalFrom/play");
            // Reload so content already loading is requested again with the new agent string.
            web.reload();
        }

        // Route file downloads to the system Downloads folder.
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Any exception from parsing, building or enqueuing the request is caught below and
            // reported with a long toast instead of ending the activity.
            try {
                // Derives the name from Content-Disposition, the URL and the mime type; it is
                // reused for the title, the toast and the destination file.
                String fileName = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // Cookies and the page's user agent are copied onto the request because the
                // download manager fetches the file itself, outside the web view session.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    request.addRequestHeader("Cookie", cookies);
                }
                request.addRequestHeader("User-Agent", userAgent);
                request.setTitle(fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                manager.enqueue(request);
                Toast.makeText(this, getString(R.string.downloading, fileName), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        });

        // Tied to this activity's lifecycle and enabled from the start, so it handles every back
        // press: history first, finish only when there is nothing to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /** Branded launch overlay: six figures spin into place above the wordmark. */
    private void showSplash() {
        // Clickable so touches on the overlay are consumed and do not reach the web view beneath
        // it.
        splash = new android.widget.FrameLayout(this);
        splash.setBackgroundColor(0xFF122438);
        splash.setClickable(true);

        android.widget.LinearLayout column = new android.widget.LinearLayout(this);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        column.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        // Six figures stacked in one group. Spinning is done by rotating this whole group,
        // not per figure.
        android.widget.FrameLayout figures = new android.widget.FrameLayout(this);
        // Order matters: index i becomes the i-th child, which sets its start delay in the reveal.
        int[] figureResIds = {
                R.drawable.splash_fig_0, R.drawable.splash_fig_1, R.drawable.splash_fig_2,
                R.drawable.splash_fig_3, R.drawable.splash_fig_4, R.drawable.splash_fig_5
        };
        for (int i = 0; i < figureResIds.length; i++) {
            android.widget.ImageView cell = new android.widget.ImageView(this);
            cell.setImageResource(figureResIds[i]);
            // Each figure starts invisible, at 35% size and turned back 140 degrees; the reveal
            // animates these to 1, 1, 1 and 0.
            cell.setAlpha(0f);
            cell.setScaleX(0.35f);
            cell.setScaleY(0.35f);
            cell.setRotation(-140f); // spin into place
            // MATCH_PARENT: each figure fills the whole group.
            figures.addView(cell, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // dp keeps the group the same physical size on every screen; at density 2.0 it is 272
        // pixels square.
        android.widget.LinearLayout.LayoutParams figuresParams = new android.widget.LinearLayout.LayoutParams(dp(136), dp(136));
        column.addView(figures, figuresParams);

        android.widget.ImageView wordmark = new android.widget.ImageView(this);
        wordmark.setImageResource(R.drawable.splash_wordmark);
        wordmark.setAdjustViewBounds(true);
        wordmark.setAlpha(0f);
        // Starts 18 dp low and transparent, so its fade-in also slides it up into place.
        wordmark.setTranslationY(dp(18));
        android.widget.LinearLayout.LayoutParams wordParams = new android.widget.LinearLayout.LayoutParams(dp(196), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        wordParams.topMargin = dp(30);
        column.addView(wordmark, wordParams);

        splash.addView(column, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));

        // Layers the overlay over the existing content view, covering the whole window.
        addContentView(splash, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Set here as well so hideSplash has a start time even if it runs before the posted
        // runnable.
        splashShownAt = android.os.SystemClock.uptimeMillis();

        // Run the figure reveal / wordmark fade / slow rotation once the layout has a size so the
        // rotation pivot is the group's centre.
        splash.post(() -> {
            splashShownAt = android.os.SystemClock.uptimeMillis(); // start the minimum-duration clock here
            for (int i = 0; i < figures.getChildCount(); i++) {
                final android.view.View figure = figures.getChildAt(i);
                // Start delays step by 110 ms: figure 0 starts at 100 ms and figure 5 at 650 ms,
                // so with 700 ms duration the last settles at 1350 ms.
                figure.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .rotation(0f)
                        .setStartDelay(100 + i * 110L)
                        .setDuration(700)
                        .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f))
                        .start();
            }
            // Runs from 900 ms to 1450 ms, finishing just before the continuous spin starts at
            // 1500 ms.
            wordmark.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(900)
                    .setDuration(550)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();
            // Once the figures have arrived, start a slow, steady rotation.
            figures.postDelayed(() -> {
                // Turns the whole group once every 7 seconds; linear interpolation with infinite
                // repeats avoids a slowdown where 360 wraps to 0.
                android.animation.ObjectAnimator spin = android.animation.ObjectAnimator.ofFloat(figures, "rotation", 0f, 360f);
                spin.setDuration(7000);
                spin.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
                spin.setInterpolator(new android.view.animation.LinearInterpolator());
                spin.start();
            }, 1500);
        });
        // Safety: never strand the user behind the splash even if no page-finished fires.
        splash.postDelayed(this::hideSplash, 12000);
    }

    /** Fades the splash out once the app UI is ready, keeping it on screen for a minimum time. */
    private void hideSplash() {
        // Returns early after the first call or once the overlay has been removed.
        if (splash == null || splashLeaving) return;
        splashLeaving = true;
        // Hold the branded splash for at least this long so the artwork never flashes by.
        final int minDurationMs = 2200;
        long elapsed = android.os.SystemClock.uptimeMillis() - splashShownAt;
        // If the page finishes 800 ms after the clock started, remaining is 1400 ms; at 3000 ms
        // elapsed, max clamps it to 0 and the fade starts at once.
        final long remaining = Math.max(0, minDurationMs - elapsed);
        splash.postDelayed(() -> splash.animate()
                .alpha(0f)
                .setDuration(350)
                .withEndAction(() -> {
                    // The parent check skips removal if the overlay is already detached; clearing
                    // the field afterwards makes later calls return at the null check.
                    android.view.ViewGroup parent = (android.view.ViewGroup) splash.getParent();
                    if (parent != null) parent.removeView(splash);
                    splash = null;
                })
                .start(), remaining);
    }

    private int dp(int value) {
        // Multiplies by density and rounds; at density 2.75, dp(18) gives 49.5, which rounds to 50
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Persist cookies to disk whenever the app goes to the background.
    @Override
    public void onPause() {
        super.onPause();
        // Flushing writes in-memory cookies to storage, so the sign-in session survives if the
        // process is killed in the background.
        CookieManager.getInstance().flush();
    }

    private String offlinePage() {
        // try-with-resources closes the asset stream on both success and failure.
        try (java.io.InputStream is = getAssets().open("public/offline.html")) {
            java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, so the loop stops on any count not above zero.
            for (int n; (n = is.read(buffer)) > 0; ) os.write(buffer, 0, n);
            return os.toString("UTF-8");
        } catch (Exception e) {
            // A missing or unreadable asset falls back to this minimal inline page with a retry
            // link.
            return "<p>No internet connection. <a href=\"https://webapp.example/sign-in\">Try again</a></p>";
        }
    }

    private String installer() {
        try {
            // From API 30 the install-source lookup is used, otherwise the older call; any
            // exception yields null, which the caller treats as no match.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                return getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            }
            //noinspection deprecation
            return getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            return null;
        }
    }
}
