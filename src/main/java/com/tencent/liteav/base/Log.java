/*
 * Hands a Throwable's stack trace, formatted by the Android log, back as one string.
 */
package com.tencent.liteav.base;

public class Log {
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
