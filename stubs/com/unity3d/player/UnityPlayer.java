/*
 * Stand-in for Unity's engine class, which the game's player brings and which is not served.
 * It holds only what the plug-ins call: the activity that the host sets, and a UnitySendMessage
 * that writes one log line naming the object, method and message, so a run can read what reached
 * the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
