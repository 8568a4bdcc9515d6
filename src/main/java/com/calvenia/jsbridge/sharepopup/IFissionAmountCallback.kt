package com.calvenia.jsbridge.sharepopup

import com.calvenia.jsbridge.model.FissionAmount

fun interface IFissionAmountCallback {
    /**
     * amount is null when the request failed or its answer could not be read.
     */
    fun onFetch(amount: FissionAmount?)
}
