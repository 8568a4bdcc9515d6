/*
 * Server addresses for sharing: share host and path, config host and resource list URL; Builder
 * leaves each null except sharePath, which starts empty.
 */
package com.calvenia.jsbridge.config

data class JsRemoteConfig(
    val shareHost: String?,
    val sharePath: String,
    val shareConfigHost: String?,
    val resFetchUrl: String?,
) {

    class Builder {
        var shareHost: String? = null
        var sharePath: String = ""
        var shareConfigHost: String? = null
        var resFetchUrl: String? = null

        fun build(): JsRemoteConfig {
            return JsRemoteConfig(shareHost, sharePath, shareConfigHost, resFetchUrl)
        }
    }
}
