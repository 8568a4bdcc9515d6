/*
 * Debug-level logging through android.util.Log, under tag LogUtils unless a tag is given.
 */
package common.debug.log;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
