/*
 * Robolectric tests of the share flow end to end. A local ShareServer serves files written under a
 * temporary root, and FFShareWrapper and JsKit are driven as the game drives them. The game-side
 * events are read from ShadowLog under tag Cocos2dxJavascriptJavaBridge. Most tests call start,
 * which builds a BaseActivity and points the remote config at the server. until polls for
 * background work while draining the main looper, and idle runs main-thread posts. Pages are
 * reached through the web view shadow, whose registered interface objects play the page's script.
 */
package com.lanrilin.fff.share

import android.app.Activity
import android.os.Looper
import android.view.View
import com.calvenia.jsbridge.JsKit
import com.calvenia.jsbridge.config.JsBridgeConfig
import com.calvenia.jsbridge.config.JsRemoteConfig
import com.calvenia.jsbridge.sharepopup.ShareScene
import com.calvenia.jsbridge.view.JSWebViewActivity
import common.util.json.ParamUtils
import impl.JsContextHolder
import impl.JsWebView
import impl.ShareConfigManager
import impl.ShareUrlHelper
import impl.WebLayout
import impl.WebLayoutRegistry
import org.cocos2dx.javascript.wrapper.BaseActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import shareserver.ShareServer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * JsKit's state (initLock, the scene config, the ResInfo) lives on from test to test, so the
 * tests run in name order: those that need the lock closed or no scene config come first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FFShareWrapperTest {

    @Test
    fun a1_createSharePopAnswersOneBeforeAnyConfig() {
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        // This expects 1 while no remote config has been set, which holds only because this test
        // runs first in name order.
        assertEquals(1, FFShareWrapper.createSharePop(1, ""))
    }

    @Test
    fun a2_updateConfigOpensTheLockThatWorkWaitsOn() {
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        // There are more calls than Default dispatcher threads, which number the processors and at
        // least two, so a blocking wait inside the calls would starve the launch below.
        val calls = Runtime.getRuntime().availableProcessors() + 2
        repeat(calls) { FFShareWrapper.getFissionAmount("") }
        val ran = CountDownLatch(1)
        // A fresh coroutine must still get a thread within two seconds while every call waits.
        GlobalScope.launch { ran.countDown() }
        assertTrue("waiting calls hold the shared threads", ran.await(2, TimeUnit.SECONDS))
        assertTrue(events().isEmpty())
        // Until the config arrives no call has answered; once it arrives, each waiting call
        // answers.
        start()
        until { events().size == calls }
        // updateConfig(shareHost, configHost, resUrl) fills these fields and leaves sharePath
        // empty: "$host/share", "", host, "$host/res/list".
        assertEquals(JsRemoteConfig("$host/share", "", host, "$host/res/list"), JsKit.remoteConfig)
    }

    @Test
    fun b_initRestoresTheSavedConfig() {
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        // The config saved here is read back by the later JsKit.init: h, c and r land in
        // shareHost, shareConfigHost and resFetchUrl.
        FFShareWrapper.updateConfig("h", "c", "r")
        JsKit.init(JsBridgeConfig.Builder(BaseActivity.Instance.application).build())
        assertEquals(JsRemoteConfig("h", "", "c", "r"), JsKit.remoteConfig)
    }

    @Test
    fun c_startCheckResStoresTheResources() {
        start()
        FFShareWrapper.startCheckRes()
        // Waiting on useCache is enough, because ResFetcher hands on the ResInfo only after every
        // listed resource is stored; "/res/app.js" resolved against "$host/res/list" gives
        // "$host/res/app.js".
        until { JsKit.useCache() }
        assertEquals("app.js", String(Files.readAllBytes(local("$host/res/app.js").toPath())))
    }

    @Test
    fun d_startPreLoadShareIndexStoresThePageWithItsParams() {
        start()
        // The params {"type":"invite"} are expected to go out as a request header type: invite on
        // the page request.
        FFShareWrapper.startPreLoadShareIndex("{\"type\":\"invite\"}")
        until { local("$host/share/1").exists() }
        assertEquals("invite", server.headers["/share/1"]!!.getFirst("type"))
        assertEquals(listOf(1, 2), ShareConfigManager.preloadConfig!!.data!!.map { it.sceneId })
    }

    @Test
    fun e_createSharePopAnswersOneWithoutThePageAndTwoForAClosedScene() {
        start()
        // The served config lists popup 5 for scene 1, but this test stores no page for it, so 1
        // is expected; scene 2 lists none, so 2 is expected.
        assertEquals(1, FFShareWrapper.createSharePop(1, ""))
        assertEquals(2, FFShareWrapper.createSharePop(2, ""))
    }

    @Test
    fun f_createSharePopShowsTheStoredPageAsAnOverlay() {
        start()
        FFShareWrapper.startPreLoadShareIndex("")
        until { local("$host/share/1").exists() }
        // With the page stored, scene 1 opens as an overlay and answers 0, and {"a":"b"} becomes
        // the load's headers.
        assertEquals(0, FFShareWrapper.createSharePop(1, "{\"a\":\"b\"}"))
        idle()
        val layout = overlay()
        assertEquals(android.R.id.content, (layout.parent as View).id)
        val webView = layout.jsContext!!.bridge!!
        assertEquals("$host/share/1", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("a" to "b"), shadowOf(webView).lastAdditionalHttpHeaders)
        // Serving the copy needs JsKit.useCache() true, which test c's ResInfo left on, since that
        // state outlives each test.
        val answer = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, "$host/share/1")
        assertEquals(page, String(answer!!.data.readBytes()))
        // A publicEvent with code 7 reaches the game as OnCreateSharePop, with the code as text
        // and the data as msg.
        post(webView, "fissionJsbridge", "publicEvent", "hi", 7)
        assertEquals(listOf("FFShareEvent.OnCreateSharePop({\"code\":\"7\",\"msg\":\"hi\"})"), events())
    }

    @Test
    fun g_createShareForwardsOnly1003() {
        start()
        // createShare starts JSWebViewActivity with the page under fissionJsbridge; of the two
        // publicEvents only code 1003 is expected through, as OnGetPopWindowEvent with a numeric
        // code.
        FFShareWrapper.createShare("$host/share/2", "{\"p\":\"1\"}")
        val webView = pageActivity().second
        assertEquals("$host/share/2", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("p" to "1"), shadowOf(webView).lastAdditionalHttpHeaders)
        post(webView, "fissionJsbridge", "publicEvent", "d", 1003)
        post(webView, "fissionJsbridge", "publicEvent", "x", 1)
        assertEquals(listOf("FFShareEvent.OnGetPopWindowEvent({\"code\":1003,\"data\":\"d\"})"), events())
    }

    @Test
    fun h_toFeedbackOpensThePageUnderBridgeAndForwardsNothing() {
        start()
        // The feedback page is registered under __BRIDGE__, and even a 1003 publicEvent is
        // expected to reach no game event.
        FFShareWrapper.toFeedback("$host/feedback", "{}")
        val webView = pageActivity().second
        assertEquals("$host/feedback", shadowOf(webView).lastLoadedUrl)
        post(webView, "__BRIDGE__", "publicEvent", "d", 1003)
        assertTrue(events().isEmpty())
    }

    @Test
    fun i_getFissionAmountSendsTheParamsAndAnswersTheCount() {
        start()
        // The served amount, count 2 of total 150 with code 0, is expected flat beside code 0; the
        // params go out as header kind: gold.
        FFShareWrapper.getFissionAmount("{\"kind\":\"gold\"}")
        until { events().isNotEmpty() }
        assertEquals("FFShareEvent.OnGetFissionAmount({\"code\":0,\"count\":2,\"total\":150})", events()[0])
        assertEquals("gold", server.headers["/fission/amount"]!!.getFirst("kind"))
    }

    @Test
    fun j_getFissionAmountAnswersOneWithoutDataOrOnFailure() {
        start()
        // An answer with code 3 and no data is expected as code 1, with the whole object's
        // toString as the error.
        write("fission/amount", "{\"code\":3,\"msg\":\"none\"}")
        FFShareWrapper.getFissionAmount("")
        until { events().size == 1 }
        assertEquals("FFShareEvent.OnGetFissionAmount({\"code\":1,\"error\":\"FissionAmount(code=3, msg=none, data=null)\"})", events()[0])
        // This leaves no fission/amount file, so it must run after i; with the file gone the
        // answer is expected to be null, reported as "null".
        File(root, "fission/amount").delete()
        FFShareWrapper.getFissionAmount("")
        until { events().size == 2 }
        assertEquals("FFShareEvent.OnGetFissionAmount({\"code\":1,\"error\":\"null\"})", events()[1])
    }

    @Test
    fun k_sendDataToWebReachesThePageScript() {
        start()
        // A translucent builder with bridge name b opens an overlay, and sendDataToWeb becomes
        // onNativeMessage with its arguments quoted by JSONObject.quote.
        val builder = overlayBuilder("$host/share/2").setJsBridgeName("b")
        builder.startWebView()
        idle()
        builder.sendDataToWeb("hello", 9)
        idle()
        val script = shadowOf(overlay().jsContext!!.bridge!!).lastEvaluatedJavascript
        assertEquals("onNativeMessage(\"publicEvent\", \"hello\", 9)", script)
    }

    @Test(expected = RuntimeException::class)
    fun k_sendDataToWebThrowsWithoutABridgeName() {
        start()
        // With no bridge name set, a RuntimeException is expected.
        overlayBuilder("$host/share/2").sendDataToWeb("hello", 9)
    }

    @Test
    fun l_finishWebViewAsksThePageAndThePageCloses() {
        start()
        val builder = overlayBuilder("$host/share/2").setJsBridgeName("b")
        builder.startWebView()
        idle()
        val layout = overlay()
        val webView = layout.jsContext!!.bridge!!
        // finishWebView only asks the page, sending closePage with code 1001; the layout stays
        // until the page answers.
        builder.finishWebView()
        idle()
        assertEquals("onNativeMessage(\"closePage\", \"\", 1001)", shadowOf(webView).lastEvaluatedJavascript)
        // The page's closePage removes the overlay from its parent and from the registry.
        post(webView, "b", "closePage", "", 0)
        assertNull(layout.parent)
        assertFalse(WebLayoutRegistry.listeners.any { it.get() == layout })

        FFShareWrapper.toFeedback("$host/feedback", "")
        val (activity, page) = pageActivity()
        // In an activity the context has no layoutRef, so closePage finishes the activity instead.
        post(page, "__BRIDGE__", "closePage", "", 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun m_debugShareViewShowsAnyUrl() {
        start()
        // debugShareView opens any URL as an overlay and answers 0.
        assertEquals(0, JsKit.Builder(BaseActivity.Instance, "").debugShareView("$host/any"))
        idle()
        assertEquals("$host/any", shadowOf(overlay().jsContext!!.bridge!!).lastLoadedUrl)
    }

    @Test
    fun n_shareUrlRuleAndUnreadableParams() {
        // With shareHost h and an empty path, BACK_LOBBY, id 1, gives "h/1"; with no shareHost it
        // gives null.
        JsKit.initRemoteConfig(JsRemoteConfig.Builder().apply { shareHost = "h" }.build(), true)
        assertEquals("h/1", ShareUrlHelper.getShareUrl(ShareScene.BACK_LOBBY))
        JsKit.initRemoteConfig(JsRemoteConfig.Builder().apply { sharePath = "p" }.build(), true)
        assertNull(ShareUrlHelper.getShareUrl(ShareScene.BACK_LOBBY))
        // Unreadable params give an empty map instead of throwing.
        assertEquals(emptyMap<String, String>(), ParamUtils.toHeaderMap("not json"))
    }

    private fun start() {
        // Each call builds a new BaseActivity, so BaseActivity.Instance is the latest one.
        Robolectric.buildActivity(BaseActivity::class.java).setup()
        FFShareWrapper.updateConfig("$host/share", host, "$host/res/list")
    }

    private fun overlayBuilder(url: String) =
        JsKit.Builder(BaseActivity.Instance, url).setIsTranslucent(true)

    /**
     * The most recently registered layout; it throws if none is open or the layout was collected.
     */
    private fun overlay(): WebLayout = WebLayoutRegistry.listeners.last().get()!!

    /** The JSWebViewActivity that BaseActivity started, and its page. */
    private fun pageActivity(): Pair<Activity, JsWebView> {
        // The activity must be built from the last intent BaseActivity started, so that its
        // onCreate binds the page, which is found by the intent's key.
        val intent = shadowOf(BaseActivity.Instance).nextStartedActivity
        val activity = Robolectric.buildActivity(JSWebViewActivity::class.java, intent).setup().get()
        return activity to JsContextHolder.contextMap[intent.getStringExtra("intent_context_key")]!!.bridge!!
    }

    /** What the page's script does: postMessage on the object under bridgeName. */
    private fun post(webView: JsWebView, bridgeName: String, name: String, data: String, code: Int) {
        (shadowOf(webView).getJavascriptInterface(bridgeName) as JsWebView).postMessage(name, data, code)
        // Runs the main-thread dispatch that postMessage posted.
        idle()
    }

    private fun events() = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").map { it.msg }

    /**
     * Throws when getLocalPath gives null, which happens while JsKit has no context.
     */
    private fun local(url: String) = File(ShareUrlHelper.getLocalPath(url)!!)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to five seconds, idling the main looper each round so posted
     * callbacks can finish.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private const val page = "<html>share</html>"
        /**
         * Shared by every test and served by the server; j deletes from it and leaves the file
         * deleted.
         */
        private val root: File = Files.createTempDirectory("share").toFile()
        private lateinit var server: ShareServer
        private lateinit var host: String

        private fun write(path: String, text: String) =
            File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)

        @BeforeClass
        @JvmStatic
        fun serve() {
            // Scene 1 lists popup 5 and scene 2 none; the amount answers count 2 of 150; res/list
            // names one resource with caching on; only share/1 has a page.
            write("scene/config", "{\"data\":[{\"sceneId\":1,\"popupIds\":[5]},{\"sceneId\":2,\"popupIds\":[]}]}")
            write("fission/amount", "{\"code\":0,\"msg\":\"ok\",\"data\":{\"count\":2,\"total\":150}}")
            write("res/list", "{\"useCache\":true,\"resList\":[\"/res/app.js\"]}")
            write("res/app.js", "app.js")
            write("share/1", page)
            server = ShareServer(root)
            host = server.url()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}
