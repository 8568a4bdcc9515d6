/*
 * Open contexts by key; JSWebViewActivity looks them up and removes them.
 */
package impl

import java.util.concurrent.ConcurrentHashMap

object JsContextHolder {
    val contextMap = ConcurrentHashMap<String, JsContext>()
}
