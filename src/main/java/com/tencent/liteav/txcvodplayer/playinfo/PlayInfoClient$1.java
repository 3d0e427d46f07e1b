/*
 * Runs one play-info request for a video file and retries it across a list of hosts.
 * buildConnection picks the host and builds the request URL from the app id, the file id and
 * optional signing and overlay-key parameters. It then opens a connection through custom HTTP DNS
 * unless an SSL peer check has failed. run reads the whole response body, stores the overlay keys
 * in the play-info cache and passes the body and headers to the callback. On errors it asks the
 * host switcher for another host and loops, and it calls onFailure when switchHost reports none.
 */
package com.tencent.liteav.txcvodplayer.playinfo;

import android.text.TextUtils;

import com.tencent.liteav.base.Log;
import com.tencent.liteav.base.util.HttpDnsUtil;
import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.txcplayer.common.HostConfig;
import com.tencent.liteav.txcvodplayer.cache.PlayInfoCache;
import com.tencent.liteav.txcvodplayer.hlsencoder.TXCHLSEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

final class PlayInfoClient$1 implements Runnable {

    final PlayInfoClient                           playInfoClient;
    /**
     * Starts true; cleared after an SSL peer verification failure so the retry connects without
     * custom DNS, and set again after a successful read.
     */
    private   boolean                              useCustomDns;
    /**
     * URL of the latest attempt, kept for the warning logs in run.
     */
    private   String                               requestUrl;
    final     HostSwitcher                         hostSwitcher;
    final     PlayInfoClient.ResponseCallback      callback;

    PlayInfoClient$1(PlayInfoClient client, PlayInfoClient.ResponseCallback responseCallback,
                     HostSwitcher hostSwitcher) {
        playInfoClient = client;
        callback = responseCallback;
        this.hostSwitcher = hostSwitcher;
        useCustomDns = true;
    }

    @Override
    public final void run() {
        BufferedReader bufReader = null;
        // Stays true while another host may be tried; the loop ends when it is cleared after
        // success or after switchHost reports no other host.
        boolean retry = true;
        while (retry) {
            // 无连接或无输入流时放弃请求
            boolean giveUp = false;
            try {
                URLConnection urlConnection = buildConnection();
                if (urlConnection == null) {
                    giveUp = true;
                } else {
                    // A 15 second limit for connecting and for each read, so a stalled host fails
                    // into the IOException branch and moves on to the next host.
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(15000);
                    urlConnection.connect();
                    InputStream inputStream = urlConnection.getInputStream();
                    if (inputStream == null) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        giveUp = true;
                    } else {
                        bufReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            String line = bufReader.readLine();
                            if (line == null) {
                                break;
                            }
                            // Every line, including the last, gets a newline appended, so the body
                            // passed on uses newline endings whatever the server sent.
                            sb.append(line).append("\n");
                        }
                        // A completed read restores custom DNS for later attempts.
                        useCustomDns = true;
                        // The keys sent with this request are cached by app id and file id, so
                        // buildConnection reuses them for the next request of the same file.
                        if (hostSwitcher.overlayKeys != null) {
                            PlayInfoCache.getInstance().putOverlayKeys(hostSwitcher.request.getAppId(),
                                    hostSwitcher.request.getFileId(), hostSwitcher.overlayKeys);
                        }
                        if (callback != null) {
                            callback.onSuccess(sb.toString(), PlayInfoClient.toHeaderMap(urlConnection.getHeaderFields()));
                        }
                    }
                }
            } catch (SSLPeerUnverifiedException e3) {
                LiteavLog.w("TXCHttpURLClient",
                        "playcgi get failed SSLPeerUnverifiedException. url: " + requestUrl + "error: " + Log.getStackTraceString(e3));
                // 关闭自定义的DNS
                useCustomDns = false;
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                    }
                }
                // If switchHost finds another host, retry stays true and continue sends the next
                // loop pass to it; otherwise onFailure is called and retry is cleared, so continue
                // ends the loop.
                if (retry && !hostSwitcher.switchHost()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (callback != null) {
                        callback.onFailure();
                    }
                    retry = false;
                }
                continue;
            } catch (IOException e4) {
                LiteavLog.w("TXCHttpURLClient",
                        "playcgi get failed. url: " + requestUrl + " error: " + Log.getStackTraceString(e4));
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                    }
                }
                if (retry && !hostSwitcher.switchHost()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (callback != null) {
                        callback.onFailure();
                    }
                    retry = false;
                }
                continue;
            } catch (Throwable e5) {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                    }
                }
                if (retry && !hostSwitcher.switchHost()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
                throw e5;
            }
            // A missing connection or input stream ends the task after at most one host switch
            // attempt; unlike the exception branches, it does not loop to the new host.
            if (giveUp) {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                    }
                }
                if (retry && !hostSwitcher.switchHost()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
                return;
            }
            try {
                // Success path: close the reader and leave the loop.
                bufReader.close();
            } catch (IOException e7) {
            }
            retry = false;
        }
    }

    private URLConnection buildConnection() throws IOException {
        // A non-empty current host on HostSwitcher takes priority and skips the host list
        // entirely.
        String hostName = HostSwitcher.currentHost;
        String requestUrlStr = "";
        buildUrl:
        {
            if (TextUtils.isEmpty(hostName)) {
                if (hostSwitcher.hostList != null && hostSwitcher.hostList.size() != 0) {
                    // 切换到下一个域名，全部用完则不再请求
                    hostSwitcher.hostIndex++;
                    if (hostSwitcher.hostIndex == hostSwitcher.hostList.size()) {
                        break buildUrl;
                    }
                } else {
                    // First call: the list holds the configured hosts, then the cached backup
                    // host, then each fallback host not already present, and index 0 is used;
                    // configured [A, B] with fallbacks [B, D] gives [A, B, D].
                    hostSwitcher.hostList = new ArrayList<>();
                    // 添加配置的域名列表
                    List<String> persistentHostList = HostConfig.getHostList();
                    if (persistentHostList != null && persistentHostList.size() > 0) {
                        hostSwitcher.hostList.addAll(persistentHostList);
                    }
                    // 添加备份域名
                    String serverBackupHost = PlayInfoCache.getInstance().getBackupHost();
                    if (!TextUtils.isEmpty(serverBackupHost)) {
                        hostSwitcher.hostList.add(serverBackupHost);
                    }
                    // 添加兜底域名
                    for (String fallbackHost : HostSwitcher.FALLBACK_HOSTS) {
                        if (!hostSwitcher.hostList.contains(fallbackHost)) {
                            hostSwitcher.hostList.add(fallbackHost);
                        }
                    }
                    hostSwitcher.hostIndex = 0;
                }
                hostName = hostSwitcher.hostList.get(hostSwitcher.hostIndex);
            }
            // Example: host h, app id 1400 and file id f give the path /getplayinfo/v4/1400/f on h
            // over HTTPS; %d needs a whole-number app id.
            String url = String.format(Locale.ROOT, "%s/%d/%s", "https://" + hostName + "/getplayinfo/v4",
                    hostSwitcher.request.getAppId(), hostSwitcher.request.getFileId());
            String query;
            // Query parameters are added only when a pSign is set, even an empty one; an empty
            // pSign still sends subversion and the overlay keys but no psign.
            if (hostSwitcher.request.getPSign() != null) {
                String pSign = hostSwitcher.request.getPSign();
                final StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("subversion=1&");
                if (!TextUtils.isEmpty(null)) {
                    queryBuilder.append("pcfg=null&");
                }
                if (!TextUtils.isEmpty(pSign)) {
                    queryBuilder.append("psign=" + pSign + "&");
                }
                // Reuses cached keys for this app id and file id; when none are cached or the key
                // is empty, a fresh key and iv are generated.
                hostSwitcher.overlayKeys = PlayInfoCache.getInstance()
                        .getOverlayKeys(hostSwitcher.request.getAppId(), hostSwitcher.request.getFileId());
                if (hostSwitcher.overlayKeys == null || TextUtils.isEmpty(hostSwitcher.overlayKeys.key)) {
                    hostSwitcher.overlayKeys = new HostSwitcher.OverlayKeys();
                    hostSwitcher.overlayKeys.key = TXCHLSEncoder.generateKey();
                    hostSwitcher.overlayKeys.iv = TXCHLSEncoder.generateKey();
                }
                LiteavLog.i("TXCPlayInfoProtocolV4",
                        "V4 protocol send request fileId : " + hostSwitcher.request.getFileId());
                // Encrypts both only when no ciphered key exists yet, so cached ciphered values
                // are sent unchanged.
                if (TextUtils.isEmpty(hostSwitcher.overlayKeys.cipheredKey)) {
                    hostSwitcher.overlayKeys.cipheredKey =
                            TXCHLSEncoder.encrypt(hostSwitcher.overlayKeys.key);
                    hostSwitcher.overlayKeys.cipheredIv =
                            TXCHLSEncoder.encrypt(hostSwitcher.overlayKeys.iv);
                }
                String keyId = "";
                // keyId 1 and the ciphered pair are sent only when both ciphered values are
                // non-empty.
                if (!TextUtils.isEmpty(hostSwitcher.overlayKeys.cipheredKey) && !TextUtils.isEmpty(hostSwitcher.overlayKeys.cipheredIv)) {
                    keyId = "1";
                }
                if (!TextUtils.isEmpty(keyId)) {
                    queryBuilder.append("cipheredOverlayKey=").append(hostSwitcher.overlayKeys.cipheredKey).append("&cipheredOverlayIv=");
                    queryBuilder.append(hostSwitcher.overlayKeys.cipheredIv).append("&keyId=");
                    queryBuilder.append(keyId).append("&");
                }
                if (!TextUtils.isEmpty(null)) {
                    queryBuilder.append("context=null&");
                }
                // Removes the trailing ampersand, so subversion=1&psign=p& becomes
                // subversion=1&psign=p.
                if (queryBuilder.length() > 1) {
                    queryBuilder.deleteCharAt(queryBuilder.length() - 1);
                }
                query = queryBuilder.toString();
            } else {
                query = null;
            }
            if (!TextUtils.isEmpty(query)) {
                requestUrlStr = url + "?" + query;
            } else {
                requestUrlStr = url;
            }
            LiteavLog.d("TXCPlayInfoProtocolV4", "request url: " + requestUrlStr);
        }
        // Assigned before the empty check, so the logs in run show this attempt's URL, even when
        // it is empty.
        requestUrl = requestUrlStr;
        if (TextUtils.isEmpty(requestUrlStr)) {
            LiteavLog.w("TXCHttpURLClient", "requestUrlStr is empty!");
            return null;
        }
        URL url2 = new URL(requestUrl);
        if (useCustomDns) {
            try {
                // Custom DNS resolves the host; if that throws, a warning is logged and a plain
                // connection is opened instead.
                return HttpDnsUtil.createConnectionUseCustomHttpDNS(requestUrl, url2.getHost());
            } catch (Exception e) {
                LiteavLog.w("TXCHttpURLClient",
                        "createConnectionUseCustomHttpDNS failed. error: " + Log.getStackTraceString(e));
            }
        }
        return url2.openConnection();
    }
}
