/*
 * Bridge settings, the application and a debug switch, built only through Builder, where debug
 * starts off.
 */
package com.calvenia.jsbridge.config

import android.app.Application

class JsBridgeConfig private constructor(
    val application: Application?,
    val debug: Boolean,
) {

    class Builder(private val application: Application?) {
        var debug = false

        fun build(): JsBridgeConfig {
            return JsBridgeConfig(application, debug)
        }
    }
}
