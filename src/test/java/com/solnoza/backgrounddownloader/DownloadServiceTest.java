/*
 * Tests DownloadServiceHelper and DownloadService against a local HTTP server on a free port. Each
 * test takes the intent the helper queued, drives the service by hand through Robolectric's
 * controller and polls until the batch ends. It then reads results from three places: the files
 * under the app's external files folder, log lines tagged "Unity" (the messages sent to the game),
 * and notification 112, which is shown when the batch is done. After each test the server is
 * stopped, any handler blocked on the latch is released, and the app is put back in the foreground
 * for the next test.
 */
package com.solnoza.backgrounddownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String dlUrl;
    /**
     * The count is one, so a single countDown frees every handler waiting on a "slow" path.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Serves each path as its own bytes; a path holding "missing" gets 404, one holding "slow"
        // waits for releaseSlow.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread; without it the server runs handlers on
        // one thread, and a blocked "slow" request would hold back "a".
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.contains("slow")) releaseSlow.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            // For example, path "/files/a.bin" gives a 12-byte body; a 404 still sends its body.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 asks the system for any free port; the URL ends with a slash, so name "a" with
        // suffix ".bin" is fetched as "/files/a.bin".
        dlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void stopServer() {
        // Counting down before the stop keeps the server from waiting on blocked handlers; a
        // second countDown at zero has no effect.
        releaseSlow.countDown();
        server.stop(0);
        DownloadServiceHelper.setAppInForeground(app, true);
    }

    /** Starts the service from the intent the helper sent, as Android would, and waits until it stops itself. */
    private void runBatch(String[] names, String folder, String message) throws InterruptedException {
        // The arguments are, in order: names, base URL, suffix, folder, object to call back on,
        // and completion message.
        DownloadServiceHelper.startDownloadService(app, names, dlUrl, ".bin", folder, "Loader", message);
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1 deliver the intent once, as the system would.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // The assertion after the wait turns a timeout into a test failure.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart, for about 10 s, and returns quietly on timeout, so
        // callers must assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private static List<String> unityMessages() {
        // UnityPlayer.UnitySendMessage logs each message under this tag as "object.method
        // message".
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private String doneNotificationText(String extra) {
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(112);
        // The title and text are read from the notification's extras.
        return done.extras.getCharSequence(extra).toString();
    }

    @Test
    public void downloadsBatchIntoFolderAndReportsEachFile() throws Exception {
        // The folder is created first and passed by its name relative to the external files
        // folder.
        File folder = new File(app.getExternalFilesDir(null), "assets");
        folder.mkdirs();

        runBatch(new String[] {"a", "b"}, "assets", "Ready to play");

        // The saved file takes the bare name without the suffix and holds the server's body.
        assertArrayEquals("/files/a.bin".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "a").toPath()));
        assertArrayEquals("/files/b.bin".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "b").toPath()));
        List<String> messages = unityMessages();
        // Per-file messages may arrive in any order, so they are checked with contains; only the
        // done message, counting 2 successes, has a fixed place at the end.
        assertEquals(3, messages.size());
        assertTrue(messages.contains("Loader.OnDownloadComplete {\"result\":\"true\",\"filename\":\"a\"}"));
        assertTrue(messages.contains("Loader.OnDownloadComplete {\"result\":\"true\",\"filename\":\"b\"}"));
        assertEquals("Loader.OnDownloadComplete {\"result\":\"2\",\"filename\":\"done\"}", messages.get(2));
        assertEquals("All downloads complete", doneNotificationText(Notification.EXTRA_TITLE));
        assertEquals("Ready to play", doneNotificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void savedResultsHoldOnlySuccessesUntilCleared() throws Exception {
        // The batch covers a success, a 404 and a name that climbs out of the folder; folder and
        // message are left null.
        runBatch(new String[] {"a", "missing", "../x"}, null, null);

        List<String> messages = unityMessages();
        assertTrue(messages.contains("Loader.OnDownloadComplete {\"result\":\"false\",\"filename\":\"missing\"}"));
        // The slash in the file name appears escaped as \/ in the JSON.
        assertTrue(messages.contains("Loader.OnDownloadComplete {\"result\":\"false\",\"filename\":\"..\\/x\"}"));
        // Three per-file results come first, so done is fourth; "1" counts only the single
        // success.
        assertEquals("Loader.OnDownloadComplete {\"result\":\"1\",\"filename\":\"done\"}", messages.get(3));
        assertFalse(new File(app.getExternalFilesDir(null), "missing").exists());
        // The "../x" name must not create a file in the parent of the external files folder.
        assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "x").exists());
        // Failed names are not stored, only successful ones.
        assertEquals("{\"successFiles\":[\"a\"]}", DownloadServiceHelper.getAllResults(app));

        DownloadServiceHelper.clearResults(app);
        assertEquals("{}", DownloadServiceHelper.getAllResults(app));
    }

    @Test
    public void commandDuringABatchJoinsItsCount() throws Exception {
        // This first batch is a single file that stays blocked until releaseSlow is counted down.
        DownloadServiceHelper.startDownloadService(app, new String[] {"slow"}, dlUrl, null, null, "Loader", null);
        DownloadService service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        DownloadServiceHelper.startDownloadService(app, new String[] {"a"}, dlUrl, null, null, "Loader", null);
        // A second command with start id 2 reaches the same instance while "slow" is still
        // blocked.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        // The first message can only be "a", which shows the second command's file finished while
        // the first batch was still waiting.
        waitFor(() -> !unityMessages().isEmpty());
        releaseSlow.countDown();
        waitFor(() -> unityMessages().size() == 3);

        // The done count of 2 covers both commands, so they end as one batch with a single
        // completion.
        assertEquals(List.of("Loader.OnDownloadComplete {\"result\":\"true\",\"filename\":\"a\"}",
                "Loader.OnDownloadComplete {\"result\":\"true\",\"filename\":\"slow\"}",
                "Loader.OnDownloadComplete {\"result\":\"2\",\"filename\":\"done\"}"), unityMessages());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void inBackgroundOnlyDoneIsSentAndDefaultMessageShows() throws Exception {
        // In the background, per-file messages are not sent to the game.
        DownloadServiceHelper.setAppInForeground(app, false);

        runBatch(new String[] {"a"}, null, null);

        // The file still counts toward done ("1") even though its own message was not sent.
        assertEquals(List.of("Loader.OnDownloadComplete {\"result\":\"1\",\"filename\":\"done\"}"), unityMessages());
        // With a null message the text falls back to the title's wording.
        assertEquals("All downloads complete", doneNotificationText(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyNamesOrEmptyUrlStartNothing() {
        // Empty names in the first call and an empty base URL in the second must both stop the
        // helper before it starts anything.
        DownloadServiceHelper.startDownloadService(app, new String[0], dlUrl, null, null, null, null);
        DownloadServiceHelper.startDownloadService(app, new String[] {"a"}, "", null, null, null, null);

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopDownloadServiceStopsTheService() {
        DownloadServiceHelper.startDownloadService(app, new String[] {"a"}, dlUrl, null, null, null, null);

        DownloadServiceHelper.stopDownloadService(app);

        // The helper asks the system to stop the service by class.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
