/*
 * The fission amount answer as Gson reads it: code, message, counts.
 */
package com.calvenia.jsbridge.model

data class FissionAmount(val code: Int = 0, val msg: String? = null, val data: Data? = null) {

    data class Data(val count: Int = 0, val total: Int = 0)
}
