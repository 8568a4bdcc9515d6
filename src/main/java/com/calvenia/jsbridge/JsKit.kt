/*
 * Entry point of a web bridge library: a singleton that holds global configuration and gates
 * background work, plus a builder that opens a page either in a separate activity or as a
 * transparent overlay on the current one. init must run first; it restores remote config values
 * cached in shared preferences but does not release waiters. A later initRemoteConfig call with
 * skipLock false releases initLock and initReady, which lets the preload and fission-amount
 * coroutines go on. Builder collects per-page settings into a JsConfig wrapped by a JsContext, and
 * startShareView shows a share page only when its scene is open and its cached resources exist on
 * disk.
 */
package com.calvenia.jsbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.ConditionVariable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.Keep
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.accessibility.AccessibilityEventCompat
import com.calvenia.jsbridge.config.JsBridgeConfig
import com.calvenia.jsbridge.config.JsRemoteConfig
import com.calvenia.jsbridge.model.JsConfig
import com.calvenia.jsbridge.model.ResInfo
import com.calvenia.jsbridge.model.SceneConfigInfo
import com.calvenia.jsbridge.sharepopup.IFissionAmountCallback
import com.calvenia.jsbridge.sharepopup.ShareScene
import com.calvenia.jsbridge.view.JSWebViewActivity
import impl.JBControl
import impl.JsContext
import impl.JsContextHolder
import impl.JsEventSender
import impl.PublicEventHandler
import impl.ResFetcher
import impl.ShareConfigManager
import impl.ShareUrlHelper
import impl.SpUtil
import impl.ThreadHelper
import impl.WebLayout
import impl.WebLayoutRegistry
import impl.WebViewPool
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference

object JsKit {

    /**
     * Weak, so the singleton does not keep the application alive; set only by init, and only when
     * the config carries an application.
     */
    var contextRef: WeakReference<Context>? = null
        private set

    var bridgeConfig: JsBridgeConfig? = null
        private set

    /**
     * Replaced as a whole by each initRemoteConfig call, including the cached copy built in init;
     * the preload and fission paths read it after initReady completes.
     */
    var remoteConfig: JsRemoteConfig? = null
        private set

    /**
     * Set from outside through setResInfo; while null, useCache returns false, and startShareView
     * then never shows a page.
     */
    private var resInfo: ResInfo? = null

    /**
     * Points at the config of the most recent page started by startWebView from any builder; weak,
     * so it does not keep that config alive.
     */
    var jsConfigRef: WeakReference<JsConfig>? = null

    /**
     * Blocking counterpart of initReady for callers on plain threads; both are opened in the same
     * step.
     */
    @JvmStatic
    val initLock = ConditionVariable()

    // Opens with initLock; coroutines wait on it without holding a thread.
    private val initReady = CompletableDeferred<Unit>()

    @JvmStatic
    fun init(config: JsBridgeConfig?) {
        this.bridgeConfig = config
        JBControl.log("JsBridge", "jsbridge init")
        // Without an application, the pool, the preferences and the weak context are all left
        // unset.
        bridgeConfig?.application?.let {
            contextRef = WeakReference(it)
            WebViewPool.init(it)
            SpUtil.init(it)
        }
        // Starts loading scene config with no callback, so startShareView may find preloadConfig
        // filled later.
        ShareConfigManager.preload(null)
        ResFetcher.init()
        // Each field starts from the builder default and is overridden by a value persisted by an
        // earlier initRemoteConfig, so a restart reuses the last values received.
        var builder = JsRemoteConfig.Builder()
        builder.shareHost = SpUtil.instance.getString("share_host", builder.shareHost)
        builder.sharePath = SpUtil.instance.getString("share_path", builder.sharePath)!!
        builder.shareConfigHost =
            SpUtil.instance.getString("share_config_host", builder.shareConfigHost)
        builder.resFetchUrl = SpUtil.instance.getString("share_res_fetch_url", builder.resFetchUrl)
        // skipLock is true, so cached values never open initLock; waiters keep waiting until
        // initRemoteConfig is called again with skipLock false.
        JsKit.initRemoteConfig(builder.build(), true)
    }

    @JvmStatic
    @JvmOverloads
    fun initRemoteConfig(config: JsRemoteConfig?, skipLock: Boolean = false) {
        JBControl.log("JsBridge", "initRemoteConfig: $config")
        // A null config clears remoteConfig but leaves the persisted preferences as they are,
        // because each field is written only when it is non-null.
        remoteConfig = config
        remoteConfig?.shareHost?.let { e -> SpUtil.putString("share_host", e) }
        remoteConfig?.sharePath?.let { e -> SpUtil.putString("share_path", e) }
        remoteConfig?.shareConfigHost?.let { e -> SpUtil.putString("share_config_host", e) }
        remoteConfig?.resFetchUrl?.let { e -> SpUtil.putString("share_res_fetch_url", e) }
        // Once opened, both stay open, so every later wait returns at once.
        if (!skipLock) {
            initLock.open()
            initReady.complete(Unit)
        }
    }

    /**
     * Waits until remote config is opened, then preloads one share page per
     * scene that has at least one popup id.
     */
    @JvmStatic
    fun startPreLoadShareIndex(params: Map<String, String>?) {
        // Launched in GlobalScope, so the preload is not tied to any caller's lifecycle and is not
        // cancelled with it.
        GlobalScope.launch {
            initReady.await()
            ThreadHelper.quickReq {
                // Walks preloadConfig inside the preload callback rather than reading it right
                // away.
                ShareConfigManager.preload {
                    ShareConfigManager.preloadConfig?.data?.forEach {
                        // Scenes without popup ids count as closed, the same rule startShareView
                        // uses, so they are not preloaded.
                        if (it.popupIds.isEmpty()) {
                            return@forEach
                        }
                        val sceneId = it.sceneId
                        remoteConfig?.run {
                            // Example: shareHost h, empty sharePath and sceneId 7 give h/7; with
                            // sharePath p they give h/p/7; a null host skips the scene.
                            val url = if (shareHost == null) {
                                null
                            } else if (TextUtils.isEmpty(sharePath)) {
                                "$shareHost/$sceneId"
                            } else {
                                "$shareHost/$sharePath/$sceneId"
                            }
                            url?.run {
                                // The caller's params become the request headers for the page
                                // preload.
                                val headers = JsConfig.convertPublicParams(params)
                                if (!TextUtils.isEmpty(url)) {
                                    // Each page loads in its own IO coroutine, so several scenes
                                    // can preload at the same time.
                                    GlobalScope.launch(Dispatchers.IO) {
                                        ShareUrlHelper.preloadPage(url, headers)
                                    }
                                }
                            }
                        }

                    }
                }
                false
            }
        }
    }

    @JvmStatic
    fun getFissionAmount(
        params: Map<String, String>,
        callback: IFissionAmountCallback,
    ) {
        GlobalScope.launch {
            initReady.await()
            // A local snapshot, so a concurrent initRemoteConfig cannot change the value between
            // the null check and the fetch.
            val config = remoteConfig
            if (config == null) {
                Log.e("JsBridge", "jsBridgeConfig is null", null)
                // The callback still fires, with null, so a caller waiting on it is not left
                // hanging.
                callback.onFetch(null)
            } else {
                GlobalScope.launch(Dispatchers.IO) {
                    ShareConfigManager.fetchFissionAmount(config, params, callback)
                }
            }
        }
    }

    @JvmStatic
    fun startPreLoadRes() {
        GlobalScope.launch {
            initReady.await()
            ThreadHelper.quickReq {
                // No fetch happens when there is no remote config or no resource URL; a new
                // fetcher is created for each call.
                remoteConfig?.resFetchUrl?.run {
                    ResFetcher().fetch(this)
                }
                false
            }
        }
    }

    fun setResInfo(info: ResInfo?) {
        this.resInfo = info
    }

    fun useCache(): Boolean {
        // Stays false until setResInfo supplies info.
        return resInfo?.useCache() ?: false
    }

    // 定义构建器类
    @Keep
    open class Builder(
        private val activity: Activity,
        url: String,
    ) {
        /**
         * Lazy, but forced at construction because the init block writes url, so it exists before
         * any setter runs.
         */
        private val jsConfig by lazy {
            JsConfig()
        }

        /**
         * Created on first use from jsConfig; its key is how the activity path finds this context
         * again.
         */
        private val jsContext by lazy {
            JsContext(jsConfig)
        }

        init {
            this.jsConfig.url = url
        }

        fun sendDataToWeb(data: String, requestCode: Int = -1) {
            // Throws before touching the bridge, so a missing setJsBridgeName fails at once even
            // when the page is not up yet.
            if (jsConfig.bridgeName == null) {
                throw RuntimeException("bridgeName not be null !")
            }
            val webView = jsContext.bridge
            // Null until a page has bound this context; the data is then dropped with only a log
            // and is not queued.
            if (webView == null) {
                Log.e("JsBridge", "jsbridge has not init, please wait some time to invoke!", null)
            } else {
                // Delivers through the handler registered under publicEvent; when none is
                // registered, nothing is sent.
                val publicEvent: PublicEventHandler? = webView.handlerMap["publicEvent"] as PublicEventHandler?
                publicEvent?.responseEvent(data, requestCode)
            }
        }

        /**
         * Like the setters below, it changes the shared jsConfig or jsContext and returns this for
         * chaining; the values are read when a page is started.
         */
        fun setCallBackListener(callback: (Int, String) -> Unit): Builder {
            this.jsContext.callback = callback
            return this
        }

        fun setJsBridgeName(jsBridgeName: String): Builder {
            this.jsConfig.bridgeName = jsBridgeName
            return this
        }

        fun setIsFullScreen(fullScreen: Boolean): Builder {
            this.jsConfig.isFullScreen = fullScreen
            return this
        }

        fun setJsDebug(debug: Boolean): Builder {
            this.jsConfig.isDebug = debug
            return this
        }

        fun setIsTranslucent(translucent: Boolean): Builder {
            this.jsConfig.isTranslucent = translucent
            return this
        }

        fun setRequestedOrientation(orientation: Int): Builder {
            this.jsConfig.requestedOrientation = orientation
            return this
        }

        fun setHeaderParamMap(headerParamMap: Map<String, String>): Builder {
            this.jsConfig.headerParamMap = headerParamMap
            return this
        }

        private fun startWebViewActivity() {
            // Only the key travels in the intent, so the context is placed in a global map under
            // that key for the activity to look up.
            JsContextHolder.contextMap[jsContext.key] = jsContext
            val intent = Intent()
            intent.setClass(activity, JSWebViewActivity::class.java)
            intent.putExtra("intent_context_key", jsContext.key)
            activity.startActivity(intent)
        }

        /**
         * Example: config loaded, scene open and local file present, but useCache false, gives 1;
         * config not loaded at all also gives 1.
         */
        fun startShareView(shareScene: ShareScene): Int {
            // 0 启动成功 1.资源尚未下载成功 2.不该显示
            JBControl.log("JsBridge", "startShareView: invoke")
            val sceneConfig: SceneConfigInfo? = ShareConfigManager.preloadConfig
            // With no scene config yet this is null, which is mapped to 1 below along with a fresh
            // preload.
            val status: Int? = if (sceneConfig == null) {
                null
            } else {
                // Open means some scene with the same id has at least one popup id; a null data
                // list counts as closed.
                val isOpen = sceneConfig.data?.any {
                    it.sceneId == shareScene.id && it.popupIds.isNotEmpty()
                } == true
                if (isOpen) {
                    val showUrl = ShareUrlHelper.getShareUrl(shareScene)
                    val success = if (showUrl == null) {
                        false
                    } else {
                        val path = ShareUrlHelper.getLocalPath(showUrl)
                        // All three are needed: a local path, the file on disk and resource info
                        // that allows the cache.
                        val result = path != null && File(path).exists() && useCache()
                        // These preloads run whenever a share URL exists, even when this call then
                        // returns 1, so a later retry can find the files ready.
                        JsKit.startPreLoadShareIndex(jsConfig.headerParamMap)
                        JsKit.startPreLoadRes()
                        result
                    }
                    if (success) {
                        JBControl.log("JsBridge", "startShareView: success")
                        // showUrl is non-null here, since success is false whenever it is null.
                        jsConfig.url = showUrl!!
                        // success is true at this point, so a share page always opens as a
                        // translucent overlay.
                        setIsTranslucent(success)
                        startWebView()
                        0
                    } else {
                        JBControl.log("JsBridge", "startShareView: resources is not ready")
                        1
                    }
                } else {
                    JBControl.log("JsBridge", "startShareView: ${shareScene.id} is close")
                    // Refreshes the config in case the scene has been opened since it was last
                    // loaded.
                    ShareConfigManager.preload(null)
                    2
                }
            }
            return if (status == null) {
                JBControl.log("JsBridge", "startShareView: shareConfig is not ready")
                ShareConfigManager.preload(null)
                1
            } else {
                status
            }
        }

        /**
         * Skips every scene, file and cache check, opens the given URL as an overlay and always
         * returns 0.
         */
        fun debugShareView(shareUrl: String): Int {
            jsConfig.url = shareUrl
            setIsTranslucent(true)
            startWebView()
            return 0
        }

        fun startWebView() {
            // Recorded before choosing a path, so both the overlay and the activity route update
            // it.
            JsKit.jsConfigRef = WeakReference(jsConfig)
            // for translucent
            if (jsConfig.isTranslucent) {
                // View work has to run on the main thread, so the whole overlay is built inside
                // mainDisPatch.
                ThreadHelper.mainDisPatch {
                    val webLayout = WebLayout(activity, null)
                    webLayout.jsContext = jsContext
                    // Layout and context refer to each other only through weak references, and the
                    // registry holds a weak self reference, so none of these links keeps the
                    // overlay alive.
                    jsContext.layoutRef = WeakReference(webLayout)
                    webLayout.jsContext?.activityRef = WeakReference(activity)
                    webLayout.selfRef = WeakReference(webLayout)
                    WebLayoutRegistry.listeners.add(webLayout.selfRef!!)

                    // Prefers the activity's content container and falls back to the decor view;
                    // stays null only when neither is a ViewGroup.
                    var top = activity.findViewById<View>(android.R.id.content) as? ViewGroup
                    if (top == null) {
                        top = activity.window.decorView as? ViewGroup
                    }

                    webLayout.setBackgroundColor(Color.TRANSPARENT)
                    webLayout.background.alpha = 0

                    val jsWebView = WebViewPool.obtain(activity)
                    jsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    jsWebView.setBackgroundColor(Color.TRANSPARENT)
                    jsWebView.background?.alpha = 0
                    jsWebView.overScrollMode = View.OVER_SCROLL_NEVER

                    webLayout.addView(
                        jsWebView,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    )

                    // Links this pooled WebView to the same context the layout holds, after it has
                    // been added to the layout.
                    jsWebView.bindJsContext(webLayout.jsContext!!)

                    // The params type must match the container it is added to; with no container,
                    // sub-panel WindowManager params are built for a separate window.
                    val params: ViewGroup.LayoutParams = if (top == null) {
                        // dialog 模式
                        val layoutParams = WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        layoutParams.format = PixelFormat.TRANSLUCENT
                        layoutParams.gravity = Gravity.CENTER
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
                        layoutParams
                    } else if (top is FrameLayout) {
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    } else if (top is RelativeLayout) {
                        RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    } else if (top is LinearLayout) {
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    } else {
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }

                    var success = false
                    // removeView first keeps the same view from being added twice, then the
                    // overlay's elevation is raised to the highest sibling's; example: siblings at
                    // 0 and 8 give the overlay 8, so it draws above them.
                    top?.run {
                        success = true
                        removeView(webLayout)
                        for (index in 0 until childCount) {
                            val elevation = getChildAt(index).elevation
                            if (elevation > webLayout.elevation) {
                                webLayout.elevation = elevation
                            }
                        }
                        addView(webLayout, params)
                    }

                    // Window mode: the layout is attached straight to the window manager; removing
                    // a view that is not attached throws, hence runCatching.
                    if (!success) {
                        webLayout.isWindowMode = true
                        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE)
                                as WindowManager
                        runCatching {
                            windowManager.removeView(webLayout)
                        }
                        windowManager.addView(webLayout, params)
                        // The overlay goes full screen with bars hidden; a swipe brings them back
                        // for a moment.
                        ViewCompat.getWindowInsetsController(webLayout)?.run {
                            hide(WindowInsetsCompat.Type.systemBars())
                            setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                            hide(WindowInsetsCompat.Type.statusBars())
                            hide(WindowInsetsCompat.Type.navigationBars())
                        }
                    }

                    // Raised above siblings, reported to accessibility as focused, then given
                    // input focus; an IllegalStateException from sending the event is swallowed.
                    webLayout.bringToFront()
                    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                    AccessibilityEventCompat.asRecord(event).setSource(webLayout)
                    try {
                        webLayout.sendAccessibilityEventUnchecked(event)
                    } catch (ex: IllegalStateException) {
                    }

                    // force request focus
                    webLayout.requestFocus()
                }
            } else {
                // Pages that are not translucent open in a separate activity.
                startWebViewActivity()
            }
        }

        fun finishWebView() {
            // Nothing is removed here; the page is asked to close through a closePage event with
            // code 1001, and teardown is left to whatever handles it.
            JsEventSender(jsContext).sendEvent("closePage", "", 1001)
        }
    }

}
