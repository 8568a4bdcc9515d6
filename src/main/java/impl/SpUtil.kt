/*
 * Wraps the private "js_bridge" preferences. init must run before instance, getString or putString
 * is used, or the lateinit read throws.
 */
package impl

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class SpUtil private constructor(private val sp: SharedPreferences) {

    fun getString(key: String, default: String?): String? {
        return sp.getString(key, default)
    }

    companion object {
        lateinit var instance: SpUtil
            private set

        fun init(application: Application) {
            instance = SpUtil(application.getSharedPreferences("js_bridge", Context.MODE_PRIVATE))
        }

        /**
         * apply updates memory at once and writes to disk later, without reporting failure.
         */
        fun putString(key: String, value: String) {
            instance.sp.edit().putString(key, value).apply()
        }
    }
}
