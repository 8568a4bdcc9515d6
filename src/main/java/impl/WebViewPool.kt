/*
 * Keeps one web view built ahead on the application. obtain hands it out once, rebasing its
 * MutableContextWrapper onto the caller's context, and builds new ones until init runs again.
 */
package impl

import android.app.Application
import android.content.Context
import android.content.MutableContextWrapper

object WebViewPool {
    private var ready: JsWebView? = null

    /**
     * Makes one web view ahead, on the main thread.
     */
    fun init(application: Application) {
        ready = JsWebView(MutableContextWrapper(application))
    }

    fun obtain(context: Context): JsWebView {
        val webView = ready ?: return JsWebView(MutableContextWrapper(context))
        ready = null
        (webView.context as MutableContextWrapper).baseContext = context
        return webView
    }
}
