/*
 * A frame that hosts one page, either as a WindowManager window or as a child view.
 */
package impl

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import java.lang.ref.WeakReference

class WebLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var jsContext: JsContext? = null
    var selfRef: WeakReference<WebLayout>? = null
    var isWindowMode = false

    fun close() {
        if (isWindowMode) {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(this)
        } else {
            (parent as? ViewGroup)?.removeView(this)
        }
        // This matches only if selfRef is the very reference object stored in the registry, since
        // WeakReference compares by identity.
        WebLayoutRegistry.listeners.remove(selfRef)
        jsContext?.bridge?.destroy()
    }
}
