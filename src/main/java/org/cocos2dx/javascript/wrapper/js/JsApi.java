package org.cocos2dx.javascript.wrapper.js;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class JsApi {

    /**
     * Hands the call function(json) to the game's script runtime.
     */
    public static void callBackEvent(String function, JSONObject json) {
        Cocos2dxJavascriptJavaBridge.evalString(function + "(" + json + ")");
    }
}
