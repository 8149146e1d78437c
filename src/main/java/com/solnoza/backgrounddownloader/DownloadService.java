/*
 * Downloads a list of files in parallel into the app's external files directory, showing a
 * foreground progress notification and reporting each result to a Unity object. onStartCommand
 * reads the file names, base URL, optional suffix and subfolder from the intent, resets the
 * counters unless a batch is still running, adds the names to the total and submits one
 * downloadFile task per name to a three-thread pool. Each task ends in the synchronized
 * onSingleDownloadComplete. That method records success through
 * DownloadServiceHelper, updates the shared counters and notification, and after the last file
 * posts a completion notification and stops the service. onCreate must run first because it builds
 * the channel, the tap intent and the pool that everything else uses.
 */
package com.solnoza.backgrounddownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Progress and completion use separate ids, so the done notice survives the removal of the
     * foreground progress notification.
     */
    private static final int NOTIFY_ID_PROGRESS = 111;
    private static final int NOTIFY_ID_DONE = 112;


    private static final String CHANNEL_ID = "DownloadChannel";
    /**
     * Shared by the pool threads; they change only under this service's lock, in the synchronized
     * onSingleDownloadComplete and in each start command, which resets them only when no batch is
     * running.
     */
    private int totalCount;
    private int completedCount;
    private int successCount;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    /**
     * At most this many downloads run at once; further tasks wait in the pool's queue in
     * submission order.
     */
    private final int MAX_CONCURRENT = 3;
    private ExecutorService executor;
    /**
     * Set once startForeground has been called, so a later start command in the same batch reuses
     * that notification; cleared when every file has finished.
     */
    private boolean isDefaultNotifyShowed = false;

    /**
     * Localized texts loaded in onStartCommand; downloadProgressStr is used as a format string
     * that takes the float percentage.
     */
    private String allCompleteStr;
    private String downloadingFilesStr;
    private String downloadProgressStr;
    private String preparingDownloadsStr;
    /**
     * Target GameObject for OnDownloadComplete messages, replaced when the intent supplies
     * callBackObject.
     */
    private String unityCallbackObject = "RMSDownloader";

    @Override
    public void onCreate() {
        super.onCreate();
        createPendingIntent();
        createNotificationChannel();
        executor = Executors.newFixedThreadPool(MAX_CONCURRENT);
    }

    @Override
    public void onDestroy() {
        try {

            super.onDestroy();
            if (executor != null) {
                // shutdown only refuses new tasks; downloads already queued or running still
                // finish on the pool threads.
                executor.shutdown();
            }
            stopForeground(true);
            stopSelf();
        }
        catch (Throwable e)
        {
            // Even if teardown throws, the foreground state is still dropped and the service asked
            // to stop.
            e.printStackTrace();
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Without an intent there is nothing to download, so the service stops at once.
            if (intent == null) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // Loaded before maybeShowProgressNotification, which needs preparingDownloadsStr for
            // its first text.
            Resources res = getResources();
            allCompleteStr = res.getString(R.string.all_downloads_complete);
            downloadingFilesStr = res.getString(R.string.downloading_files);
            downloadProgressStr = res.getString(R.string.download_progress);
            preparingDownloadsStr = res.getString(R.string.preparing_downloads);


            String _unityCallbackObject = intent.getStringExtra("callBackObject");
            if (_unityCallbackObject != null) {
                unityCallbackObject = _unityCallbackObject;
            }

            ArrayList<String> urls = intent.getStringArrayListExtra("urls");
            // A missing or empty list stops the service before startForeground is ever called.
            if (urls == null || urls.isEmpty()) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }

            // Completion is detected when completedCount reaches this total; for example, three
            // names need three calls to onSingleDownloadComplete. A command that arrives while a
            // batch is running adds its names to that batch.
            synchronized (this) {
                if (!isDefaultNotifyShowed) {
                    totalCount = 0;
                    completedCount = 0;
                    successCount = 0;
                }
                totalCount += urls.size();
            }
            maybeShowProgressNotification();

            final String target_path = intent.getStringExtra("destinationFolder");
            final String dlUrl = intent.getStringExtra("dlUrl");
            final String subFix = intent.getStringExtra("subFix");
            // The trailing slash lets downloadFile append a subfolder or file name directly.
            String BasePathRef = getExternalFilesDir(null) + "/";
            for (String srcUrl : urls) {
                // Each task captures this command's folder, base URL and suffix, so its values are
                // fixed at submission.
                executor.submit(() -> {
                    downloadFile(srcUrl, target_path, dlUrl, subFix, BasePathRef);
                });
            }
            // With START_NOT_STICKY, the system does not recreate the service to resume the batch
            // if the process is killed.
            return START_NOT_STICKY;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private void createNotificationChannel() {
        // 通知チャネルを作成
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Background Download Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Shows background download progress");
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the tap action shared by both notifications. It reopens the app's launch activity,
     * and CLEAR_TOP with SINGLE_TOP reuses an instance already on top.
     */
    private void createPendingIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(
                getPackageName()
        );
        if (intent != null) {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
        }

        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs on a pool thread. The URL is base, then name, then optional suffix: base B/, name a and
     * suffix .z give B/a.z. The file is written to basePath/target_path/name, or to basePath/name
     * when no folder is given. Any exception, including a rejected path or an HTTP error, is
     * printed and treated as a failure, and onSingleDownloadComplete is called in every case.
     */
    private void downloadFile(String filename, String target_path, String dlUrlBase, String subFix, String basePath) {
        boolean success = false;
        String dlUrl = dlUrlBase + filename + (subFix != null ? subFix : "");
        try {
            String filePath;
            if(target_path != null && !target_path.isEmpty())
            {
                filePath = basePath + target_path + "/" +filename;

            }
            else {
                filePath = basePath + filename;
            }
            // The path check runs before any connection is opened, so a rejected name causes no
            // network access.
            if (!isInsideFolder(new File(filePath), basePath)) {
                throw new IOException("Destination path is outside the download folder: " + filePath);
            }

            URL url = new URL(dlUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // For error statuses such as 404, getInputStream throws, and the file is counted as
            // failed.
            // Subfolders are not created here, so opening the file fails if the target folder does
            // not exist yet. The streams and the connection are closed on every path.
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                connection.disconnect();
            }
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // 成功/失敗で完了を通知
        onSingleDownloadComplete(filename, success);
    }

    /**
     * Compares canonical paths and adds a separator to the base. With base /d/files, the name ../x
     * resolves to /d/x and is rejected, and /d/files2/a is rejected because it does not start with
     * /d/files/.
     */
    private static boolean isInsideFolder(File file, String basePath) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Sends JSON such as {"result":"true","filename":"a"}. Exceptions are only printed, so a
     * failed message never interrupts the download flow.
     */
    private void sendUnityCallback(String downloadedFileName, String result) {
        try {
            JSONObject json = new JSONObject();
            json.put("result", result);
            json.put("filename", downloadedFileName);
            UnityPlayer.UnitySendMessage(
                    unityCallbackObject,  // Unity側のGameObject名
                    "OnDownloadComplete",                  // Unity側のコールバックメソッド名
                    json.toString()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the counter updates from the three pool threads, so each file is counted once and
     * the last completion reaches onAllDownloadsComplete a single time.
     */
    private synchronized void onSingleDownloadComplete(String downloadedFileName, boolean success) {

        // 結果を保存（成功したファイルだけ）
        DownloadServiceHelper.saveDownloadResult(getApplicationContext(), downloadedFileName, success);
        // 1ファイルごとのコールバック
        if(DownloadServiceHelper.isAppInForeground()) {
            // In the background this per-file message is skipped, but a success has already been
            // saved to preferences.
            sendUnityCallback(downloadedFileName, String.valueOf(success));

        }
        completedCount++;
        if (success) successCount++;

        if (completedCount == totalCount) {
            onAllDownloadsComplete();
        } else {
            // Multiplying by 100F first keeps the fraction: 2 of 3 gives 66.666…, where integer
            // division would give 0.
            float progress = (completedCount * 100F) / totalCount;

            String progressText = String.format(downloadProgressStr, progress);
            notificationManager.notify(NOTIFY_ID_PROGRESS, createProgressNotification(progressText));
        }
    }

    /**
     * The final Unity message uses the name done and passes successCount as the result, for
     * example 2 when two of three files succeeded.
     */
    private void onAllDownloadsComplete() {
        isDefaultNotifyShowed = false;
        // 全て終わったときに呼ばれる
        sendUnityCallback("done", String.valueOf(successCount));
        // Foreground is dropped first so the ongoing progress entry disappears and only the
        // separate done notification remains.
        stopForeground(true);
        showDownloadAllComplete();
        stopSelf();
    }

    private void maybeShowProgressNotification() {
        if(!isDefaultNotifyShowed)
        {
            // Runs only while no batch has shown it, so repeated start commands do not restart the
            // foreground notification.
            startForeground(NOTIFY_ID_PROGRESS, createProgressNotification(preparingDownloadsStr));
        }
        isDefaultNotifyShowed = true;
    }

    private Notification createProgressNotification(String text) {
        // Ongoing, so the user cannot swipe it away; updates reuse NOTIFY_ID_PROGRESS and replace
        // the text in place.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(downloadingFilesStr)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true) // 2回目以降はなるべく通知を静かに
                .setContentIntent(pendingIntent)
                .build();
    }


    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Prefers the message passed to startDownloadService and falls back to the localized
     * all-complete text when that is null.
     */
    private String GetAllCompleteMsg() {
        String message = DownloadServiceHelper.getAllCompleteMessage();
        if(message != null)
        {
            return message;
        }
        return allCompleteStr;
    }

    private void showDownloadAllComplete() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(allCompleteStr)
                .setContentText(GetAllCompleteMsg())
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFY_ID_DONE, builder.build());
    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // タスクトレイで閉じられた時
        stopForeground(true);
        // Stopping here leads to onDestroy, which shuts down the pool.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
