/*
 * Returns the Android release string and the device model straight from Build.
 */
package com.tencent.thumbplayer.tcmedia.core.common;

import android.os.Build;

public class TPSystemInfo {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
