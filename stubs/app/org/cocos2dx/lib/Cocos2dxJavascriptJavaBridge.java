/*
 * Stand-in for the Cocos engine's script bridge, which can't be had here: instead of running the
 * script text in the game's runtime it logs it under its own name, so a run shows every event
 * that reached the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
