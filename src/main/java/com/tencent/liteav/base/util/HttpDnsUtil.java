package com.tencent.liteav.base.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Opens connections on an address that a custom HTTP DNS service gives for the host.
 */
public class HttpDnsUtil {
    /** Base URL of the HTTP DNS service, asked as {@code <base>/d?dn=<host>}; unset by default. */
    private static String dnsServer;

    /**
     * Null or an empty string turns custom DNS off again, and every later connection call then
     * throws IOException.
     */
    public static void setDnsServer(String url) {
        dnsServer = url;
    }

    /**
     * Needs setDnsServer first. The first address of the answer replaces the first "//" + host in
     * url, and an empty answer throws UnknownHostException.
     */
    public static URLConnection createConnectionUseCustomHttpDNS(String url, String host) throws IOException {
        if (TextUtils.isEmpty(dnsServer)) {
            throw new IOException("custom http dns is not set");
        }
        String ip;
        try (Scanner answer = new Scanner(new URL(dnsServer + "/d?dn=" + host).openStream())) {
            // The answer lists addresses separated by ';'; the first is used.
            ip = answer.hasNext() ? answer.next().split(";")[0] : "";
        }
        if (ip.isEmpty()) {
            throw new UnknownHostException(host);
        }
        URLConnection connection = new URL(url.replaceFirst("//" + host, "//" + ip)).openConnection();
        if (connection instanceof HttpsURLConnection) {
            // A certificate that does not name the address is checked against the host instead.
            ((HttpsURLConnection) connection).setHostnameVerifier((name, session) -> names(session, host));
        }
        return connection;
    }

    /**
     * True only when a subject alternative name of the leaf certificate equals host, ignoring
     * case. A certificate with no such names, or any exception, gives false.
     */
    private static boolean names(SSLSession session, String host) {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            for (List<?> name : cert.getSubjectAlternativeNames()) {
                if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LiteavLog.w("HttpDnsUtil", "certificate check failed: " + e);
        }
        return false;
    }
}
