/*
 * Gives static entry points to start and stop DownloadService and to read what it saved.
 * startDownloadService packs the file names and options into intent extras and keeps the
 * completion message in a static field that the service reads when the batch ends.
 * saveDownloadResult, called by the service for each file, adds successful names to a string set
 * in SharedPreferences; getAllResults returns that set as JSON, and clearResults empties it. The
 * foreground flag decides whether the service sends per-file Unity messages.
 */
package com.solnoza.backgrounddownloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DownloadServiceHelper {

    private static final String PREF_NAME = "DownloadResults";
    /**
     * Written from the activity side and read on download threads, hence volatile. It starts true,
     * so per-file messages are sent until it is changed.
     */
    private static volatile boolean isAppInForeground = true;

    // Activityのライフサイクルで呼び出してください
    public static void setAppInForeground(Context context, boolean inForeground) {
        isAppInForeground = inForeground;
    }
    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    /**
     * Lives only in this process's memory. When it is null, the service uses its localized text
     * instead.
     */
    private static String allCompleteMessage = null;

    public static String getAllCompleteMessage(){
        return allCompleteMessage;
    }

    /// <summary>
    /// 特定のURLをダウンロードするサービスを開始します
    /// </summary>
    /// <param name="context">staticメソッドのため　コンテキストを指定します</param>
    /// <param name="urls">ファイル名リストを指定します</param>
    /// <param name="dlUrl">ファイルのベースDL URLを指定します。</param>
    public static void startDownloadService(Context context, String[] urls, String dlUrl,String subFix, String targetLocalPath, String callBackObject, String allCompleteMessage) {
        // An empty name list or an empty base URL starts nothing; a null array or null URL throws
        // here instead.
        if(urls.length == 0){
            return;
        }
        if (dlUrl.isEmpty()) {
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(urls)));
        if(targetLocalPath != null)
        {
            intent.putExtra("destinationFolder", targetLocalPath);
        }
        if(callBackObject != null)
        {
            intent.putExtra("callBackObject", callBackObject);
        }
        intent.putExtra("dlUrl", dlUrl);
        if(subFix != null)
        {
            intent.putExtra("subFix", subFix);
        }
        // Stored before startService, so the message is in place when the batch completes.
        DownloadServiceHelper.allCompleteMessage =  allCompleteMessage;
        context.startService(intent);
    }

    /// <summary>
    /// ダウンロードサービスを停止します
    /// </summary>
    /// <param name="context">staticメソッドのため　コンテキストを指定します</param>
    public static void stopDownloadService(Context context) {
        context.stopService(new Intent(context, DownloadService.class));
    }

    /**
     * Only successes are recorded; a failure leaves any earlier success entry for the same name
     * untouched.
     */
    public static void saveDownloadResult(Context context, String fileName, boolean success) {
        if(!success){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> successFiles = prefs.getStringSet("successFiles", new HashSet<>());

        // 退避コピー（これを書き換えるわけではない）
        Set<String> updated = new HashSet<>(successFiles);

        // 新しく追加
        updated.add(fileName);

        // A new set instance is written back because the set from getStringSet must not be
        // modified. Names collapse into one entry, so a file downloaded twice appears once.
        prefs.edit().putStringSet("successFiles", updated).apply();
    }

    public static String getAllResults(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        // Returns every key, for example {"successFiles":["a","b"]} after two successes, or {}
        // when nothing has been saved.
        JSONObject json = new JSONObject(allEntries);
        return json.toString();
    }

    public static void clearResults(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // clear removes every key in this preferences file, not only successFiles.
        prefs.edit().clear().apply();
    }
}
