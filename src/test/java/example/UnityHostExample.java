/*
 * Plays the Unity game's part for the two plug-ins under Robolectric, which stands in for the
 * device: it takes its input from system properties named after the plug-ins' parameters, calls
 * the plug-ins as the game does, plays Android and the WebView engine where Robolectric does not,
 * and prints what happened. An example, not a test: it asserts nothing. See the README.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmebex.webviewcallback.WebViewCallbackHandler;
import com.solnoza.backgrounddownloader.DownloadService;
import com.solnoza.backgrounddownloader.DownloadServiceHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Unity's player activity, registered as the launch activity the notifications open.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call.
        UnityPlayer.currentActivity = player;
        ComponentName launcher = player.getComponentName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the activity for MAIN/LAUNCHER lets a lookup of the package's launch
        // activity find the player; the notification printout later names the class each tap
        // opens.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Each part runs only when its property is set; when both are set, the download runs
        // first.
        if (System.getProperty("urls") != null) {
            download();
        }
        if (System.getProperty("webUrl") != null) {
            webDialog();
        }
    }

    private void download() throws Exception {
        String folder = System.getProperty("destinationFolder");
        if (folder != null) {
            // Created under the same external files folder the printout below walks.
            new File(app.getExternalFilesDir(null), folder).mkdirs();
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("background")) {
            DownloadServiceHelper.setAppInForeground(app, false);
        }
        // For example, urls "a,b" gives names a and b; split drops trailing empty entries. Unset
        // properties are passed as null.
        DownloadServiceHelper.startDownloadService(app, System.getProperty("urls").split(","),
                System.getProperty("dlUrl"), System.getProperty("subFix"), folder,
                System.getProperty("callBackObject"), System.getProperty("allCompleteMessage"));
        Intent started = shadowOf(app).getNextStartedService();
        // Null when the helper started nothing, for example for an empty name list or an empty
        // dlUrl, as the service tests show.
        if (started == null) {
            System.out.println("No service was started");
            return;
        }
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        if (Boolean.getBoolean("stop")) {
            DownloadServiceHelper.stopDownloadService(app);
            // Destroying the controller ends the service's life cycle just as the system would
            // after a stop request.
            service.destroy();
        }
        // The batch ends with the done notification (id 112), then the service stops itself; a stopped
        // service's queued downloads still run to that end.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls every 50 ms, at most 600 times (about 30 s), until both the done notification and
        // the self-stop are seen; the lines below print the real state even on timeout.
        for (int i = 0; i < 600 && (shadowOf(notifications).getNotification(112) == null
                || !shadowOf(service.get()).isStoppedBySelf()); i++) {
            Thread.sleep(50);
        }
        System.out.println("Service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
        // UnitySendMessage logs every message under the "Unity" tag.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Game got: " + log.msg);
        }
        System.out.println("getAllResults: " + DownloadServiceHelper.getAllResults(app));
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Files.walk descends into subfolders, so a destination folder's files are listed too.
        Path files = app.getExternalFilesDir(null).toPath();
        try (Stream<Path> paths = Files.walk(files)) {
            // Casting the method reference to Iterable lets the stream be used in a for-each loop;
            // it can be iterated only once.
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Paths are printed relative to the external files folder, for example "assets/a".
                System.out.println("File: " + files.relativize(p) + " (" + Files.size(p) + " bytes)");
            }
        }
        if (Boolean.getBoolean("clear")) {
            DownloadServiceHelper.clearResults(app);
            System.out.println("getAllResults after clearResults: " + DownloadServiceHelper.getAllResults(app));
        }
    }

    private void webDialog() throws Exception {
        // Without a prefix the callback answers false: no URL starts with NUL.
        String overrideOn = System.getProperty("overrideOn", "\0");
        String closeOn = System.getProperty("closeOn", "\0");
        WebViewCallbackHandler handler = new WebViewCallbackHandler();
        // The game's proxy for the callback.
        handler.openWebViewDialogWithUnity(System.getProperty("webUrl"), new WebViewCallbackHandler.WebViewCallback() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // An empty overrideOn matches every URL, because every string starts with the
                // empty string.
                System.out.println("Callback shouldOverrideUrlLoading: " + url + " -> " + url.startsWith(overrideOn));
                return url.startsWith(overrideOn);
            }

            @Override
            public boolean shouldInterceptRequest(String url) {
                System.out.println("Callback shouldInterceptRequest: " + url + " -> " + url.startsWith(closeOn));
                return url.startsWith(closeOn);
            }

            @Override
            public void handleDialogDismiss() {
                System.out.println("Callback handleDialogDismiss");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Assumes the WebView is the first child of the dialog's content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        // Plays the WebView engine: each page is a navigation, then, unless overridden, a request off the UI thread.
        WebViewClient client = webView.getWebViewClient();
        // With no pages property the split gives one empty string, which the check below skips.
        for (String url : System.getProperty("pages", "").split(",")) {
            // A navigation the callback takes over sends no request, as in a real engine.
            if (url.isEmpty() || client.shouldOverrideUrlLoading(webView, request(url))) {
                continue;
            }
            // Each request runs on its own thread and is joined, so requests stay in order and
            // each completes before the next.
            Thread engine = new Thread(() -> client.shouldInterceptRequest(webView, request(url)));
            engine.start();
            engine.join();
        }
        // One idle after all pages runs anything queued on the UI thread, such as a dismissal
        // triggered by a request.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Dialog still shows: " + dialog.isShowing());
        if (dialog.isShowing()) {
            // The dialog is closed only if it still shows, and the looper is idled so
            // handleDialogDismiss gets to print.
            handler.closeWebView();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WebResourceRequest request(String url) {
        // Every method on the proxy returns the same Uri, so only methods that return a Uri work.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
