package com.tencent.liteav.txcplayer.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured play-info hosts, tried before the backup and fallback hosts; empty until set.
 */
public class HostConfig {
    private static List<String> hostList = new ArrayList<>();

    /**
     * Returns the held list itself, not a copy.
     */
    public static List<String> getHostList() {
        return hostList;
    }

    /**
     * Copies the given list, so later changes to the caller's list are not seen. A null list
     * throws.
     */
    public static void setHostList(List<String> hosts) {
        hostList = new ArrayList<>(hosts);
    }
}
