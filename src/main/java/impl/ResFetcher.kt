package impl

import com.calvenia.jsbridge.JsKit
import com.calvenia.jsbridge.model.ResInfo
import java.net.URL

class ResFetcher {

    /**
     * Stores each listed resource; the ResInfo is handed on only once all of them are stored.
     */
    fun fetch(url: String) {
        val info = ShareUrlHelper.fetchJson(url, emptyMap(), ResInfo::class.java) ?: return
        val stored = info.resList.orEmpty().all {
            ShareUrlHelper.preloadPage(URL(URL(url), it).toString(), emptyMap())
        }
        if (stored) {
            JsKit.setResInfo(info)
        }
    }

    companion object {

        /**
         * Makes the cache folder that the copies are stored in.
         */
        fun init() {
            ShareUrlHelper.cacheFolder()?.mkdirs()
        }
    }
}
