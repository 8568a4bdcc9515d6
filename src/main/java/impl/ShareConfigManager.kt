package impl

import com.calvenia.jsbridge.JsKit
import com.calvenia.jsbridge.config.JsRemoteConfig
import com.calvenia.jsbridge.model.FissionAmount
import com.calvenia.jsbridge.model.SceneConfigInfo
import com.calvenia.jsbridge.sharepopup.IFissionAmountCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ShareConfigManager {

    @Volatile
    var preloadConfig: SceneConfigInfo? = null
        private set

    /**
     * Fetches the scene config off the main thread; a failed fetch keeps the config there was.
     * The callback runs after the fetch either way.
     */
    fun preload(callback: (() -> Unit)?) {
        GlobalScope.launch(Dispatchers.IO) {
            JsKit.remoteConfig?.shareConfigHost?.let { host ->
                ShareUrlHelper.fetchJson("$host/scene/config", emptyMap(), SceneConfigInfo::class.java)
                    ?.let { preloadConfig = it }
            }
            callback?.invoke()
        }
    }

    fun fetchFissionAmount(
        config: JsRemoteConfig,
        params: Map<String, String>,
        callback: IFissionAmountCallback,
    ) {
        val url = "${config.shareConfigHost}/fission/amount"
        callback.onFetch(ShareUrlHelper.fetchJson(url, params, FissionAmount::class.java))
    }
}
