/*
 * A random UUID key for lookup, plus the bound web view, the event callback and weak references to
 * the hosting layout or activity.
 */
package impl

import android.app.Activity
import com.calvenia.jsbridge.model.JsConfig
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The state of one opened page.
 */
class JsContext(val config: JsConfig) {
    val key: String = UUID.randomUUID().toString()
    var bridge: JsWebView? = null
    var callback: ((Int, String) -> Unit)? = null
    var layoutRef: WeakReference<WebLayout>? = null
    var activityRef: WeakReference<Activity>? = null
}
