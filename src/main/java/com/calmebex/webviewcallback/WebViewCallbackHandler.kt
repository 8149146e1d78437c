/*
 * Shows a URL in a WebView placed inside a Dialog and reports its traffic to a caller-supplied
 * callback. The dialog is built on the activity's UI thread. Each navigation URL is passed to the
 * callback, which decides whether the WebView handles it. Each resource-request URL is also passed
 * to the callback; a true answer closes the dialog. Any dismissal ends with handleDialogDismiss.
 */
package com.calmebex.webviewcallback

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.unity3d.player.UnityPlayer

class WebViewCallbackHandler {

    /**
     * Set only inside the UI-thread block, so it stays null until that block runs, and
     * closeWebView does nothing before then.
     */
    var mainDialog: Dialog? = null

    private var tag = WebViewCallbackHandler::class.java.simpleName

    interface WebViewCallback {
        fun shouldOverrideUrlLoading(url: String): Boolean
        fun shouldInterceptRequest(url: String): Boolean
        fun handleDialogDismiss()
    }

    fun closeWebView() {
        mainDialog?.dismiss()
    }

    fun openWebViewDialogWithUnity(url: String, callback: WebViewCallback) {
        Log.d(tag, "openWebViewDialogWithUnity")
        openWebViewDialog(UnityPlayer.currentActivity, url, callback)
    }

    fun openWebViewDialog(activity: Activity, url: String, callback: WebViewCallback) {
        Log.d(tag, "openWebViewDialog: $url")
        activity.runOnUiThread {
            val dialog = Dialog(activity)
            // Each open replaces this reference, so closeWebView dismisses only the most recently
            // opened dialog.
            mainDialog = dialog
            val webView = WebView(activity)

            webView.isHorizontalScrollBarEnabled = false
            webView.isVerticalScrollBarEnabled = false

            webView.settings.javaScriptEnabled = true


            webView.webViewClient = createWebViewClient(activity, callback, dialog)
            webView.loadUrl(url)

            dialog.setContentView(webView)
            // Fires on every dismissal, including one from closeWebView, so the callback hears
            // once per dialog.
            dialog.setOnDismissListener { _: DialogInterface -> callback.handleDialogDismiss() }

            dialog.show()
        }
    }

    private fun createWebViewClient(
        activity: Activity,
        callback: WebViewCallback,
        dialog: Dialog
    ) = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true stops the WebView from loading this URL itself.
            return callback.shouldOverrideUrlLoading(request.url.toString())
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Requests run off the UI thread, so closing this web view's own dialog is posted back
            // to it
            if (callback.shouldInterceptRequest(request.url.toString())) {
                activity.runOnUiThread { dialog.dismiss() }
            }
            // The request still goes through the default handling even when the dialog is being
            // closed.
            return super.shouldInterceptRequest(view, request)
        }
    }
}
