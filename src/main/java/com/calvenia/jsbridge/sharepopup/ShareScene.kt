package com.calvenia.jsbridge.sharepopup

/**
 * id is the share server's scene id.
 */
enum class ShareScene(val id: Int) {
    LOGIN(0),
    BACK_LOBBY(1),
    WITHDRAW_CLICKED(2),
}
