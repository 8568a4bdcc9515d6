/*
 * Runs the game's whole share flow once against a ShareServer serving stubs/server/sample,
 * printing what happens instead of asserting. It sets the config, starts the resource check and
 * the page preload and waits for both. Then it opens the scene pops, requests the fission amount
 * and opens the createShare and toFeedback pages. Last it prints each game event logged under
 * Cocos2dxJavascriptJavaBridge.
 */
package com.lanrilin.fff.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvenia.jsbridge.JsKit;
import com.calvenia.jsbridge.view.JSWebViewActivity;

import impl.JsContextHolder;
import impl.ShareConfigManager;
import impl.ShareUrlHelper;
import impl.WebLayoutRegistry;

import java.io.File;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shareserver.ShareServer;

/**
 * The game's part, against the share server's stand-in serving stubs/server/sample:
 * mvn test -Dtest=ShareExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws Exception {
        ShareServer server = new ShareServer(new File("stubs/server/sample"));
        String host = server.url();
        Robolectric.buildActivity(BaseActivity.class).setup();

        FFShareWrapper.updateConfig(host + "/share", host, host + "/res/list");
        FFShareWrapper.startCheckRes();
        FFShareWrapper.startPreLoadShareIndex("{\"fissionType\":\"invite\"}");
        // The path of the stored copy of scene 1's page: shareHost "host/share" with an empty
        // sharePath gives "host/share/1".
        File page = new File(ShareUrlHelper.INSTANCE.getLocalPath(host + "/share/1"));
        // Waits at most 100 rounds of 50 ms, five seconds, for both the page copy and the cache
        // switch, then goes on either way.
        for (int i = 0; i < 100 && !(page.exists() && JsKit.INSTANCE.useCache()); i++) {
            Thread.sleep(50);
        }
        System.out.println("scene config: " + ShareConfigManager.INSTANCE.getPreloadConfig()
                + ", page of scene 1 stored: " + page.exists() + ", resources' cache switch: " + JsKit.INSTANCE.useCache());
        // {"uid":"42"} becomes the overlay's request headers.
        int ret = FFShareWrapper.createSharePop(1, "{\"uid\":\"42\"}");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("createSharePop(1) = " + ret + ", overlay: "
                + shadowOf(WebLayoutRegistry.INSTANCE.getListeners().get(0).get().getJsContext().getBridge()).getLastLoadedUrl());
        System.out.println("createSharePop(2) = " + FFShareWrapper.createSharePop(2, ""));

        FFShareWrapper.getFissionAmount("{\"fissionType\":\"invite\"}");
        FFShareWrapper.createShare(host + "/share/1", "{\"uid\":\"42\"}");
        System.out.println("createShare opened activity: " + openedPage());
        FFShareWrapper.toFeedback(host + "/share/2", "{}");
        System.out.println("toFeedback opened activity: " + openedPage());

        // Gives the background fission amount request time to answer before the events are read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            System.out.println("event to the game: " + item.msg);
        }
        server.stop();
    }

    /**
     * Builds the activity from the last started intent so that its onCreate binds the page, then
     * reads the URL that page loaded.
     */
    private static String openedPage() {
        Intent intent = shadowOf(BaseActivity.Instance).getNextStartedActivity();
        Robolectric.buildActivity(JSWebViewActivity.class, intent).setup();
        String key = intent.getStringExtra("intent_context_key");
        return shadowOf(JsContextHolder.INSTANCE.getContextMap().get(key).getBridge()).getLastLoadedUrl();
    }
}
