/*
 * Shows one page full-window for the JsContext that JsContextHolder keeps under the intent's
 * "intent_context_key" extra. A missing or unknown key finishes the activity at once. Otherwise it
 * applies the context's full-screen and orientation settings, puts a pooled JsWebView in a
 * WebLayout and binds the context last. On destroy it removes the context from the holder and
 * destroys its web view.
 */
package com.calvenia.jsbridge.view

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import impl.JsContext
import impl.JsContextHolder
import impl.WebLayout
import impl.WebViewPool
import java.lang.ref.WeakReference

class JSWebViewActivity : Activity() {
    private var jsContext: JsContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = intent.getStringExtra("intent_context_key")?.let { JsContextHolder.contextMap[it] }
        if (context == null) {
            finish()
            return
        }
        jsContext = context
        if (context.config.isFullScreen) {
            // Both window changes come before setContentView, because requestWindowFeature throws
            // once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
            )
        }
        requestedOrientation = context.config.requestedOrientation
        val webLayout = WebLayout(this, null)
        webLayout.jsContext = context
        val webView = WebViewPool.obtain(this)
        webLayout.addView(
            webView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setContentView(webLayout)
        // Set before binding, so closePage, finding no layoutRef, finishes this activity.
        context.activityRef = WeakReference(this)
        webView.bindJsContext(context)
    }

    override fun onDestroy() {
        jsContext?.let {
            JsContextHolder.contextMap.remove(it.key)
            it.bridge?.destroy()
        }
        super.onDestroy()
    }
}
