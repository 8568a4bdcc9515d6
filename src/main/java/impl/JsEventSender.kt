package impl

import org.json.JSONObject

class JsEventSender(private val context: JsContext) {

    /**
     * Calls the page's onNativeMessage(name, data, code); dropped when no page is bound.
     */
    fun sendEvent(name: String, data: String, code: Int) {
        val script = "onNativeMessage(${JSONObject.quote(name)}, ${JSONObject.quote(data)}, $code)"
        ThreadHelper.mainDisPatch {
            context.bridge?.evaluateJavascript(script, null)
        }
    }
}
