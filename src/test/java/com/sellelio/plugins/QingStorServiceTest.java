/*
 * Runs the object-storage plugin against a local stub server. create points the service at the
 * stub. The put, head, list and delete calls are then checked through the host's answers and the
 * objects the stub stores. Each call clears earlier answers, so the answer read comes from that
 * call alone.
 */
package com.sellelio.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import example.ExampleHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.QingStorServer;

@RunWith(RobolectricTestRunner.class)
public class QingStorServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExampleHost host = new ExampleHost();
    private QingStorServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, which create reads back through port().
        server = new QingStorServer(0);
        host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject call(String method, Object arg, int callback) throws Exception {
        // Clearing first means a callback that never fired reads as null, not as an older answer.
        host.answers.clear();
        host.call(new JSONObject().fluentPut("class", QingStorService.class.getName()).fluentPut("method", method)
                .fluentPut("args", new Object[]{arg}));
        return (JSONObject) host.answers.get(method + "#" + callback);
    }

    private void create() throws Exception {
        // The endpoint sends requests to the stub instead of the zone's address.
        call("create", JSONObject.parseObject("{accessKeyId:'KEY',secretAccessKey:'SECRET',bucketName:'photos',zone:'pek3b'}")
                .fluentPut("endpoint", "http://127.0.0.1:" + server.port()), 0);
    }

    private JSONObject put(String key, String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes());
        // Each put writes the text to a fresh temp file and uploads it under the key as
        // text/plain.
        return call("putObject", new JSONObject().fluentPut("fileName", file.getPath()).fluentPut("key", key)
                .fluentPut("contentType", "text/plain"), 0);
    }

    @Test
    public void objectIsPutHeadListedAndDeleted() throws Exception {
        create();
        JSONObject put = put("docs/a.txt", "hello");
        // Put answers status 201 under the field statueCode.
        assertEquals(201, put.getJSONObject("data").getIntValue("statueCode"));
        assertEquals("\"5d41402abc4b2a76b9719d911017c592\"", put.getJSONObject("data").getString("eTag"));
        // The stub stores objects under bucket/key.
        assertArrayEquals("hello".getBytes(), server.objects.get("photos/docs/a.txt"));

        JSONObject head = call("headObject", "docs/a.txt", 0);
        // Head reports the 5 bytes of "hello" as the content length.
        assertEquals(5, head.getJSONObject("data").getIntValue("contentLength"));

        JSONObject list = call("listObjects", JSONObject.parseObject("{prefix:'docs/',limit:10}"), 0);
        assertEquals("docs/a.txt", list.getJSONObject("data").getJSONArray("keys").getJSONObject(0).getString("key"));

        JSONObject delete = call("deleteObject", "docs/a.txt", 0);
        assertEquals(204, delete.getJSONObject("data").getIntValue("statueCode"));
        // Delete answers 204 and leaves the stub empty.
        assertTrue(server.objects.isEmpty());
    }

    @Test
    public void putNeedsServiceAndFile() throws Exception {
        // Before create, put fails at index 1 with the not-initialised message. After create, a
        // missing file also fails at index 1, and nothing is stored.
        JSONObject answer = call("putObject", JSONObject.parseObject("{fileName:'examples/float.png',key:'a'}"), 1);
        assertEquals("service is not init!", answer.getString("message"));
        create();
        answer = call("putObject", JSONObject.parseObject("{fileName:'/nowhere/a.png',key:'a'}"), 1);
        assertEquals("file not found!", answer.getString("message"));
        assertTrue(server.objects.isEmpty());
    }

    @Test
    public void headOfMissingKeyReachesErrorCallback() throws Exception {
        create();
        JSONObject answer = call("headObject", "missing.txt", 1);
        // An absent key fails, and the stub's 404 is carried in the error data.
        assertEquals("headObject fail!", answer.getString("message"));
        assertEquals(404, answer.getJSONObject("data").getIntValue("statueCode"));
    }

    @Test
    public void listingIsCutByPrefixLimitAndDelimiter() throws Exception {
        create();
        for (String key : new String[]{"a/1", "a/2", "a/3", "a/sub/4", "b/1"}) {
            put(key, key);
        }
        // With limit 2, the first two keys of a/1, a/2, a/3 and a/sub/4 come back in order, and
        // hasMore is set.
        JSONObject data = call("listObjects", JSONObject.parseObject("{prefix:'a/',limit:2}"), 0).getJSONObject("data");
        assertEquals(2, data.getJSONArray("keys").size());
        assertEquals("a/2", data.getJSONArray("keys").getJSONObject(1).getString("key"));
        assertTrue(data.getBooleanValue("hasMore"));

        // After marker a/2 with delimiter '/', only a/3 is a direct key, and a/sub/4 folds into
        // the common prefix a/sub/.
        data = call("listObjects", JSONObject.parseObject("{prefix:'a/',delimiter:'/',limit:10,marker:'a/2'}"), 0).getJSONObject("data");
        assertEquals(1, data.getJSONArray("keys").size());
        assertEquals("a/3", data.getJSONArray("keys").getJSONObject(0).getString("key"));
        assertEquals("[\"a/sub/\"]", data.getJSONArray("commonPrefixes").toJSONString());

        // A prefix alone, with no limit, still lists b/1.
        data = call("listObjects", JSONObject.parseObject("{prefix:'b/'}"), 0).getJSONObject("data");
        assertEquals("b/1", data.getJSONArray("keys").getJSONObject(0).getString("key"));
    }
}
