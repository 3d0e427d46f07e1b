package com.tencent.thumbplayer.tcmedia.config;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

public class TPPlayerConfig {
    private static String guid;
    /** The platform id sent in reports. */
    private static int platform = 0;

    /** An id made on first use and kept for the life of the process. */
    public static synchronized String getGuid() {
        if (guid == null) {
            // A random UUID without its four hyphens, so 32 hex digits. Each process gets a new
            // one.
            guid = UUID.randomUUID().toString().replace("-", "");
        }
        return guid;
    }

    public static String getAppVersionName(Context context) {
        try {
            // Empty when the package cannot be found. versionName itself may still be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getPlatform() {
        return platform;
    }

    public static void setPlatform(int id) {
        platform = id;
    }
}
