package com.tencent.liteav.txcvodplayer.playinfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends play-info requests; each runs off the caller's thread and answers through its callback.
 */
public class PlayInfoClient {

    public interface ResponseCallback {
        void onSuccess(String body, Map<String, String> headers);

        void onFailure();
    }

    /**
     * Returns at once. Each request gets its own thread, and the callback runs on that thread, not
     * the caller's.
     */
    public void sendRequest(int appId, String fileId, String pSign, ResponseCallback callback) {
        HostSwitcher hostSwitcher = new HostSwitcher(new HostSwitcher.Request(appId, fileId, pSign));
        new Thread(new PlayInfoClient$1(this, callback, hostSwitcher), "PlayInfoClient").start();
    }

    /** Joins each header's values with ','; the status line, which has no name, is left out. */
    static Map<String, String> toHeaderMap(Map<String, List<String>> headerFields) {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
            // The status line comes with a null key and is skipped. Values of a repeated header,
            // e.g. a and b, become "a,b".
            if (field.getKey() != null) {
                headers.put(field.getKey(), String.join(",", field.getValue()));
            }
        }
        return headers;
    }
}
