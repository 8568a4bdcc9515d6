/*
 * The scene config answer: each scene's id and popup ids.
 */
package com.calvenia.jsbridge.model

data class SceneConfigInfo(val data: List<Scene>? = null) {

    data class Scene(val sceneId: Int = 0, val popupIds: List<Int> = emptyList())
}
