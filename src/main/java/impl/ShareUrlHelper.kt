package impl

import com.calvenia.jsbridge.JsKit
import com.calvenia.jsbridge.sharepopup.ShareScene
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object ShareUrlHelper {

    /**
     * The same rule as JsKit.startPreLoadShareIndex, so the page looked for is the page preloaded.
     */
    fun getShareUrl(scene: ShareScene): String? {
        val config = JsKit.remoteConfig ?: return null
        val shareHost = config.shareHost ?: return null
        return if (config.sharePath.isEmpty()) {
            "$shareHost/${scene.id}"
        } else {
            "$shareHost/${config.sharePath}/${scene.id}"
        }
    }

    /**
     * The file in the app's cache folder that holds the URL's copy; null before JsKit.init.
     */
    fun getLocalPath(url: String): String? {
        val folder = cacheFolder() ?: return null
        return File(folder, url.replace(Regex("[^\\w.-]"), "_")).path
    }

    fun cacheFolder(): File? {
        return JsKit.contextRef?.get()?.cacheDir?.let { File(it, "jsbridge") }
    }

    /**
     * Stores the URL's copy, whole or not at all, as a page may be reading the earlier copy; false,
     * leaving that copy, when the request fails.
     */
    fun preloadPage(url: String, headers: Map<String, String>): Boolean {
        val body = download(url, headers) ?: return false
        val path = getLocalPath(url) ?: return false
        val part = File.createTempFile("page", null, File(path).parentFile)
        part.writeBytes(body)
        return part.renameTo(File(path))
    }

    /**
     * GET with the headers as request headers; null when the request fails.
     */
    fun download(url: String, headers: Map<String, String>): ByteArray? {
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            connection.inputStream.use { it.readBytes() }
        }.getOrNull()
    }

    /**
     * The JSON answer read as type; null when the request fails or the answer can't be read.
     */
    fun <T> fetchJson(url: String, headers: Map<String, String>, type: Class<T>): T? {
        val body = download(url, headers) ?: return null
        return runCatching { Gson().fromJson(String(body), type) }.getOrNull()
    }
}
