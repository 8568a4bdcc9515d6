package com.calvenia.jsbridge.model

/**
 * The resource URL's answer: the resources to store, each resolved against that URL, and the
 * server's cache switch.
 */
data class ResInfo(private val useCache: Boolean = false, val resList: List<String>? = null) {

    fun useCache(): Boolean {
        return useCache
    }
}
