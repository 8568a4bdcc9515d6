/*
 * Static bridge between the game's script layer and the JsKit sharing library. init builds the kit
 * configuration from the application and the debug flag, and updateConfig hands it the remote
 * hosts. The create and feedback methods open full-screen, sensor-landscape web or share views
 * over BaseActivity.Instance, each passing its param string as a header map built by
 * ParamUtils.toHeaderMap. Results arrive in callbacks that forward JSON payloads to the script
 * side with JsApi.callBackEvent under FFShareEvent event names.
 */
package com.lanrilin.fff.share;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.calvenia.jsbridge.JsKit;
import com.calvenia.jsbridge.config.JsBridgeConfig;
import com.calvenia.jsbridge.config.JsRemoteConfig;
import com.calvenia.jsbridge.model.FissionAmount;
import com.calvenia.jsbridge.sharepopup.ShareScene;

import common.debug.log.LogUtils;
import common.util.json.ParamUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.Locale;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;

public class FFShareWrapper {
    /**
     * Public and mutable; init overwrites it and passes the new value into the JsBridgeConfig
     * builder.
     */
    public static boolean _isDebug = true;

    public static void init(Application application, boolean isDebug) {
        _isDebug = isDebug;

        JsBridgeConfig.Builder builder = new JsBridgeConfig.Builder(application);
        builder.setDebug(_isDebug);
        JsKit.init(builder.build());
    }

    public static void startCheckRes() {
        JsKit.startPreLoadRes();
    }

    public static void startPreLoadShareIndex(String fissionType) {
        // The fission type string goes through the same header-map conversion used for the param
        // strings elsewhere.
        JsKit.startPreLoadShareIndex(ParamUtils.toHeaderMap(fissionType));
    }

    /**
     * The argument names do not match the builder setters: shareConfigUrl becomes the share host,
     * updateUrl the share config host and resDownloadUrl the resource fetch URL; the log lines use
     * the setter-style labels.
     */
    public static void updateConfig(String shareConfigUrl, String updateUrl, String resDownloadUrl) {
        JsRemoteConfig.Builder builder = new JsRemoteConfig.Builder();
        builder.setShareHost(shareConfigUrl);
        builder.setShareConfigHost(updateUrl);
        builder.setResFetchUrl(resDownloadUrl);
        JsKit.initRemoteConfig(builder.build());

        LogUtils.log("shareHost：" + shareConfigUrl);
        LogUtils.log("ShareConfigHost：" + updateUrl);
        LogUtils.log("staticResUrl：" + resDownloadUrl);
    }

    public static void createShare(String share_url, String param) {
        new JsKit.Builder(BaseActivity.Instance, share_url)
                .setIsFullScreen(true)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setJsBridgeName("fissionJsbridge")
                .setHeaderParamMap(ParamUtils.toHeaderMap(param))
                .setCallBackListener(new Function2<Integer, String, Unit>() {
                    // Only code 1003 is forwarded, with its message under "data"; every other code
                    // is ignored here.
                    @Override
                    public Unit invoke(Integer code, String msg) {
                        // 1003: the pop window event forwarded to the script side
                        if (code == 1003) {
                            // Concatenating with "" turns a null msg into the string "null" rather
                            // than passing null into the JSON.
                            JsApi.callBackEvent(
                                    "FFShareEvent.OnGetPopWindowEvent",
                                    new Json.ObjectBuilder()
                                            .put("code", code)
                                            .put("data", "" + msg)
                                            .build()
                            );
                        }
                        return null;
                    }
                })
                .startWebView();
    }

    /**
     * Maps the integer scene to a ShareScene: 1 gives BACK_LOBBY, 2 gives WITHDRAW_CLICKED, and
     * any other value, such as 0 or 5, keeps LOGIN. The int returned by startShareView is logged
     * and passed back unchanged.
     */
    public static int createSharePop(int intShareScene, String param) {
        ShareScene shareScene = ShareScene.LOGIN;
        switch (intShareScene) {
            case 1:
                shareScene = ShareScene.BACK_LOBBY;
                break;
            case 2:
                shareScene = ShareScene.WITHDRAW_CLICKED;
                break;
            default:
                break;
        }
        LogUtils.log("shareScene：" + shareScene);
        LogUtils.log("param：" + param);
        LogUtils.log("param2：" + ParamUtils.toHeaderMap(param));

        // No URL is given because startShareView chooses the view from the scene.
        int ret = new JsKit.Builder(BaseActivity.Instance, "")
                .setIsFullScreen(true)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setJsBridgeName("fissionJsbridge")
                .setHeaderParamMap(ParamUtils.toHeaderMap(param))
                .setCallBackListener((code, msg) -> {
                    // Every callback is forwarded. Unlike createShare, both code and msg are sent
                    // as strings, so code 7 arrives as "7" and a null msg as "null".
                    JsApi.callBackEvent(
                            "FFShareEvent.OnCreateSharePop",
                            new Json.ObjectBuilder()
                                    .put("code", "" + code)
                                    .put("msg", "" + msg)
                                    .build()
                    );
                    LogUtils.log("createSharePop callback", String.format("code = %d , msg = %s", code, msg));
                    return null;
                })
                .startShareView(shareScene);
        LogUtils.log("ret：" + ret);
        return ret;
    }

    public static void toFeedback(String share_url, String param) {
        LogUtils.log("share_url：" + share_url);
        LogUtils.log("param：" + param);
        LogUtils.log("param2：" + ParamUtils.toHeaderMap(param));
        // Uses the bridge name "__BRIDGE__" instead of "fissionJsbridge" and sets no callback, so
        // nothing is sent back to the script side.
        new JsKit.Builder(BaseActivity.Instance, share_url)
                .setIsFullScreen(true)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setJsBridgeName("__BRIDGE__")
                .setHeaderParamMap(ParamUtils.toHeaderMap(param))
                .startWebView();
    }

    /**
     * Fetches the fission amount asynchronously and always answers with the same event name, using
     * the code field to tell success from failure.
     */
    public static void getFissionAmount(String fissionTypes) {
        JsKit.getFissionAmount(
                ParamUtils.toHeaderMap(fissionTypes),
                (FissionAmount result) -> {
                    // Success needs both the result and its data to be non-null. It sends code 0
                    // with count and total; otherwise it sends code 1 with the result's text, or
                    // "null" when the result is missing.
                    if (result != null && result.getData() != null) {
                        Log.i("onFetch", String.format(Locale.US, "count: %d, total: %d", result.getData().getCount(), result.getData().getTotal()));
                        JsApi.callBackEvent(
                                "FFShareEvent.OnGetFissionAmount",
                                new Json.ObjectBuilder()
                                        .put("code", 0)
                                        .put("count", result.getData().getCount())
                                        .put("total",result.getData().getTotal())
                                        .build()
                        );
                    } else {
                        Log.e("onFetch error", result != null ? result.toString() : "null");
                        JsApi.callBackEvent(
                                "FFShareEvent.OnGetFissionAmount",
                                new Json.ObjectBuilder()
                                        .put("code", 1)
                                        .put("error", result != null ? result.toString() : "null")
                                        .build()
                        );
                    }
                }
        );
    }
}
