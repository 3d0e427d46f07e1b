package example;

import com.tencent.liteav.base.util.HttpDnsUtil;
import com.tencent.liteav.txcplayer.common.HostConfig;
import com.tencent.liteav.txcvodplayer.hlsencoder.TXCHLSEncoder;
import com.tencent.liteav.txcvodplayer.playinfo.PlayInfoClient;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayInfoServer;

/**
 * Example for PlayInfoClient: asks the hosts named on the command line for a file's play info and
 * prints the body and headers, or the failure. It trusts, and encrypts the overlay keys for, the
 * play-info stand-in whose keystore it is given.
 * Run: mvn -q test -Dtest=PlayInfoExample -Dkeystore=FILE -Dhosts=HOST:PORT[,...] -DappId=N -DfileId=ID
 * [-Dpsign=SIGN] [-Ddns=https://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayInfoExample {
    @Test
    public void run() throws Exception {
        // The keystore must be one that PlayInfoServer made, since it is opened with that server's
        // password.
        trust(PlayInfoServer.load(new File(System.getProperty("keystore"))));
        HostConfig.setHostList(Arrays.asList(System.getProperty("hosts").split(",")));
        // Without -Ddns this passes null, the same value PlayInfoClientTest uses to clear the
        // setting.
        HttpDnsUtil.setDnsServer(System.getProperty("dns"));
        // Integer.getInteger gives null without -DappId, and unboxing it then throws.
        BlockingQueue<String> answers = request(Integer.getInteger("appId"), System.getProperty("fileId"), System.getProperty("psign"));
        // Prints null if no answer comes within 120 s.
        System.out.println(answers.poll(120, TimeUnit.SECONDS));
    }

    /** Trusts the stand-in's certificate and gives its public key to the encoder, as a configured app would. */
    public static void trust(KeyStore keyStore) throws Exception {
        // Replaces the default factory for every HttpsURLConnection in the JVM, not just this
        // client's.
        HttpsURLConnection.setDefaultSSLSocketFactory(PlayInfoServer.trusting(keyStore).getSocketFactory());
        TXCHLSEncoder.setPublicKey(PlayInfoServer.publicKey(keyStore));
    }

    /** Sends one request; its answers arrive in the queue as "body: ... headers: ..." or "failure". */
    public static BlockingQueue<String> request(int appId, String fileId, String pSign) {
        // Thread-safe, since the callbacks may run on another thread.
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        new PlayInfoClient().sendRequest(appId, fileId, pSign, new PlayInfoClient.ResponseCallback() {
            @Override
            public void onSuccess(String body, Map<String, String> headers) {
                // The body is added as the client gives it. PlayInfoClientTest expects it to end
                // in a newline before "headers:".
                answers.add("body: " + body + "headers: " + headers);
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        });
        return answers;
    }
}
