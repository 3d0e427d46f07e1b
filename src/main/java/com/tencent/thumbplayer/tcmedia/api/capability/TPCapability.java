/*
 * Reports which DRM types the device can play by asking MediaDrm about the crypto scheme UUID
 * paired with each type.
 */
package com.tencent.thumbplayer.tcmedia.api.capability;

import android.media.MediaDrm;

import com.tencent.thumbplayer.tcmedia.api.TPCommonEnum;

import java.util.Map;
import java.util.UUID;

public class TPCapability {
    /**
     * Only the Widevine and ClearKey types have a scheme here, so no other type is ever reported.
     */
    private static final Map<Integer, UUID> DRM_SCHEMES = Map.of(
            TPCommonEnum.TP_DRM_TYPE_WIDEVINE, UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"),
            TPCommonEnum.TP_DRM_TYPE_CLEARKEY, UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e"));

    /** The DRM types whose crypto scheme this device's MediaDrm supports. */
    public static int[] getDRMCapabilities() {
        // Map.of gives no fixed iteration order, so the sort keeps output stable: {0, 2} when both
        // are supported, an empty array when neither is.
        return DRM_SCHEMES.entrySet().stream()
                .filter(scheme -> MediaDrm.isCryptoSchemeSupported(scheme.getValue()))
                .mapToInt(Map.Entry::getKey).sorted().toArray();
    }
}
