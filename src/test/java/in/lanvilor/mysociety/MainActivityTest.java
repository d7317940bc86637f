/*
 * Robolectric tests that launch MainActivity on a stub Capacitor bridge and check what the
 * activity adds around the bridge WebView. It covers the splash overlay and its timing, the
 * notification channel, cookie settings, the offline page, which paths skip the bridge, the
 * install-source user-agent marker, downloads and back navigation. Most tests reach the WebView
 * through the bridge and drive its shadow client, listener and history flags directly. The splash
 * tests advance the paused main looper one task at a time and read the fake uptime clock to time
 * the fade.
 */
package in.lanvilor.mysociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This must equal server.url in the bundled capacitor.config.json, because the launch test
     * checks that the bridge loaded exactly this URL.
     */
    private static final String START = "https://webapp.example/";

    private static MainActivity launch() {
        // setup() runs create, start, resume and visible, so the bridge, the splash and any
        // launch-time reload already exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static WebViewClient client(MainActivity activity) {
        // This is the client last set on the WebView, so it is whatever MainActivity installed,
        // not just the stub's own client.
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A fake request where only the URL and main-frame flag vary; it is always a GET with no
        // headers and no redirect or gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs the main looper until the splash leaves its parent; returns when its fade began and when it went. */
    private static long[] runUntilRemoved(View splash, Runnable midFade) {
        // Zero means no fade has been seen yet; the first task that drops alpha below 1 records
        // the clock.
        long fadeAt = 0;
        // The 20000-task cap stops a splash that never leaves from hanging the test; the assert
        // below then fails instead.
        for (int i = 0; i < 20000 && splash.getParent() != null; i++) {
            // Each task moves the fake clock to that task's scheduled time, so the readings show
            // when the animation steps ran.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (fadeAt == 0 && splash.getAlpha() < 1f) fadeAt = SystemClock.uptimeMillis();
            // Clearing midFade after one call makes it fire once, at the first step past half
            // opacity.
            if (midFade != null && splash.getAlpha() < 0.5f) {
                midFade.run();
                midFade = null;
            }
        }
        assertNull(splash.getParent());
        return new long[] {fadeAt, SystemClock.uptimeMillis()};
    }

    @Test
    public void launchPutsBridgeWebViewOnScreenAndLoadsServerUrl() {
        MainActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(web(activity), content.getChildAt(0));
        assertTrue(client(activity) instanceof BridgeWebViewClient);
        assertEquals(START, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void splashHoldsTillFirstPageFinishedAndMinimumTimeThenFades() {
        // The splash clock starts during launch, and launch itself runs the reveal animations.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 1 means the splash was added above the WebView at index 0, and the size checks
        // show it covers the whole content area.
        ViewGroup splash = (ViewGroup) content.getChildAt(1);
        assertEquals(content.getWidth(), splash.getWidth());
        assertEquals(content.getHeight(), splash.getHeight());
        ViewGroup column = (ViewGroup) splash.getChildAt(0);
        ViewGroup figures = (ViewGroup) column.getChildAt(0);
        assertEquals(6, figures.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertNotNull(((ImageView) figures.getChildAt(i)).getDrawable());
        }
        assertNotNull(((ImageView) column.getChildAt(1)).getDrawable());

        // The page finishes at once, so only the minimum display time holds the splash. The fade
        // must start 2200 to 2300 ms after launch and take 300 to 400 ms.
        client(activity).onPageFinished(web(activity), START);
        // A later page-finished, here halfway through the fade, must not start it again.
        long[] fadeAndGone = runUntilRemoved(splash, () -> client(activity).onPageFinished(web(activity), START));
        assertTrue(fadeAndGone[0] - start >= 2200 && fadeAndGone[0] - start < 2300);
        assertTrue(fadeAndGone[1] - fadeAndGone[0] >= 300 && fadeAndGone[1] - fadeAndGone[0] <= 400);
        // Once the splash is removed, only the WebView is left in the content view.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void splashGoesAfterTwelveSecondsWithoutPageFinished() {
        long start = SystemClock.uptimeMillis();
        MainActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // No page-finished call is made, so only the timeout removes the splash. The fade starts
        // at 12000 ms or later and the splash is gone by 12450 ms.
        long[] fadeAndGone = runUntilRemoved(content.getChildAt(1), null);
        assertTrue(fadeAndGone[0] - start >= 12000 && fadeAndGone[1] - start <= 12450);
    }

    @Test
    public void createsHighImportanceAlertsChannel() {
        MainActivity activity = launch();
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("mysociety_alerts");
        assertEquals(activity.getString(R.string.channel_alerts), channel.getName().toString());
        assertEquals(activity.getString(R.string.channel_alerts_desc), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void acceptsCookiesAndPausesCleanly() {
        // Turning cookies off first shows that the activity itself turns them back on. The pause
        // also proves onPause does not throw.
        CookieManager.getInstance().setAcceptCookie(false);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void failedMainFrameLoadShowsBundledOfflinePage() throws Exception {
        MainActivity activity = launch();
        WebView web = web(activity);
        // A sub-resource failure and an HTTP error on the main frame must both leave the page
        // alone.
        client(activity).onReceivedError(web, request(START + "news.png", false), null);
        client(activity).onReceivedHttpError(web, request(START + "news", true), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        client(activity).onReceivedError(web, request(START + "news", true), null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL is the site root, so relative links in the offline page point at the live
        // site. The history URL is the page that failed.
        assertEquals(START, page.baseUrl);
        assertEquals(START + "news", page.historyUrl);
        assertEquals("text/html", page.mimeType);
        assertEquals(new String(activity.getAssets().open("public/offline.html").readAllBytes(), "UTF-8"), page.data);
    }

    @Test
    public void signInOpenAndCdnPathsBypassTheBridge() {
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        WebView web = web(activity);
        // The sign-in path counts with a query string and with sub-paths, "open" counts as an
        // exact segment, and cdn-cgi counts even when it is not the main frame.
        assertNull(client.shouldInterceptRequest(web, request(START + "sign-in?next=/home", true)));
        assertNull(client.shouldInterceptRequest(web, request(START + "sign-in/otp", true)));
        assertNull(client.shouldInterceptRequest(web, request(START + "open", true)));
        assertNull(client.shouldInterceptRequest(web, request(START + "cdn-cgi/challenge", false)));
        // "opened" shares a prefix with "open" but still goes to the bridge, so matching is by
        // path segment. The stub answers a missing asset with a 404, so the result is not null.
        assertNotNull(client.shouldInterceptRequest(web, request(START + "opened", true)));
        // No path: the bridge gets it and leaves it to the network.
        assertNull(client.shouldInterceptRequest(web, request("about:blank", true)));
    }

    @Test
    public void playInstallAddsUserAgentMarkerAndReloadsOnce() {
        // This marks the Play Store package as both installer and initiator for this app, which is
        // what the marker depends on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("in.lanvilor.mysociety", "com.android.vending", "com.android.vending");
        WebView web = web(launch());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" MySocietyPortalFrom/play"));
        // One reload makes the page already loaded at launch fetch again with the new user agent.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void otherOrNoInstallerLeavesUserAgentAlone() {
        // The first launch has no install source set. The second names another store, and only
        // that second launch has its reload count checked.
        WebView web = web(launch());
        assertFalse(web.getSettings().getUserAgentString().contains("MySocietyPortalFrom"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("in.lanvilor.mysociety", "com.example.store", "com.example.store");
        web = web(launch());
        assertFalse(web.getSettings().getUserAgentString().contains("MySocietyPortalFrom"));
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void downloadIsQueuedWithSessionCookiesAndUserAgent() {
        MainActivity activity = launch();
        // The cookie is set after launch, so the download must read cookies when it starts, not
        // when the activity is created.
        CookieManager.getInstance().setCookie(START, "session=abc");
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(START + "files/bill.pdf", "TestAgent",
                "attachment; filename=\"bill.pdf\"", "application/pdf", 10);

        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("bill.pdf", request.getTitle());
        // The file is saved under the public Download folder with the name taken from the
        // Content-Disposition header.
        assertTrue(request.getDestination().getPath().endsWith("/Download/bill.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(activity.getString(R.string.downloading, "bill.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadToastsDownloadFailed() {
        MainActivity activity = launch();
        // DownloadManager.Request accepts only http and https URIs, so an ftp URL fails while the
        // request is built. Nothing is queued and the failure toast shows.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("ftp://webapp.example/bill.pdf", "TestAgent",
                null, "application/pdf", 10);
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughHistoryThenFinishes() {
        MainActivity activity = launch();
        // While the WebView can go back, back presses move through its history. Once it cannot,
        // the activity finishes.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
