/*
 * Defines the DRM type codes as int constants, plus a source-retained annotation for values meant
 * to hold one of them.
 */
package com.tencent.thumbplayer.tcmedia.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TPCommonEnum {
    public static final int TP_DRM_TYPE_UNKNOWN = -1;
    public static final int TP_DRM_TYPE_WIDEVINE = 0;
    public static final int TP_DRM_TYPE_CLEARKEY = 2;

    /** One of the TP_DRM_TYPE_* values. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TP_DRM_TYPE {
    }
}
