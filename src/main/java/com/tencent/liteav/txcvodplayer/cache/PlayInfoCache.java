/*
 * Keeps, in one shared instance, the overlay keys of each file in a concurrent map keyed by app id
 * and file id, and exposes a backup host. A later put for the same pair replaces the earlier keys.
 */
package com.tencent.liteav.txcvodplayer.cache;

import com.tencent.liteav.txcvodplayer.playinfo.HostSwitcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of what play-info requests leave behind: the overlay keys of each file.
 */
public class PlayInfoCache {
    private static final PlayInfoCache INSTANCE = new PlayInfoCache();

    private final Map<String, HostSwitcher.OverlayKeys> overlayKeys = new ConcurrentHashMap<>();
    private String backupHost;

    public static PlayInfoCache getInstance() {
        return INSTANCE;
    }

    public String getBackupHost() {
        return backupHost;
    }

    public HostSwitcher.OverlayKeys getOverlayKeys(int appId, String fileId) {
        // For app 1400 and file "abc" the key is "1400/abc"; an unknown pair gives null.
        return overlayKeys.get(appId + "/" + fileId);
    }

    public void putOverlayKeys(int appId, String fileId, HostSwitcher.OverlayKeys keys) {
        overlayKeys.put(appId + "/" + fileId, keys);
    }
}
