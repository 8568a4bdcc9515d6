/*
 * A WebView that bindJsContext wires to one page's JsContext. It enables JavaScript, registers the
 * publicEvent and closePage handlers, exposes itself under the bridge name and serves stored
 * copies. It then loads the URL with the params as headers. The page's postMessage calls reach
 * handlerMap on the main thread.
 */
package impl

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calvenia.jsbridge.JsKit
import com.calvenia.jsbridge.model.JsConfig
import java.io.File
import java.net.URLConnection

class JsWebView(context: Context) : WebView(context) {
    val handlerMap = HashMap<String, (String, Int) -> Unit>()

    fun bindJsContext(context: JsContext) {
        context.bridge = this
        val config = context.config
        settings.javaScriptEnabled = true
        if (config.isDebug) {
            setWebContentsDebuggingEnabled(true)
        }
        handlerMap["publicEvent"] = PublicEventHandler(context)
        // Closes the overlay if the context has one, else finishes the hosting activity; does
        // nothing when neither is still alive.
        handlerMap["closePage"] = { _, _ ->
            val layout = context.layoutRef?.get()
            if (layout != null) layout.close() else context.activityRef?.get()?.finish()
        }
        // With no bridge name the page gets no object to call, so it can send no messages.
        config.bridgeName?.let { addJavascriptInterface(this, it) }
        webViewClient = object : WebViewClient() {
            @Deprecated("the request form calls this one")
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                val path = ShareUrlHelper.getLocalPath(url)
                // Null sends the request to the network when caching is off, when JsKit has no
                // context yet, or when no copy is stored.
                if (!JsKit.useCache() || path == null || !File(path).exists()) {
                    return null
                }
                // Falls back to text/html when the name has no known extension, as with a page
                // path such as host/share/1.
                val mimeType = URLConnection.guessContentTypeFromName(url) ?: "text/html"
                return WebResourceResponse(mimeType, "utf-8", File(path).inputStream())
            }
        }
        loadUrl(config.url, JsConfig.convertPublicParams(config.headerParamMap))
    }

    /**
     * The page's one way in: dispatches to the handler of that name on the main thread.
     */
    @JavascriptInterface
    fun postMessage(name: String, data: String, code: Int) {
        ThreadHelper.mainDisPatch {
            handlerMap[name]?.invoke(data, code)
        }
    }
}
