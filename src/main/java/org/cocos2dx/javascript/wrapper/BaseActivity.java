package org.cocos2dx.javascript.wrapper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.lanrilin.fff.share.FFShareWrapper;

/**
 * The game's activity: it hosts every page FFShareWrapper opens and starts the bridge.
 */
public class BaseActivity extends Activity {
    public static BaseActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        FFShareWrapper.init(getApplication(), debuggable);
    }
}
