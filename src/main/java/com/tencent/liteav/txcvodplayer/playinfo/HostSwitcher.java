package com.tencent.liteav.txcvodplayer.playinfo;

import android.text.TextUtils;

import java.util.List;

/**
 * The hosts one play-info request may still try, with the request and its overlay keys.
 */
public class HostSwitcher {
    /** A host to use before any list; it gives way to the list once it fails. */
    public static volatile String currentHost;
    static final String[] FALLBACK_HOSTS = {"playinfo.example", "playinfo-backup.example"};

    List<String> hostList;
    int hostIndex;
    final Request request;
    OverlayKeys overlayKeys;

    HostSwitcher(Request request) {
        this.request = request;
    }

    /** True while another host is left to try. */
    boolean switchHost() {
        // currentHost is static, so clearing it affects every request. The call that clears it
        // still reports a host left, so the list comes next.
        if (!TextUtils.isEmpty(currentHost)) {
            currentHost = null;
            return true;
        }
        // True while there is no list yet. Otherwise true while an index beyond hostIndex exists:
        // a list of 3 gives true at index 1 and false at index 2. This method never advances
        // hostIndex.
        return hostList == null || hostIndex + 1 < hostList.size();
    }

    public static class Request {
        private final int appId;
        private final String fileId;
        private final String pSign;

        public Request(int appId, String fileId, String pSign) {
            this.appId = appId;
            this.fileId = fileId;
            this.pSign = pSign;
        }

        public int getAppId() {
            return appId;
        }

        public String getFileId() {
            return fileId;
        }

        public String getPSign() {
            return pSign;
        }
    }

    public static class OverlayKeys {
        public String key;
        public String iv;
        public String cipheredKey;
        public String cipheredIv;
    }
}
