package impl

/**
 * The page's "publicEvent" messages go to the context's callback; responseEvent answers the page.
 */
class PublicEventHandler(private val context: JsContext) : (String, Int) -> Unit {

    override fun invoke(data: String, code: Int) {
        context.callback?.invoke(code, data)
    }

    fun responseEvent(data: String, requestCode: Int) {
        JsEventSender(context).sendEvent("publicEvent", data, requestCode)
    }
}
