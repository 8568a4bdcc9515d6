package com.calvenia.jsbridge.model

import android.content.pm.ActivityInfo

class JsConfig {
    var url: String = ""
    var bridgeName: String? = null
    var isFullScreen = false
    var isDebug = false
    var isTranslucent = false
    var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    var headerParamMap: Map<String, String>? = null

    companion object {
        /**
         * The params travel to the page as request headers; null gives none.
         */
        @JvmStatic
        fun convertPublicParams(params: Map<String, String>?): Map<String, String> {
            return params ?: emptyMap()
        }
    }
}
