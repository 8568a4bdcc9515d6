package impl

import android.util.Log
import com.calvenia.jsbridge.JsKit

object JBControl {

    /**
     * Written only when the bridge config is in debug.
     */
    fun log(tag: String, msg: String) {
        if (JsKit.bridgeConfig?.debug == true) {
            Log.d(tag, msg)
        }
    }
}
