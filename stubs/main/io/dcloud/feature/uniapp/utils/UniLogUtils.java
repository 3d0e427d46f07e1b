// Stand-in for the uni-app host SDK (a host program, not served here): only the members this project calls.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
