/*
 * Checks under Robolectric that WebViewCallbackHandler shows a dialog whose WebView loads the
 * given URL and passes each navigation and each resource request to a WebViewCallback, and that
 * closeWebView acts only on an open dialog. A shared recording callback appends one entry per call
 * to heard, so each test can compare the exact order of calls. Its answers depend only on URL
 * shape: navigations starting with "game:" are taken over, and requests ending in "/close" close
 * the dialog. An activity is set on UnityPlayer before each test, ahead of any handler call.
 */
package com.calmebex.webviewcallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewCallbackHandlerTest {
    /**
     * JUnit 4 makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final WebViewCallbackHandler handler = new WebViewCallbackHandler();
    private final WebViewCallbackHandler.WebViewCallback callback = new WebViewCallbackHandler.WebViewCallback() {
        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            heard.add("navigate " + url);
            return url.startsWith("game:");
        }

        @Override
        public boolean shouldInterceptRequest(String url) {
            heard.add("request " + url);
            // In the first test this runs on a separate thread; the join there makes the added
            // entry visible to the asserting thread.
            return url.endsWith("/close");
        }

        @Override
        public void handleDialogDismiss() {
            heard.add("dismissed");
        }
    };

    @Before
    public void setUnityActivity() {
        // The field is static, so each test replaces the previous test's activity with a newly
        // created, started and resumed one.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A request as the WebView engine hands it over; the client reads only its URL. */
    private static WebResourceRequest request(String url) {
        // Every method on the proxy returns the same Uri, so a call to any method with another
        // return type would fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void dialogShowsUrlAndHandsTrafficToCallback() throws Exception {
        handler.openWebViewDialogWithUnity("https://shop.test/start", callback);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast assumes the WebView is the first child of the dialog's content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://shop.test/start", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = webView.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, request("game:buy")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.test/next")));

        // Requests arrive off the UI thread; only one the callback answers true for closes the dialog.
        for (String url : new String[] {"https://shop.test/style.css", "https://shop.test/close"}) {
            Thread engine = new Thread(() -> client.shouldInterceptRequest(webView, request(url)));
            engine.start();
            engine.join();
            shadowOf(Looper.getMainLooper()).idle();
            // For style.css the dialog must still show; for /close it must be gone.
            assertEquals(url.endsWith("/close"), !dialog.isShowing());
        }
        // "dismissed" must appear exactly once, and only after the /close request.
        assertEquals(List.of("navigate game:buy", "navigate https://shop.test/next",
                "request https://shop.test/style.css", "request https://shop.test/close", "dismissed"), heard);
    }

    @Test
    public void closeWebViewClosesOnlyAnOpenDialog() {
        // No dialog is open yet, so the callback must hear nothing.
        handler.closeWebView();
        assertEquals(List.of(), heard);

        handler.openWebViewDialogWithUnity("https://shop.test/start", callback);
        handler.closeWebView();
        // Runs whatever the close queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("dismissed"), heard);
    }
}
