// Stand-in for the play-info server: a small HTTPS server on loopback, with a self-signed certificate
// that keytool makes at start, answering GET /getplayinfo/v4/<appId>/<fileId> with the play info of
// the files it was started with, and the HTTP DNS query GET /d?dn=<host> with the host's address.
// Start: java stubs/test/stubs/PlayInfoServer.java PORT KEYSTORE FILE...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PlayInfoServer {
    public static final String PASSWORD = "playinfo";
    /** The URIs of the requests received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final KeyStore keyStore;
    private final List<File> files;
    private final HttpsServer server;

    public PlayInfoServer(int port, File keyStoreFile, List<File> files) throws Exception {
        this.files = files;
        if (!keyStoreFile.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "playinfo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        keyStore = load(keyStoreFile);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public static KeyStore load(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** A client TLS context that trusts this server's certificate. */
    public static SSLContext trusting(KeyStore keyStore) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls;
    }

    /** The server's RSA public key, X.509 encoded in Base64, with which clients encrypt overlay keys. */
    public static String publicKey(KeyStore keyStore) throws Exception {
        return Base64.getEncoder().encodeToString(keyStore.getCertificate("playinfo").getPublicKey().getEncoded());
    }

    public KeyStore keyStore() {
        return keyStore;
    }

    public PrivateKey privateKey() throws Exception {
        return (PrivateKey) keyStore.getKey("playinfo", PASSWORD.toCharArray());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        String body = null;
        if (path.length == 2 && path[1].equals("d") && query != null && query.startsWith("dn=")) {
            body = InetAddress.getByName(query.substring(3)).getHostAddress();
        } else if (path.length == 5 && path[1].equals("getplayinfo") && path[2].equals("v4") && path[3].matches("\\d+")) {
            for (File file : files) {
                if (file.getName().equals(path[4])) {
                    body = playInfo(path[3], file);
                }
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String playInfo(String appId, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        return String.format("{\"code\":0,\"appId\":%s,\"fileId\":\"%s\",\"media\":{\"size\":%d,\"md5\":\"%s\"}}",
                appId, file.getName(), data.length, md5);
    }

    public static void main(String[] args) throws Exception {
        List<File> files = new ArrayList<>();
        for (int k = 2; k < args.length; k++) {
            files.add(new File(args[k]));
        }
        PlayInfoServer server = new PlayInfoServer(Integer.parseInt(args[0]), new File(args[1]), files);
        System.out.println("play-info stand-in on https://localhost:" + server.port());
    }
}
