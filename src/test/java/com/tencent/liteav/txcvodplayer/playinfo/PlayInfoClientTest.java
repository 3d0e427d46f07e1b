/*
 * Checks PlayInfoClient against a local HTTPS server that is started fresh on a free port for each
 * test and serves one six-byte file. Each test sets the host list, sends one request through
 * PlayInfoExample.request and waits for its single answer. It then inspects the answer text, the
 * request URIs the server recorded and, for pSign requests, the overlay keys left in
 * PlayInfoCache. tearDown stops the server and clears the HTTP DNS setting so that no test sees
 * another's.
 */
package com.tencent.liteav.txcvodplayer.playinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.liteav.base.util.HttpDnsUtil;
import com.tencent.liteav.txcplayer.common.HostConfig;
import com.tencent.liteav.txcvodplayer.cache.PlayInfoCache;

import example.PlayInfoExample;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayInfoServer;

@RunWith(RobolectricTestRunner.class)
public class PlayInfoClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PlayInfoServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        // The six bytes of "frames" give the size 6 and the md5 that firstHostAnswers expects.
        File video = folder.newFile("video.mp4");
        Files.write(video.toPath(), "frames".getBytes());
        // Port 0 lets the system pick a free port, and the keystore path is new in each temporary
        // folder, so the server has keytool make a fresh key pair for every test.
        server = new PlayInfoServer(0, new File(folder.getRoot(), "playinfo.p12"), Arrays.asList(video));
        // This must run before any request: it installs the default TLS socket factory that trusts
        // this certificate and gives the encoder the public key whose private half decrypt uses.
        PlayInfoExample.trust(server.keyStore());
        host = "localhost:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
        HttpDnsUtil.setDnsServer(null);
    }

    private String answer(String... hosts) throws Exception {
        return answer(1400, null, hosts);
    }

    private String answer(int appId, String pSign, String... hosts) throws Exception {
        HostConfig.setHostList(Arrays.asList(hosts));
        BlockingQueue<String> answers = PlayInfoExample.request(appId, "video.mp4", pSign);
        // Waits up to 60 seconds for the first answer, then requires that no second one arrives
        // within a second, so a callback fired twice fails the test.
        String first = answers.poll(60, TimeUnit.SECONDS);
        assertNull(answers.poll(1, TimeUnit.SECONDS));
        return first;
    }

    private static String closedHost() throws Exception {
        // Binds a free port and closes it on return, so nothing listens there when the client
        // tries it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "localhost:" + socket.getLocalPort();
        }
    }

    private Map<String, String> query(int request) {
        Map<String, String> query = new HashMap<>();
        // Values are taken as they appear in the URI, without URL decoding.
        for (String pair : URI.create(server.requests.get(request)).getQuery().split("&")) {
            query.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return query;
    }

    private String decrypt(String ciphered) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.privateKey());
        // The ciphertext travels in URL-safe Base64, so it is decoded that way before the server's
        // private key opens it.
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(ciphered)), StandardCharsets.UTF_8);
    }

    @Test
    public void firstHostAnswers() throws Exception {
        String answer = answer(host);
        assertTrue(answer, answer.startsWith("body: {\"code\":0,\"appId\":1400,\"fileId\":\"video.mp4\",\"media\":{\"size\":6,"
                + "\"md5\":\"dcdc1ac079a91d513a5a759b0fb9c1dc\"}}\nheaders: {"));
        assertEquals(Arrays.asList("/getplayinfo/v4/1400/video.mp4"), server.requests);
    }

    @Test
    public void failingHostIsPassedOver() throws Exception {
        assertTrue(answer(closedHost(), host).startsWith("body: {\"code\":0"));
    }

    @Test
    public void everyHostFailingGivesOneFailure() throws Exception {
        // The server answers 404 to any path outside its play-info and DNS routes, so the extra
        // path makes the second host fail as well.
        assertEquals("failure", answer(closedHost(), "localhost:" + server.port() + "/nothing"));
    }

    @Test
    public void pSignSendsCipheredKeysThatAreReusedForTheSameFile() throws Exception {
        assertTrue(answer(1500, "sign1", host).startsWith("body:"));
        Map<String, String> query = query(0);
        assertEquals("sign1", query.get("psign"));
        assertEquals("1", query.get("keyId"));
        HostSwitcher.OverlayKeys cached = PlayInfoCache.getInstance().getOverlayKeys(1500, "video.mp4");
        assertEquals(cached.key, decrypt(query.get("cipheredOverlayKey")));
        assertEquals(cached.iv, decrypt(query.get("cipheredOverlayIv")));
        assertTrue(cached.key.matches("[0-9a-f]{32}"));

        assertTrue(answer(1500, "sign2", host).startsWith("body:"));
        // PKCS#1 v1.5 encryption pads with random bytes, so equal ciphertexts on the second
        // request show that the first ciphertext was reused, not just the same key encrypted
        // again.
        assertEquals(query.get("cipheredOverlayKey"), query(1).get("cipheredOverlayKey"));
        assertEquals(query.get("cipheredOverlayIv"), query(1).get("cipheredOverlayIv"));
    }

    @Test
    public void customHttpDnsIsAskedWhenSet() throws Exception {
        HttpDnsUtil.setDnsServer("https://127.0.0.1:" + server.port());
        assertTrue(answer(host).startsWith("body:"));
        // The DNS query for localhost is recorded before the play-info request, so the resolver is
        // asked first.
        assertEquals(Arrays.asList("/d?dn=localhost", "/getplayinfo/v4/1400/video.mp4"), server.requests);
    }
}
