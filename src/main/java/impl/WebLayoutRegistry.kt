/*
 * Weak references, so this list keeps no closed layout alive; close removes its own entry.
 */
package impl

import java.lang.ref.WeakReference

/**
 * The open overlays.
 */
object WebLayoutRegistry {
    val listeners = mutableListOf<WeakReference<WebLayout>>()
}
