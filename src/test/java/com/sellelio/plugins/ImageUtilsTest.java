/*
 * Checks the image and location plugin through the test host. It covers rotating an image into a
 * JPEG beside its source and routing rotation errors to the failure callback. It also covers the
 * getLocation paths: no permission, GPS off, a last known fix, and a fix that arrives after the
 * call. The GPS provider is enabled before each test.
 */
package com.sellelio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import example.ExampleHost;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExampleHost host = new ExampleHost();
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        host.start();
        // Shadow of the activity's location manager, used to switch the GPS provider and supply
        // fixes.
        gps = shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private JSONObject call(String method, Object options) throws Exception {
        host.call(new JSONObject().fluentPut("class", ImageUtils.class.getName()).fluentPut("method", method)
                .fluentPut("args", new Object[]{options}));
        // Returns only the index-0 answer; error tests read index 1 from host.answers directly.
        return (JSONObject) host.answers.get(method + "#0");
    }

    /**
     * Builds a GPS location at the given coordinates, stamped with the current wall-clock and
     * elapsed time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void rotateWritesTurnedJpegBesideTheSource() throws Exception {
        File source = folder.newFile("wide.png");
        // A blank 64x48 PNG is enough, since only the dimensions and format are checked.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", source);
        JSONObject answer = call("rotateImage", JSONObject.parseObject("{angle:90,quality:80}").fluentPut("fileName", source.getPath()));
        assertEquals(1, answer.getIntValue("code"));
        // The output goes in the same folder, with "rotate_" put before the source name. It keeps
        // the .png name even though its content is JPEG.
        File rotated = new File(folder.getRoot(), "rotate_wide.png");
        assertEquals(rotated.getAbsolutePath(), answer.getJSONObject("data").getString("file"));
        BufferedImage image = ImageIO.read(rotated);
        // A 90-degree turn swaps the sides, so 64 wide by 48 high becomes 48 wide by 64 high.
        assertEquals(48, image.getWidth());
        assertEquals(64, image.getHeight());
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(rotated)).next().getFormatName());
    }

    @Test
    public void rotateErrorsReachTheErrorCallback() throws Exception {
        call("rotateImage", JSONObject.parseObject("{fileName:'/nowhere/a.png',angle:90,quality:80}"));
        // A missing source answers code 2 with its message at index 1.
        assertEquals("{\"code\":2,\"message\":\"file not found!\"}", host.answers.get("rotateImage#1").toString());

        File source = folder.newFile("a.png");
        // An empty source with no angle also answers code 2. Because answers are not cleared
        // between calls, the last check shows index 0 stayed absent for both calls.
        call("rotateImage", JSONObject.parseObject("{quality:80}").fluentPut("fileName", source.getPath()));
        assertEquals(2, ((JSONObject) host.answers.get("rotateImage#1")).getIntValue("code"));
        assertFalse(host.answers.containsKey("rotateImage#0"));
    }

    @Test
    public void locationWithoutPermissionOnlyAsksForIt() throws Exception {
        // Without the fine-location grant, the call only requests the permission and answers
        // nothing.
        call("getLocation", new JSONObject());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void locationWithGpsOffShowsToast() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but the GPS provider off, the call shows the toast and gives no
        // answer.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("getLocation", new JSONObject());
        assertEquals("定位未开启！", host.toasts.get(0));
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void locationAnswersLastFixAtOnce() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5, 114.3));
        // A last known fix is answered at once with its lat, lng and provider name.
        JSONObject data = call("getLocation", new JSONObject()).getJSONObject("data");
        assertEquals(30.5, data.getDoubleValue("lat"), 1e-9);
        assertEquals(114.3, data.getDoubleValue("lng"), 1e-9);
        assertEquals("gps", data.getString("provider"));
    }

    @Test
    public void locationWithoutFixAnswersTheNextOne() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A call naming only the class creates the plugin before the fix is set on the host.
        host.call(new JSONObject().fluentPut("class", ImageUtils.class.getName()));
        host.gpsFix = fix(22.54, 114.06);
        JSONObject data = call("getLocation", new JSONObject()).getJSONObject("data");
        assertEquals(22.54, data.getDoubleValue("lat"), 1e-9);
        assertEquals(114.06, data.getDoubleValue("lng"), 1e-9);
        // After answering, no location listener stays registered with the manager.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }
}
