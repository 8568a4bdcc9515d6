/*
 * Two thread hops: quickReq runs a block on the IO dispatcher and drops its result, and
 * mainDisPatch posts a block to the main looper.
 */
package impl

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ThreadHelper {

    /**
     * Runs a request block off the main thread.
     */
    fun quickReq(block: () -> Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            block()
        }
    }

    fun mainDisPatch(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
